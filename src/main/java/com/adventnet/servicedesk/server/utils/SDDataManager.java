package com.adventnet.servicedesk.server.utils;

import java.io.File;

/**
 * Where the installation lives: the parent of the working directory, which holds conf/.
 */
public class SDDataManager {
    private static SDDataManager manager = null;

    public static SDDataManager getInstance()
    {
    	if( manager == null)
    	{
    		manager = new SDDataManager();
    	}
    	return manager;
    }

    public String getRootDir()
    {
    	return System.getProperty("user.dir") + File.separator + "..";
    }
}
