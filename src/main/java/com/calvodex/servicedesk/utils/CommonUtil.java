/*
 * Parses whole files as JSON with org.json and tests whether a named regular file lies in a
 * directory.
 */
package com.calvodex.servicedesk.utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the program's data files.
 */
public class CommonUtil {
    private static CommonUtil util = null;

    public static CommonUtil getInstance()
    {
    	if( util == null)
    	{
    		util = new CommonUtil();
    	}
    	return util;
    }

    public JSONObject readJSONFile(String path) throws Exception
    {
    	// Files.readString decodes UTF-8 and throws on a missing or undecodable file; text that is
    	// not one JSON object makes the constructor throw too.
    	return new JSONObject(Files.readString(Paths.get(path)));
    }

    public JSONArray readJSONArrayFile(String path) throws Exception
    {
    	return new JSONArray(Files.readString(Paths.get(path)));
    }

    public boolean isFileExist(String fileName, String directory)
    {
    	// isFile is false for directories and for paths that do not exist.
    	return new File(directory, fileName).isFile();
    }
}
