package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.tools.prevalent.Wield;

import java.util.Locale;
import java.util.logging.Logger;

/**
 * Helpers shared by the modules: settings, formatting and the licence edition.
 */
public class ServiceDeskUtil {
    public static ServiceDeskUtil util = null;
    public static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());

    /**
     * Get the instance of this class.
     *
     * @return ServiceDeskUtil
     */
    public static ServiceDeskUtil getInstance()
    {
    	if( util == null)
    	{
    		util = new ServiceDeskUtil();
    	}
    	return util;
    }

    /**
     * True only for an installation licensed for the MSP edition.
     */
    public static boolean isMSPLicense()
    {
    	return "MSP".equals(Wield.getInstance().getUserType());
    }

    /**
     * The currency code of the installation's settings (GlobalConfig Currency/DEFAULT_CURRENCY).
     */
    public String getDefaultCurrency()
    {
    	Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Currency", 0)
    			.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "DEFAULT_CURRENCY", 0));
    	return (String) DataAccessUtil.getInstance().get("GlobalConfig", crit).getFirstValue("GlobalConfig", "PARAMVALUE");
    }

    public String getDouble2DecStr(Double value)
    {
    	return String.format(Locale.ENGLISH, "%.2f", value);
    }
}
