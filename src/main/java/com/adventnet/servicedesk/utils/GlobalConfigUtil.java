package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

/**
 * The installation's settings, kept as GlobalConfig rows by category and parameter.
 */
public class GlobalConfigUtil {
    public static GlobalConfigUtil util = null;

    /**
     * Get the instance of this class.
     *
     * @return GlobalConfigUtil
     */
    public static GlobalConfigUtil getInstance()
    {
    	if( util == null)
    	{
    		util = new GlobalConfigUtil();
    	}
    	return util;
    }

    /**
     * The value of a setting, or null when it is not set.
     */
    public String getGlobalConfigValue(String parameter, String category)
    {
    	Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, 0)
    			.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, 0));
    	return (String) DataAccessUtil.getInstance().get("GlobalConfig", crit).getFirstValue("GlobalConfig", "PARAMVALUE");
    }
}
