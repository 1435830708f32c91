package com.adventnet.servicedesk.util;

/**
 * What other modules ask of the help desk's request and user data.
 */
public interface AeSdpBridgeInterface {
    void assoDependentRequests(long parentId, Long[] childIds, Object options) throws Exception;

    String getUserDefaultProjectRoleString(Long userId) throws Exception;
}
