/*
 * Passes text to the OWASP Java Encoder for HTML or XML contexts through one lazily created shared
 * instance; the null check comes first, so absent values pass through unencoded.
 */
package com.calvodex.servicedesk.security;

import org.owasp.encoder.Encode;

/**
 * Encodes text for HTML and XML output; null stays null.
 */
public class XSSEncoder {
    private static XSSEncoder encoder = null;

    public static XSSEncoder getInstance()
    {
    	if( encoder == null)
    	{
    		encoder = new XSSEncoder();
    	}
    	return encoder;
    }

    public String encodeHTML(String value)
    {
    	return value == null ? null : Encode.forHtml(value);
    }

    public String encodeXML(String value)
    {
    	return value == null ? null : Encode.forXml(value);
    }
}
