package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.tools.prevalent.Wield;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Helpers shared by the modules: settings, formatting and the licence edition.
 */
public class ServiceDeskUtil {
    public static ServiceDeskUtil util = null;
    public static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());
    public static final String RELEASE_MODULE = "ReleaseModule";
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
    	return isTechnicianCheck(getUserIdFromAPIContext());
    }

    public boolean isTechnicianCheck(Long userId)
    {
    	return Boolean.TRUE.equals(getUserValue(userId, "ISTECHNICIAN"));
    }

    /**
     * The user's name, or null for an unknown user.
     */
    public String getUserName(Long userId)
    {
    	return (String) getUserValue(userId, "FIRST_NAME");
    }

    /**
     * The id of the user with that login name (AaaUser.LOGINNAME), or null.
     */
    public Long getUserIdForLogin(String loginName)
    {
    	Criteria crit = new Criteria(Column.getColumn("AaaUser", "LOGINNAME"), loginName, 0);
    	return (Long) DataAccessUtil.getInstance().get("AaaUser", crit).getFirstValue("AaaUser", "USER_ID");
    }

    /**
     * A column of the user's AaaUser row; null for an unknown user.
     */
    public Object getUserValue(Long userId, String column)
    {
    	Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0);
    	return DataAccessUtil.getInstance().get("AaaUser", crit).getFirstValue("AaaUser", column);
    }

    /**
     * The user the program acts as when no one else does (setting System/SYSTEM_USER_ID).
     */
    public Long getSystemUser()
    {
    	return Long.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("SYSTEM_USER_ID", "System"));
    }

    /**
     * The time in the pattern and in the language of the given user; "" for no time.
     */
    public String getTimeAsString(long userId, Long timeMillis, String pattern)
    {
    	return timeMillis == null ? "" : new SimpleDateFormat(pattern, ResourcesUtil.getInstance().getLocale(userId)).format(new Date(timeMillis));
    }

    /**
     * True when notification mails are sent as HTML (setting Notification/HTML_ENABLED).
     */
    public boolean isHtmlEnabledForNotification()
    {
    	return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("HTML_ENABLED", "Notification"));
    }

    /**
     * A column of the placeholder's PlaceHolders row, e.g. its DISPLAY_NAME resource key; null when unknown.
     */
    public String getPlaceHolderName(Long placeHolderId, String column)
    {
    	Criteria crit = new Criteria(Column.getColumn("PlaceHolders", "PLACEHOLDERID"), placeHolderId, 0);
    	return (String) DataAccessUtil.getInstance().get("PlaceHolders", crit).getFirstValue("PlaceHolders", column);
    }

    public Object getGlobalConfigParamValue(String category, String parameter)
    {
    	return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
    }

    public boolean isUserContainsRole(String role)
    {
    	return contextRoles.get().contains(role);
    }

    /**
     * False only for a module switched off in the Modules settings; a null module is always on.
     */
    public boolean isModuleEnabled(String moduleName)
    {
    	return moduleName == null || !"false".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue(moduleName, "Modules"));
    }

    /**
     * Adds an entry to the system log (the ErrorLog table), with the acting user and the time.
     *
     * @param logType   2 for an information entry
     * @param operation 1 added, 2 updated, 3 deleted
     */
    public void populateSystemLog(String module, String subModule, String message, String details, int logType, int operation) throws DataAccessException
    {
    	Row row = new Row("ErrorLog");
    	row.set("MODULE", module);
    	row.set("SUBMODULE", subModule);
    	row.set("MESSAGE", message);
    	row.set("DETAILS", details);
    	row.set("LOGTYPE", (long) logType);
    	row.set("OPERATION", (long) operation);
    	row.set("USERID", getUserIdFromAPIContext());
    	row.set("LOGTIME", System.currentTimeMillis());
    	DataObject log = ResourcesUtil.getInstance().constructDataObject();
    	log.addRow(row);
    	ResourcesUtil.getInstance().add(log);
    }
}
