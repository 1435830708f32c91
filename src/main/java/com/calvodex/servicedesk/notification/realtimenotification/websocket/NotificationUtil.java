/*
 * Finds which users connected to the realtime channel are administrators. It checks each user
 * NotificationServlet reports as connected against the roles ServiceDeskUtil returns for that
 * user.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;

/**
 * Who the realtime channel reaches.
 */
public class NotificationUtil {
    private static NotificationUtil util = null;

    public static NotificationUtil getInstance()
    {
    	if( util == null)
    	{
    		util = new NotificationUtil();
    	}
    	return util;
    }

    /**
     * The administrators (role SDAdmin) with an open realtime connection.
     */
    public ArrayList getLoggedInSDAdmins()
    {
    	ArrayList<Long> admins = new ArrayList<>();
    	// Users count as connected while any of their sessions is open, and this list is a
    	// snapshot taken at call time.
    	for (Long user : NotificationServlet.getConnectedUsers()) {
    		if (ServiceDeskUtil.getInstance().getUserRoles(user).contains("SDAdmin")) {
    			admins.add(user);
    		}
    	}
    	return admins;
    }
}
