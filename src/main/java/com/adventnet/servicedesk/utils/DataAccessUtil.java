package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.InMemoryStore;

/**
 * Reads from the store by query or by table and criteria; update and delete go through ResourcesUtil.
 */
public class DataAccessUtil {
    public static DataAccessUtil util = null;

    /**
     * Get the instance of this class.
     *
     * @return DataAccessUtil
     */
    public static DataAccessUtil getInstance()
    {
    	if( util == null)
    	{
    		util = new DataAccessUtil();
    	}
    	return util;
    }

    public DataObject get(SelectQuery query)
    {
    	return InMemoryStore.getInstance().get(query);
    }

    /**
     * The rows of the table that match the criteria; never null.
     */
    public DataObject get(String tableName, Criteria criteria)
    {
    	SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
    	query.setCriteria(criteria);
    	return get(query);
    }

    public DataObject update(DataObject dataObject) throws DataAccessException
    {
    	return ResourcesUtil.getInstance().update(dataObject);
    }

    public void delete(Criteria criteria)
    {
    	ResourcesUtil.getInstance().delete(criteria);
    }
}
