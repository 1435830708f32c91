package com.adventnet.servicedesk.common;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

import org.jsoup.nodes.Document;

/**
 * Text helpers.
 */
public class StringUtil {
    private static StringUtil util = null;

    public static StringUtil getInstance()
    {
    	if( util == null)
    	{
    		util = new StringUtil();
    	}
    	return util;
    }

    /**
     * The delimited list with each (trimmed) entry once, in first-seen order.
     */
    public String removeDuplicateString(String str, String delimiter)
    {
    	Set<String> entries = new LinkedHashSet<>();
    	for (String entry : str.split(java.util.regex.Pattern.quote(delimiter))) {
    		if (!entry.trim().isEmpty()) {
    			entries.add(entry.trim());
    		}
    	}
    	return String.join(delimiter, entries);
    }

    /**
     * The delimited list's (trimmed) entries, empty ones left out.
     */
    public Vector makeVector(String str, String delimiter)
    {
    	Vector<String> entries = new Vector<>();
    	for (String entry : str.split(java.util.regex.Pattern.quote(delimiter))) {
    		if (!entry.trim().isEmpty()) {
    			entries.add(entry.trim());
    		}
    	}
    	return entries;
    }

    /**
     * The document, set to print its HTML pretty-printed or as it stands.
     */
    public Document getStringBasedOnJSOUPPrettyPrint(Document doc, boolean prettyPrint)
    {
    	doc.outputSettings().prettyPrint(prettyPrint);
    	return doc;
    }
}
