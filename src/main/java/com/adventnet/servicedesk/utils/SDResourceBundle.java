package com.adventnet.servicedesk.utils;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * The application's texts (ApplicationResources) in the request's locale.
 */
public class SDResourceBundle {
    private final ResourceBundle bundle;

    public SDResourceBundle(HttpServletRequest request)
    {
    	bundle = ResourceBundle.getBundle("ApplicationResources", request.getLocale());
    }

    /**
     * @throws java.util.MissingResourceException for a key that has no text
     */
    public String getString(String key)
    {
    	return bundle.getString(key);
    }
}
