package com.adventnet.servicedesk.util;

import java.util.Hashtable;

/**
 * What other modules ask of the help desk's request, support group and user data.
 */
public interface AeSdpBridgeInterface {
    Hashtable getQueueTechnicians(String queueId) throws Exception;

    void updateUsersForGroupChat(Long queueId, Long userId, Hashtable oldUsers, Hashtable newUsers) throws Exception;

    void assoDependentRequests(long parentId, Long[] childIds, Object options) throws Exception;

    String getUserDefaultProjectRoleString(Long userId) throws Exception;
}
