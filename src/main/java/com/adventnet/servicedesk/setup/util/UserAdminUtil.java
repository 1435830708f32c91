package com.adventnet.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * User administration.
 */
public class UserAdminUtil {
    private static UserAdminUtil util = null;

    public static UserAdminUtil getInstance()
    {
    	if( util == null)
    	{
    		util = new UserAdminUtil();
    	}
    	return util;
    }

    /**
     * True for a user whose account is active (AaaUser.ISACTIVE).
     */
    public boolean isActiveUser(Long userId)
    {
    	return Boolean.TRUE.equals(ServiceDeskUtil.getInstance().getUserValue(userId, "ISACTIVE"));
    }
}
