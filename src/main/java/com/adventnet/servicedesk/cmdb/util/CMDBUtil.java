package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.setup.form.QueueDefForm;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Support groups as configuration items: each group has a CI of the "Support Group" CI type, whose attribute
 * values are kept in InstanceAttributes. Adds, saves, deletes and restores groups with their CIs.
 */
public class CMDBUtil {
    private static CMDBUtil util = null;

    public static CMDBUtil getInstance()
    {
    	if( util == null)
    	{
    		util = new CMDBUtil();
    	}
    	return util;
    }

    public Long getCIIDForSupportGroup(Long queueId)
    {
    	return (Long) AdminOperationalUtil.getInstance().getQueueDefintionDO(null, new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), queueId, QueryConstants.EQUAL))
    			.getFirstValue("QueueDefinition", "CIID");
    }

    /**
     * The CI type of the CI; an id that names no CI but a CI type stands for that type.
     */
    public Long getCITypeId(Long ciId)
    {
    	Object typeId = DataAccessUtil.getInstance().get("CI", new Criteria(Column.getColumn("CI", "CIID"), ciId, QueryConstants.EQUAL)).getFirstValue("CI", "CITYPEID");
    	if (typeId == null) {
    		typeId = DataAccessUtil.getInstance().get("CIType", new Criteria(Column.getColumn("CIType", "CITYPEID"), ciId, QueryConstants.EQUAL)).getFirstValue("CIType", "CITYPEID");
    	}
    	return (Long) typeId;
    }

    /** The CI type of that name. */
    public Long getEditedCIType(String ciTypeName)
    {
    	return (Long) DataAccessUtil.getInstance().get("CIType", new Criteria(Column.getColumn("CIType", "TYPENAME"), ciTypeName, QueryConstants.EQUAL)).getFirstValue("CIType", "CITYPEID");
    }

    public Vector getCITypeAttributes(Long ciTypeId, HttpServletRequest request)
    {
    	return attributes(ciTypeId, Map.of());
    }

    /**
     * The CI type's attributes with the CI's values; the CI's name, description and site go in the request
     * attributes ciName, ciDescription and ciSite.
     */
    public Vector getCITypeAttributesWithValues(Long ciTypeId, HttpServletRequest request, Long ciId)
    {
    	DataObject ci = getCIDetailsDo(ciId);
    	request.setAttribute("ciName", ci.getFirstValue("CI", "CINAME"));
    	request.setAttribute("ciDescription", ci.getFirstValue("CI", "DESCRIPTION"));
    	request.setAttribute("ciSite", ci.getFirstValue("CI", "SITEID"));
    	Map<Object, Object> values = new HashMap<>();
    	for (Iterator it = ci.getRows("InstanceAttributes"); it.hasNext(); ) {
    		Row value = (Row) it.next();
    		values.put(value.get("ATTRIBUTEID"), value.get("VALUE"));
    	}
    	return attributes(ciTypeId, values);
    }

    /**
     * The posted CI name (ciName), description (ciDescription), site (ciSite) and Support Group attribute
     * values, by their field names.
     */
    public HashMap getCIAttributeValuesAsHashMap(HttpServletRequest request)
    {
    	HashMap<String, String> values = new HashMap<>();
    	for (String field : new String[] {"ciName", "ciDescription", "ciSite"}) {
    		values.put(field, request.getParameter(field));
    	}
    	for (Row attribute : attributeRows(getEditedCIType("Support Group"))) {
    		values.put(attribute.getString("FIELDNAME"), request.getParameter(attribute.getString("FIELDNAME")));
    	}
    	return values;
    }

    /** The CMDB is part of the paid editions only. */
    public boolean isCMDBEnabled(HttpServletRequest request)
    {
    	return !"Standard".equalsIgnoreCase(ServiceDeskUtil.getInstance().getLicenseType());
    }

    public DataObject getCIDetailsDo(Long ciId)
    {
    	DataObject ci = DataAccessUtil.getInstance().get("CI", new Criteria(Column.getColumn("CI", "CIID"), ciId, QueryConstants.EQUAL));
    	ci.merge(DataAccessUtil.getInstance().get("InstanceAttributes", new Criteria(Column.getColumn("InstanceAttributes", "CIID"), ciId, QueryConstants.EQUAL)));
    	return ci;
    }

    public DataObject handleAddCI(QueueDefForm form) throws Exception
    {
    	return handleAddCI(form, false, true);
    }

    /**
     * Adds the form's group on the form's CI site, with its CI, technicians, notifications, escalation time
     * and (addEmails) e-mails, in one add. A site copy keeps only the technicians of its site.
     */
    public DataObject handleAddCI(QueueDefForm form, boolean siteCopy, boolean addEmails) throws Exception
    {
    	HashMap data = form.getAllCIDataHash();
    	String name = (String) data.get("ciName");
    	String description = (String) data.get("ciDescription");
    	Long siteId = site(form.getCiSite());
    	form.setQueueName(name);
    	AdminOperationalUtil admin = AdminOperationalUtil.getInstance();
    	admin.checkAllSitesName(name, siteId, null);
    	DataObject groupDO = buildCI(null, name, description, siteId, data);
    	Row group = admin.newGroup(groupDO, name, description, siteId, (Long) groupDO.getFirstValue("CI", "CIID"));
    	List<String> technicians = new ArrayList<>(List.of(form.getQueueTechnicians() == null ? new String[0] : form.getQueueTechnicians()));
    	if (siteCopy) {
    		technicians.removeIf(technician -> !ServiceDeskUtil.getInstance().getAllTechnician(siteId).containsKey(Long.valueOf(technician)));
    	}
    	admin.addTechsToQDO(groupDO, group.get("QUEUEID"), technicians.toArray(new String[0]));
    	writeGroupSettings(groupDO, form, addEmails);
    	ResourcesUtil.getInstance().add(groupDO);
    	return groupDO;
    }

    /**
     * Saves the form's CI and, with updateGroup, its group: name, description, site, sender, technicians,
     * notifications, escalation time and e-mails, in one transaction (the caller rolls it back on failure). Returns the CI.
     */
    public DataObject updateCIDetails(QueueDefForm form, boolean updateGroup) throws Exception
    {
    	HashMap data = form.getAllCIDataHash();
    	String name = (String) data.get("ciName");
    	Long siteId = site(form.getQueueSITEID());
    	Long queueId = Long.valueOf(form.getQueueID());
    	form.setQueueName(name);
    	AdminOperationalUtil admin = AdminOperationalUtil.getInstance();
    	admin.checkAllSitesName(name, siteId, queueId);
    	ResourcesUtil.getInstance().getUserTransaction().begin();
    	DataObject ci = saveCI(Long.valueOf(form.getCiId()), name, (String) data.get("ciDescription"), siteId, data);
    	if (updateGroup) {
    		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), queueId, QueryConstants.EQUAL));
    		DataObject groupDO = admin.getQDetails(queueId);
    		groupDO.set("QueueDefinition", "QUEUENAME", name);
    		groupDO.set("QueueDefinition", "QUEUEDESCRIPTION", data.get("ciDescription"));
    		groupDO.set("QueueDefinition", "SITEID", siteId);
    		admin.addTechsToQDO(groupDO, queueId, form.getQueueTechnicians());
    		writeGroupSettings(groupDO, form, true);
    		ResourcesUtil.getInstance().update(groupDO);
    	}
    	ResourcesUtil.getInstance().getUserTransaction().commit();
    	return ci;
    }

    /**
     * Marks the groups of the CIs deleted, with audit history, CI history and a system log entry, and the
     * copies of an all-sites group on the sites. A CI of no group sets the request attribute operation_failed.
     *
     * @return the message key
     */
    public String deleteGroupCIs(String[] ciIds, HttpServletRequest request) throws Exception
    {
    	for (String ciId : ciIds) {
    		DataObject group = AdminOperationalUtil.getInstance().getQueueDefintionDO(null, new Criteria(Column.getColumn("QueueDefinition", "CIID"), ciId, QueryConstants.EQUAL));
    		if (!group.containsTable("QueueDefinition")) {
    			request.setAttribute("operation_failed", ciId);
    			continue;
    		}
    		group.set("QueueDefinition", "ISDELETED", Boolean.TRUE);
    		ResourcesUtil.getInstance().update(group);
    		if (group.getFirstValue("QueueDefinition", "SITEID") == null) {
    			markSiteGroups(new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), group.getFirstValue("QueueDefinition", "QUEUENAME"), QueryConstants.EQUAL)
    					.and(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), AdminOperationalUtil.getInstance().getCopyDefaultSettingsSites(4).toArray(), QueryConstants.IN)), Boolean.TRUE);
    		}
    		HashMap<String, Object> params = new HashMap<>();
    		params.put("entityId", group.getFirstValue("QueueDefinition", "QUEUEID"));
    		params.put("module", "support_group");
    		params.put("operation", "delete");
    		AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(List.of(new FieldDiff("isdeleted", false, true)), null, params);
    		handleAddDeleteCIhistory(null, null, Long.valueOf(ciId), "QueueDefinition", 3, null, null, null);
    		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Support Groups", "Support Group : " + group.getFirstValue("QueueDefinition", "QUEUENAME")
    				+ " is deleted by technician " + ServiceDeskUtil.getInstance().getLoggedInUserName(request), "", 2, 3);
    	}
    	return request.getAttribute("operation_failed") == null ? "sdp.admin.queue.deletesuccessmessage" : "sdp.admin.queue.deletefailuremessage";
    }

    /**
     * Adds a CI history entry: operation 1 added, 2 restored, 3 deleted.
     */
    public void handleAddDeleteCIhistory(Object previous, Object current, Long ciId, String tableName, int operation, Object p6, Object p7, Object p8) throws Exception
    {
    	Row history = new Row("CIHistory");
    	history.set("CIID", ciId);
    	history.set("TABLENAME", tableName);
    	history.set("OPERATION", (long) operation);
    	history.set("USERID", ServiceDeskUtil.getInstance().getUserId());
    	history.set("HISTORYTIME", System.currentTimeMillis());
    	DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
    	historyDO.addRow(history);
    	ResourcesUtil.getInstance().add(historyDO);
    }

    /**
     * Restores the site groups the criteria find (the copies of a restored all-sites group).
     */
    public void activateReferingSiteGroups(Criteria criteria) throws Exception
    {
    	markSiteGroups(criteria, Boolean.FALSE);
    }

    /** Marks the site groups the criteria find deleted or not. */
    private void markSiteGroups(Criteria criteria, Boolean deleted) throws Exception
    {
    	DataObject groups = AdminOperationalUtil.getInstance().getQueueDefintionDO(null, criteria);
    	for (Iterator it = groups.getRows("QueueDefinition"); it.hasNext(); ) {
    		Row group = (Row) it.next();
    		if (group.get("SITEID") != null) {
    			group.set("ISDELETED", deleted);
    			groups.updateRow(group);
    		}
    	}
    	ResourcesUtil.getInstance().update(groups);
    }

    /**
     * Adds the CI of a group posted as NAME, DESCRIPTION and SITEID, with its attribute values.
     */
    public DataObject addCIInfo(HttpServletRequest request, Object ciType, HashMap otherDetails) throws Exception
    {
    	return saveCI(null, request.getParameter("NAME"), request.getParameter("DESCRIPTION"), site(request.getParameter("SITEID")), getCIAttributeValuesAsHashMap(request));
    }

    /**
     * Saves the CI of the group posted as itemID from NAME, DESCRIPTION, SITEID and its attribute values.
     */
    public void saveCIInfo(HttpServletRequest request, HashMap otherDetails) throws Exception
    {
    	Long ciId = getCIIDForSupportGroup(Long.valueOf(request.getParameter("itemID")));
    	if (ciId != null) {
    		saveCI(ciId, request.getParameter("NAME"), request.getParameter("DESCRIPTION"), site(request.getParameter("SITEID")), getCIAttributeValuesAsHashMap(request));
    	}
    }

    /** Adds (ciId null) or saves a Support Group CI with the attribute values given by field name. */
    private DataObject saveCI(Long ciId, String name, String description, Long siteId, Map values) throws Exception
    {
    	return ResourcesUtil.getInstance().update(buildCI(ciId, name, description, siteId, values));
    }

    /** A new (ciId null) or stored Support Group CI with the attribute values given by field name, not yet saved. */
    public DataObject buildCI(Long ciId, String name, String description, Long siteId, Map values)
    {
    	DataObject ci = ciId == null ? ResourcesUtil.getInstance().constructDataObject() : getCIDetailsDo(ciId);
    	Row ciRow = ciId == null ? new Row("CI") : ci.getFirstRow("CI");
    	ciRow.set("CINAME", name);
    	ciRow.set("DESCRIPTION", description);
    	ciRow.set("SITEID", siteId);
    	ciRow.set("CITYPEID", getEditedCIType("Support Group"));
    	if (ciId == null) {
    		ci.addRow(ciRow);
    	} else {
    		ci.updateRow(ciRow);
    	}
    	for (Row attribute : attributeRows(getEditedCIType("Support Group"))) {
    		Object value = values.get(attribute.getString("FIELDNAME"));
    		Row instance = ci.getRow("InstanceAttributes", new Criteria(Column.getColumn("InstanceAttributes", "ATTRIBUTEID"), attribute.get("ATTRIBUTEID"), QueryConstants.EQUAL));
    		if (value != null && instance == null) {
    			instance = new Row("InstanceAttributes");
    			instance.set("CIID", ciRow.get("CIID"));
    			instance.set("ATTRIBUTEID", attribute.get("ATTRIBUTEID"));
    			ci.addRow(instance);
    		}
    		if (value != null) {
    			instance.set("VALUE", value);
    			ci.updateRow(instance);
    		}
    	}
    	return ci;
    }

    /** The group's notifications (recipients from "technicians_<id>" tokens), escalation time and e-mails. */
    private void writeGroupSettings(DataObject groupDO, QueueDefForm form, boolean addEmails) throws Exception
    {
    	AdminOperationalUtil admin = AdminOperationalUtil.getInstance();
    	String[][] notifications = {{form.getNotifyUnpickedReq(), form.getNotifyUnpickedReqToTechID()}, {form.getNotifyReqAdd(), form.getNotifyAddReqToTechID()},
    			{form.getNotifyReqEdit(), form.getNotifyEditReqToTechID()}};
    	for (int i = 0; i < notifications.length; i++) {
    		List<Long> recipients = new ArrayList<>();
    		for (Object token : StringUtil.getInstance().makeVector(notifications[i][1] == null ? "" : notifications[i][1], ",")) {
    			if (token.toString().matches("(technicians_)?\\d+")) {
    				recipients.add(Long.valueOf(token.toString().replace("technicians_", "")));
    			}
    		}
    		admin.setNotification(groupDO, AdminOperationalUtil.CATEGORIES[i], notifications[i][0] == null ? null : recipients);
    	}
    	Row unpicked = groupDO.getRow("QueueEscalation", new Criteria(Column.getColumn("QueueEscalation", "CATEGORY"), AdminOperationalUtil.CATEGORIES[0], QueryConstants.EQUAL));
    	String[][] times = {{"ESCAFTERDAYS", form.getEscalateAfterDays()}, {"ESCAFTERHOURS", form.getEscalateAfterHours()}, {"ESCAFTERMINUTES", form.getEscalateAfterMinutes()}};
    	for (String[] time : times) {
    		unpicked.set(time[0], time[1] == null || time[1].isEmpty() ? 0L : Long.valueOf(time[1]));
    	}
    	groupDO.updateRow(unpicked);
    	Row group = groupDO.getFirstRow("QueueDefinition");
    	boolean sender = form.getSenderEMail() != null && !form.getSenderEMail().trim().isEmpty();
    	groupDO.set("QueueDefinition", "SENDERNAME", sender ? form.getSenderName() : null);
    	groupDO.set("QueueDefinition", "REPLYADDRESS", sender ? form.getSenderEMail() : null);
    	ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("Queue_Email", "QUEUEID"), group.get("QUEUEID"), QueryConstants.EQUAL));
    	for (Object email : addEmails && form.getGroupEMail() != null ? StringUtil.getInstance().makeVector(form.getGroupEMail(), ",") : new Vector()) {
    		Row mail = new Row("Queue_Email");
    		mail.set("QUEUEID", group.get("QUEUEID"));
    		mail.set("EMAIL", email);
    		groupDO.addRow(mail);
    	}
    }

    /** The attribute layout the page shows: 13 entries, of which 0-5 and 12 are lists and 6 the pick-list values. */
    private Vector attributes(Long ciTypeId, Map<Object, Object> values)
    {
    	Vector properties = new Vector();
    	for (int i = 0; i < 13; i++) {
    		properties.add(i == 6 ? new LinkedHashMap() : new Vector());
    	}
    	for (Row attribute : attributeRows(ciTypeId)) {
    		Object value = values.get(attribute.get("ATTRIBUTEID"));
    		Object[] entry = {attribute.get("DISPLAYNAME"), attribute.get("DATATYPE"), attribute.get("FIELDTYPE"), attribute.get("FIELDNAME"), "",
    				value == null ? attribute.get("DEFAULTVALUE") : value};
    		for (int i = 0; i < entry.length; i++) {
    			((Vector) properties.get(i)).add(entry[i]);
    		}
    		((Vector) properties.get(12)).add("");
    	}
    	Vector ciInfo = new Vector();
    	ciInfo.add(properties);
    	return ciInfo;
    }

    private List<Row> attributeRows(Long ciTypeId)
    {
    	List<Row> rows = new ArrayList<>();
    	for (Iterator it = DataAccessUtil.getInstance().get("CITypeAttributes", new Criteria(Column.getColumn("CITypeAttributes", "CITYPEID"), ciTypeId, QueryConstants.EQUAL)).getRows("CITypeAttributes"); it.hasNext(); ) {
    		rows.add((Row) it.next());
    	}
    	return rows;
    }

    /** A site id, or null for none ("null", "-1", "" or "undefined"). */
    private static Long site(String siteId)
    {
    	return siteId == null || siteId.matches("null|-1|\\s*|undefined") ? null : Long.valueOf(siteId.trim());
    }
}
