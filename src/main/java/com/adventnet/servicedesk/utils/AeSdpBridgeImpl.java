package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;

/**
 * The help desk's side of the bridge: request dependencies and users' project roles.
 */
public class AeSdpBridgeImpl implements AeSdpBridgeInterface {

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
