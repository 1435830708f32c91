package com.calvodex.servicedesk.notification.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps each user's unread in-app notices (DynamicNotifications ids), as the notices are added.
 */
public class NotificationOperationHandler {
    private static NotificationOperationHandler handler = null;
    private final Map<Long, List<Long>> unreadNotifications = new HashMap<>();

    public static NotificationOperationHandler getInstance()
    {
    	if( handler == null)
    	{
    		handler = new NotificationOperationHandler();
    	}
    	return handler;
    }

    /**
     * Adds the unread UserNotifications rows of the DataObject to their users' notices.
     */
    public synchronized void updateUserNotificationsCache(DataObject addedDO)
    {
    	for (Iterator it = addedDO.getRows("UserNotifications"); it.hasNext(); ) {
    		Row row = (Row) it.next();
    		if (!Boolean.TRUE.equals(row.get("ISREAD"))) {
    			unreadNotifications.computeIfAbsent(row.getLong("USERID"), user -> new ArrayList<>()).add(row.getLong("DYNAMICNOTIFICATIONID"));
    		}
    	}
    }

    /**
     * The ids of the user's unread notices.
     */
    public synchronized List<Long> getUnreadNotifications(Long userId)
    {
    	return new ArrayList<>(unreadNotifications.getOrDefault(userId, List.of()));
    }
}
