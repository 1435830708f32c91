package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.InMemoryStore;
import com.adventnet.persistence.Transaction;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Writes to the store: what a DataObject added, updated or deleted, rows deleted by criteria, and the
 * transaction that groups such writes.
 */
public class ResourcesUtil {
    public static ResourcesUtil util = null;
    public static Logger logger = Logger.getLogger(ResourcesUtil.class.getName());

    /**
     * Get the instance of this class.
     *
     * @return ResourcesUtil
     */
    public static ResourcesUtil getInstance()
    {
    	if( util == null)
    	{
    		util = new ResourcesUtil();
    	}
    	return util;
    }

    public DataObject add(DataObject dataObject) throws DataAccessException
    {
    	logger.log(Level.FINE, "Adding {0}", dataObject);
    	return InMemoryStore.getInstance().save(dataObject);
    }

    public DataObject update(DataObject dataObject) throws DataAccessException
    {
    	logger.log(Level.FINE, "Updating {0}", dataObject);
    	return InMemoryStore.getInstance().save(dataObject);
    }

    /**
     * Deletes the rows of the criteria's table that match it.
     * @param criteria
     */
    public void delete(Criteria criteria)
    {
    	InMemoryStore.getInstance().delete(criteria);
    }

    public DataObject constructDataObject()
    {
    	return new DataObject();
    }

    /**
     * The user's language (AaaUser.LOCALE, e.g. en_US).
     */
    public Locale getLocale(Long userId)
    {
    	Object locale = ServiceDeskUtil.getInstance().getUserValue(userId, "LOCALE");
    	return locale == null ? Locale.US : Locale.forLanguageTag(locale.toString().replace('_', '-'));
    }

    public SDResourceBundle getResourceBundle(HttpServletRequest request)
    {
    	return new SDResourceBundle(request);
    }

    public Transaction getUserTransaction()
    {
    	return new Transaction();
    }
}
