package com.adventnet.servicedesk.notification.util;

import com.adventnet.persistence.DataObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills a notification template's variables ${TABLE.COLUMN} with the values of the DataObject's rows.
 */
public class NotificationStringParser {
    private static NotificationStringParser parser = null;
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{(\\w+)\\.(\\w+)\\}");

    public static NotificationStringParser getInstance()
    {
    	if( parser == null)
    	{
    		parser = new NotificationStringParser();
    	}
    	return parser;
    }

    /**
     * The template with each variable replaced by the column's value in the table's first row ("" when none).
     */
    public String getNotificationString(DataObject dataObject, String template)
    {
    	Matcher matcher = VARIABLE.matcher(template);
    	StringBuffer filled = new StringBuffer();
    	while (matcher.find()) {
    		Object value = dataObject.getFirstValue(matcher.group(1), matcher.group(2));
    		matcher.appendReplacement(filled, Matcher.quoteReplacement(value == null ? "" : value.toString()));
    	}
    	matcher.appendTail(filled);
    	return filled.toString();
    }
}
