package com.adventnet.servicedesk.utils;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * The application's texts (ApplicationResources) in the request's or the user's language.
 */
public class SDResourceBundle {
    private final ResourceBundle bundle;

    public SDResourceBundle(HttpServletRequest request)
    {
    	bundle = ResourceBundle.getBundle("ApplicationResources", request.getLocale());
    }

    public SDResourceBundle(Long userId)
    {
    	bundle = ResourceBundle.getBundle("ApplicationResources", ResourcesUtil.getInstance().getLocale(userId));
    }

    /**
     * @throws java.util.MissingResourceException for a key that has no text
     */
    public String getString(String key)
    {
    	return bundle.getString(key);
    }
}
