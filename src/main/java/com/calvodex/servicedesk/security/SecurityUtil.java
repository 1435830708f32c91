package com.calvodex.servicedesk.security;

/**
 * Guards against input that reaches the file system.
 */
public class SecurityUtil {
    private static SecurityUtil util = null;

    public static SecurityUtil getInstance()
    {
    	if( util == null)
    	{
    		util = new SecurityUtil();
    	}
    	return util;
    }

    /**
     * The file name without "..", path separators or NUL characters, so it stays in the folder it is read from.
     */
    public String removeDirectoryTraversalChars(String fileName)
    {
    	return fileName.replace("..", "").replace("/", "").replace("\\", "").replace("\0", "");
    }
}
