package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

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
    	Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL)
    			.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL));
    	return (String) DataAccessUtil.getInstance().get("GlobalConfig", crit).getFirstValue("GlobalConfig", "PARAMVALUE");
    }

    /**
     * Sets a setting, adding it when it is not there yet.
     */
    public void addOrUpdateGlobalConfig(String category, String parameter, String value) throws DataAccessException
    {
    	Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL)
    			.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL));
    	DataObject config = DataAccessUtil.getInstance().get("GlobalConfig", crit);
    	if (config.containsTable("GlobalConfig")) {
    		config.set("GlobalConfig", "PARAMVALUE", value);
    	} else {
    		Row row = new Row("GlobalConfig");
    		row.set("CATEGORY", category);
    		row.set("PARAMETER", parameter);
    		row.set("PARAMVALUE", value);
    		config.addRow(row);
    	}
    	ResourcesUtil.getInstance().update(config);
    }
}
