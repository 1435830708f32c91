package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.Transaction;
import com.adventnet.tools.prevalent.Wield;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers shared by the modules: settings, formatting and the licence edition.
 */
public class ServiceDeskUtil {
    public static ServiceDeskUtil util = null;
    public static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());
    public static final String RELEASE_MODULE = "ReleaseModule";
    public static Map<Long, String> userTabMap = new ConcurrentHashMap<>();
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
     * The installation's edition, as its licence gives it.
     */
    public String getLicenseType()
    {
    	return Wield.getInstance().getUserType();
    }

    /**
     * This installation is the help-desk build, not the asset-only one.
     */
    public boolean isAssetBuild()
    {
    	return false;
    }

    public boolean isServiceDeskBuild()
    {
    	return true;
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
    	Criteria crit = new Criteria(Column.getColumn("AaaUser", "LOGINNAME"), loginName, QueryConstants.EQUAL);
    	return (Long) DataAccessUtil.getInstance().get("AaaUser", crit).getFirstValue("AaaUser", "USER_ID");
    }

    /**
     * The roles of the user (AaaUser.ROLES, a comma list), e.g. SDAdmin.
     */
    public Set<String> getUserRoles(Long userId)
    {
    	Set<String> roles = new HashSet<>();
    	Object listed = getUserValue(userId, "ROLES");
    	for (String role : listed == null ? new String[0] : listed.toString().split(",")) {
    		roles.add(role.trim());
    	}
    	return roles;
    }

    /**
     * A column of the user's AaaUser row; null for an unknown user.
     */
    public Object getUserValue(Long userId, String column)
    {
    	Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL);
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
    	Criteria crit = new Criteria(Column.getColumn("PlaceHolders", "PLACEHOLDERID"), placeHolderId, QueryConstants.EQUAL);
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

    public Long getUserId()
    {
    	return getUserIdFromAPIContext();
    }

    /**
     * The acting user's name.
     */
    public String getUserName()
    {
    	return getUserName(getUserIdFromAPIContext());
    }

    public Long getLoggedInUserID(HttpServletRequest request)
    {
    	return getUserIdForLogin(request.getRemoteUser());
    }

    public String getLoggedInUserName(HttpServletRequest request)
    {
    	return getUserName(getLoggedInUserID(request));
    }

    /**
     * The tab the acting user was last on.
     */
    public String getUserTabMapValue()
    {
    	Long userId = getUserIdFromAPIContext();
    	return userId == null ? null : userTabMap.get(userId);
    }

    /**
     * The settings (config ids, e.g. 4 for support groups) a site administrator may manage (setting
     * SiteAdmin/PERMITTED_SETTINGS, a comma list).
     */
    public HashSet getSiteAdminPermittedSettings()
    {
    	HashSet<Integer> permitted = new HashSet<>();
    	String settings = GlobalConfigUtil.getInstance().getGlobalConfigValue("PERMITTED_SETTINGS", "SiteAdmin");
    	for (String config : settings == null ? new String[0] : settings.split(",")) {
    		if (!config.trim().isEmpty()) {
    			permitted.add(Integer.valueOf(config.trim()));
    		}
    	}
    	return permitted;
    }

    /**
     * The sites the user administers (UserSiteMapping).
     */
    public Vector getUserSiteMappingCache(Long userId)
    {
    	Vector<Long> sites = new Vector<>();
    	DataObject mapping = DataAccessUtil.getInstance().get("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userId, QueryConstants.EQUAL));
    	for (Iterator it = mapping.getRows("UserSiteMapping"); it.hasNext(); ) {
    		sites.add(((Row) it.next()).getLong("SITEID"));
    	}
    	return sites;
    }

    /**
     * The sites the user may choose, id to name: every site for an administrator, a site administrator's own
     * sites otherwise.
     */
    public Object getUserSites(Long userId)
    {
    	Map<Long, String> sites = new LinkedHashMap<>();
    	List<Long> own = getUserSiteMappingCache(userId);
    	boolean everySite = getUserRoles(userId).contains("SDAdmin");
    	for (Iterator it = DataAccessUtil.getInstance().get(new SelectQueryImpl(Table.getTable("SiteDefinition"))).getRows("SiteDefinition"); it.hasNext(); ) {
    		Row site = (Row) it.next();
    		if (everySite || own.contains(site.getLong("SITEID"))) {
    			sites.put(site.getLong("SITEID"), site.getString("SITENAME"));
    		}
    	}
    	return sites;
    }

    public String getSiteName(Long siteId)
    {
    	return (String) DataAccessUtil.getInstance().get("SiteDefinition", new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, QueryConstants.EQUAL))
    			.getFirstValue("SiteDefinition", "SITENAME");
    }

    /**
     * The site's setting for a configuration (4: support groups): "refer" (uses the default groups), "copy"
     * (gets a copy of each) or "custom"; null for no site.
     */
    public String getSiteConfigSetting(Long siteId, int configId)
    {
    	Criteria crit = new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"), siteId, QueryConstants.EQUAL)
    			.and(new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), (long) configId, QueryConstants.EQUAL));
    	return siteId == null ? null : (String) DataAccessUtil.getInstance().get("SiteConfigSettings", crit).getFirstValue("SiteConfigSettings", "VALUE");
    }

    /**
     * The site a group is on when no site is given (setting Site/DEFAULT_SITE_ID); null when none is set.
     */
    public Long getDefaultSiteId()
    {
    	String siteId = GlobalConfigUtil.getInstance().getGlobalConfigValue("DEFAULT_SITE_ID", "Site");
    	return siteId == null ? null : Long.valueOf(siteId);
    }

    /**
     * The site of the support group whose CI this is; null for a group of all sites.
     */
    public Long getSiteOfSupportGroupUsingCi(Long ciId)
    {
    	return (Long) DataAccessUtil.getInstance().get("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "CIID"), ciId, QueryConstants.EQUAL))
    			.getFirstValue("QueueDefinition", "SITEID");
    }

    /**
     * The technicians of the site (SiteTechnicians), or every technician for no site: id to name.
     */
    public Hashtable getAllTechnician(Long siteId)
    {
    	Hashtable<Long, String> technicians = new Hashtable<>();
    	Criteria crit = siteId == null ? new Criteria(Column.getColumn("AaaUser", "ISTECHNICIAN"), Boolean.TRUE, QueryConstants.EQUAL)
    			: new Criteria(Column.getColumn("SiteTechnicians", "SITEID"), siteId, QueryConstants.EQUAL);
    	SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AaaUser"));
    	query.addJoin(new Join("AaaUser", "SiteTechnicians", new String[] {"USER_ID"}, new String[] {"TECHNICIANID"}, siteId == null ? Join.LEFT_JOIN : Join.INNER_JOIN));
    	query.addSelectColumn(Column.getColumn("AaaUser", "*"));
    	query.setCriteria(crit);
    	for (Iterator it = DataAccessUtil.getInstance().get(query).getRows("AaaUser"); it.hasNext(); ) {
    		Row user = (Row) it.next();
    		technicians.put(user.getLong("USER_ID"), user.getString("FIRST_NAME"));
    	}
    	return technicians;
    }

    /**
     * The names of the users of a comma list of ids: id to name.
     */
    public Hashtable getTechnicians(String commaSeparatedIds)
    {
    	Hashtable<Long, String> technicians = new Hashtable<>();
    	for (String id : commaSeparatedIds == null ? new String[0] : commaSeparatedIds.split(",")) {
    		Long userId = Long.valueOf(id.trim());
    		technicians.put(userId, getUserName(userId));
    	}
    	return technicians;
    }

    /**
     * The map's entries ordered by their values.
     */
    public Map getSortedMap(Hashtable map)
    {
    	Map<Object, Object> sorted = new LinkedHashMap<>();
    	List<Map.Entry> entries = new ArrayList<>(map.entrySet());
    	entries.sort((a, b) -> String.valueOf(a.getValue()).compareTo(String.valueOf(b.getValue())));
    	for (Map.Entry entry : entries) {
    		sorted.put(entry.getKey(), entry.getValue());
    	}
    	return sorted;
    }

    /**
     * Puts the map's entries, as {key, value} pairs ordered by value, in a request attribute for the page.
     */
    public static void getAsArrayList(Map map, HttpServletRequest request, String attributeName)
    {
    	ArrayList<Object[]> entries = new ArrayList<>();
    	Map sorted = getInstance().getSortedMap(new Hashtable(map));
    	for (Object key : sorted.keySet()) {
    		entries.add(new Object[] {key, sorted.get(key)});
    	}
    	request.setAttribute(attributeName, entries);
    }

    /**
     * Adds a failure message for the page; append false puts it in place of the earlier ones.
     */
    public static void addFailureMessage(HttpServletRequest request, String message, boolean append)
    {
    	addMessage(request, "failureMessages", message, append);
    }

    public static void addSuccessMessage(HttpServletRequest request, String message)
    {
    	addMessage(request, "successMessages", message, true);
    }

    public static void addWarningMessage(HttpServletRequest request, String message)
    {
    	addMessage(request, "warningMessages", message, true);
    }

    private static void addMessage(HttpServletRequest request, String attribute, String message, boolean append)
    {
    	List<String> messages = (List<String>) request.getAttribute(attribute);
    	if (messages == null || !append) {
    		messages = new ArrayList<>();
    		request.setAttribute(attribute, messages);
    	}
    	messages.add(message);
    }

    /**
     * Reports the message of the error code: a duplicate (ER_DUP_ENTRY), a missing referenced row
     * (ER_NO_REFERENCED_ROW), a missing required value (ER_BAD_NULL_ERROR), or Default_Message.
     */
    public void handleException(int errorCode, HttpServletRequest request, Hashtable messages)
    {
    	String key = errorCode == DataAccessException.DUPLICATE_ENTRY ? "ER_DUP_ENTRY"
    			: errorCode == DataAccessException.NO_REFERENCED_ROW ? "ER_NO_REFERENCED_ROW"
    			: errorCode == DataAccessException.BAD_NULL ? "ER_BAD_NULL_ERROR" : "Default_Message";
    	Object message = messages.containsKey(key) ? messages.get(key) : messages.get("Default_Message");
    	addFailureMessage(request, String.valueOf(message), false);
    }

    /**
     * Rolls back the transaction this thread began, if any.
     */
    public static void rollback(String logMessage)
    {
    	logger.log(Level.INFO, logMessage);
    	new Transaction().rollback();
    }
}
