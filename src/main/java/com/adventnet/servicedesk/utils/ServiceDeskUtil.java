package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.tools.prevalent.Wield;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Helpers shared by the modules: settings, formatting and the licence edition.
 */
public class ServiceDeskUtil {
    public static ServiceDeskUtil util = null;
    public static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());
    private static final ThreadLocal<Long> contextUserId = new ThreadLocal<>();
    private static final ThreadLocal<Set<String>> contextRoles = ThreadLocal.withInitial(Collections::emptySet);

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
    	return GlobalConfigUtil.getInstance().getGlobalConfigValue("DEFAULT_CURRENCY", "Currency");
    }

    public String getDouble2DecStr(Double value)
    {
    	return String.format(Locale.ENGLISH, "%.2f", value);
    }

    /**
     * Sets who is acting in this thread: a user id from the AaaUser table and the roles of their login.
     */
    public void setUserContext(Long userId, Set<String> roles)
    {
    	contextUserId.set(userId);
    	contextRoles.set(roles);
    }

    public Long getUserIdFromAPIContext()
    {
    	return contextUserId.get();
    }

    /**
     * True when the acting user is a technician.
     */
    public boolean isTechnicianInAPIContext()
    {
    	Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), getUserIdFromAPIContext(), 0);
    	return Boolean.TRUE.equals(DataAccessUtil.getInstance().get("AaaUser", crit).getFirstValue("AaaUser", "ISTECHNICIAN"));
    }

    public boolean isUserContainsRole(String role)
    {
    	return contextRoles.get().contains(role);
    }
}
