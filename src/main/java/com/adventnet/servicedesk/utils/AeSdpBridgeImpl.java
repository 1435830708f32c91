package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * The help desk's side of the bridge: request dependencies, support groups' technicians and chat members, and
 * users' project roles.
 */
public class AeSdpBridgeImpl implements AeSdpBridgeInterface {

    /**
     * The technicians of the support group: id to name.
     */
    public Hashtable getQueueTechnicians(String queueId)
    {
    	Hashtable<Long, String> technicians = new Hashtable<>();
    	DataObject rows = DataAccessUtil.getInstance().get("Queue_Technician", new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), queueId, QueryConstants.EQUAL));
    	for (Iterator it = rows.getRows("Queue_Technician"); it.hasNext(); ) {
    		Long technicianId = ((Row) it.next()).getLong("TECHNICIANID");
    		technicians.put(technicianId, ServiceDeskUtil.getInstance().getUserName(technicianId));
    	}
    	return technicians;
    }

    /**
     * Brings the group's chat members (GroupChatMembers) in line with its technicians: those no longer in the
     * group leave, the new ones join.
     */
    public void updateUsersForGroupChat(Long queueId, Long userId, Hashtable oldUsers, Hashtable newUsers) throws Exception
    {
    	DataObject members = DataAccessUtil.getInstance().get("GroupChatMembers", new Criteria(Column.getColumn("GroupChatMembers", "QUEUEID"), queueId, QueryConstants.EQUAL));
    	for (Iterator it = members.getRows("GroupChatMembers"); it.hasNext(); ) {
    		Row member = (Row) it.next();
    		if (!newUsers.containsKey(member.getLong("USERID"))) {
    			members.deleteRow(member);
    		}
    	}
    	for (Object user : newUsers.keySet()) {
    		if (members.getRow("GroupChatMembers", new Criteria(Column.getColumn("GroupChatMembers", "USERID"), user, QueryConstants.EQUAL)) == null) {
    			Row member = new Row("GroupChatMembers");
    			member.set("QUEUEID", queueId);
    			member.set("USERID", user);
    			members.addRow(member);
    		}
    	}
    	ResourcesUtil.getInstance().update(members);
    }

    /**
     * Makes each child request depend on the parent request (RequestDependency rows).
     */
    public void assoDependentRequests(long parentId, Long[] childIds, Object options) throws Exception
    {
    	DataObject dependencies = ResourcesUtil.getInstance().constructDataObject();
    	for (Long childId : childIds) {
    		Row row = new Row("RequestDependency");
    		row.set("PARENTID", parentId);
    		row.set("CHILDID", childId);
    		dependencies.addRow(row);
    	}
    	ResourcesUtil.getInstance().add(dependencies);
    }

    /**
     * The name of the user's default project role (AaaUser.DEFAULTPROJECTROLE), or null.
     */
    public String getUserDefaultProjectRoleString(Long userId)
    {
    	return (String) ServiceDeskUtil.getInstance().getUserValue(userId, "DEFAULTPROJECTROLE");
    }
}
