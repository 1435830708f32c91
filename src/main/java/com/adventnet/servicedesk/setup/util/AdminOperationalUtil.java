package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Support groups' stored details: the group, its technicians, notifications (QueueEscalation, with their
 * recipients in EscalateToN), e-mails, and the copies of all-sites groups on the sites that copy the defaults.
 */
public class AdminOperationalUtil {
    private static AdminOperationalUtil util = null;
    public static final String[] CATEGORIES = {"NOTIFY_UNPICK_REQ_IN_QUEUE", "NOTIFY_REQ_ADD_IN_QUEUE", "NOTIFY_REQ_EDIT_IN_QUEUE"};

    public static AdminOperationalUtil getInstance()
    {
    	if( util == null)
    	{
    		util = new AdminOperationalUtil();
    	}
    	return util;
    }

    /**
     * The sites whose setting for the configuration (4: support groups) is "copy".
     */
    public ArrayList getCopyDefaultSettingsSites(Integer configId)
    {
    	ArrayList<Long> sites = new ArrayList<>();
    	Criteria crit = new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), configId, QueryConstants.EQUAL)
    			.and(new Criteria(Column.getColumn("SiteConfigSettings", "VALUE"), "copy", QueryConstants.EQUAL));
    	for (Iterator it = DataAccessUtil.getInstance().get("SiteConfigSettings", crit).getRows("SiteConfigSettings"); it.hasNext(); ) {
    		sites.add(((Row) it.next()).getLong("SITEID"));
    	}
    	return sites;
    }

    /**
     * The group with its technicians, notifications, their recipients (EscalateToN, with the users' AaaUser
     * rows) and e-mails. A notification category the group has no row for yet comes as an unsaved row (off),
     * which a save of the DataObject stores.
     */
    public DataObject getQDetails(Long queueId)
    {
    	DataObject details = getQueueDefintionDO(null, new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), queueId, QueryConstants.EQUAL));
    	for (String table : new String[] {"Queue_Technician", "QueueEscalation", "Queue_Email"}) {
    		details.merge(DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, "QUEUEID"), queueId, QueryConstants.EQUAL)));
    	}
    	for (String category : CATEGORIES) {
    		if (details.containsTable("QueueDefinition") && details.getRow("QueueEscalation", new Criteria(Column.getColumn("QueueEscalation", "CATEGORY"), category, QueryConstants.EQUAL)) == null) {
    			addEscalation(details, queueId, category);
    		}
    	}
    	List<Object> escalations = new ArrayList<>();
    	for (Iterator it = details.getRows("QueueEscalation"); it.hasNext(); ) {
    		escalations.add(((Row) it.next()).get("ESCALATETOID"));
    	}
    	DataObject recipients = DataAccessUtil.getInstance().get("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalations.toArray(), QueryConstants.IN));
    	List<Object> users = new ArrayList<>();
    	for (Iterator it = recipients.getRows("EscalateToN"); it.hasNext(); ) {
    		users.add(((Row) it.next()).get("USERID"));
    	}
    	details.merge(recipients);
    	details.merge(DataAccessUtil.getInstance().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), users.toArray(), QueryConstants.IN)));
    	return details;
    }

    /** Adds a Queue_Technician row for each technician id (none for null). */
    public DataObject addTechsToQDO(DataObject queueDO, Object queueId, String[] technicianIds)
    {
    	for (String technicianId : technicianIds == null ? new String[0] : technicianIds) {
    		Row row = new Row("Queue_Technician");
    		row.set("QUEUEID", queueId);
    		row.set("TECHNICIANID", Long.valueOf(technicianId));
    		queueDO.addRow(row);
    	}
    	return queueDO;
    }

    public DataObject getQueueDefintionDO(Object options, Criteria criteria)
    {
    	return DataAccessUtil.getInstance().get("QueueDefinition", criteria);
    }

    /**
     * Gives each site that copies the defaults a copy of every all-sites group of the DataObject it has no
     * group of that name for: the group's name, description, sender, its notification rows and its own
     * Support Group CI.
     */
    public void addConfigToReferedSites(DataObject dataObject, String configName, Criteria criteria) throws DataAccessException
    {
    	for (Iterator it = dataObject.getRows("QueueDefinition"); it.hasNext(); ) {
    		Row group = (Row) it.next();
    		if (group.get("SITEID") != null) {
    			continue;
    		}
    		for (Object site : getCopyDefaultSettingsSites(4)) {
    			Criteria onSite = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), group.get("QUEUENAME"), QueryConstants.EQUAL)
    					.and(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), site, QueryConstants.EQUAL));
    			if (!getQueueDefintionDO(null, onSite).containsTable("QueueDefinition")) {
    				DataObject copy = CMDBUtil.getInstance().buildCI(null, (String) group.get("QUEUENAME"), (String) group.get("QUEUEDESCRIPTION"), (Long) site, Map.of());
    				Row copied = newGroup(copy, (String) group.get("QUEUENAME"), (String) group.get("QUEUEDESCRIPTION"), (Long) site, (Long) copy.getFirstValue("CI", "CIID"));
    				copied.set("SENDERNAME", group.get("SENDERNAME"));
    				copied.set("REPLYADDRESS", group.get("REPLYADDRESS"));
    				ResourcesUtil.getInstance().add(copy);
    			}
    		}
    	}
    }

    /**
     * Carries the all-sites group's new name, description and sender to its copies, found by the old name on
     * the sites that copy the defaults.
     */
    public void updateReferredSitesSettings(DataObject oldDO, String configName, Criteria current, Criteria previousName, SelectQueryImpl query) throws DataAccessException
    {
    	Row group = getQueueDefintionDO(null, current).getFirstRow("QueueDefinition");
    	for (Object site : getCopyDefaultSettingsSites(4)) {
    		DataObject copies = getQueueDefintionDO(null, previousName.and(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), site, QueryConstants.EQUAL)));
    		if (copies.containsTable("QueueDefinition")) {
    			for (String column : new String[] {"QUEUENAME", "QUEUEDESCRIPTION", "SENDERNAME", "REPLYADDRESS"}) {
    				copies.set("QueueDefinition", column, group.get(column));
    			}
    			ResourcesUtil.getInstance().update(copies);
    		}
    	}
    }

    /**
     * Adds a group row, with a notification row of each category (off), to the DataObject.
     */
    public Row newGroup(DataObject groupDO, String name, String description, Long siteId, Long ciId)
    {
    	Row group = new Row("QueueDefinition");
    	group.set("QUEUENAME", name);
    	group.set("QUEUEDESCRIPTION", description);
    	group.set("SITEID", siteId);
    	group.set("CIID", ciId);
    	groupDO.addRow(group);
    	for (String category : CATEGORIES) {
    		addEscalation(groupDO, group.get("QUEUEID"), category);
    	}
    	return group;
    }

    /** Adds the group's notification row of the category (off) to the DataObject. */
    private void addEscalation(DataObject groupDO, Object queueId, String category)
    {
    	Row escalation = new Row("QueueEscalation");
    	escalation.set("QUEUEID", queueId);
    	escalation.set("CATEGORY", category);
    	groupDO.addRow(escalation);
    }

    /**
     * Turns the group's notification of the category off, or (with recipients) on for those users: the old
     * recipients go, new ones are added to the DataObject.
     */
    public void setNotification(DataObject groupDO, String category, List<Long> recipients) throws DataAccessException
    {
    	Row escalation = groupDO.getRow("QueueEscalation", new Criteria(Column.getColumn("QueueEscalation", "CATEGORY"), category, QueryConstants.EQUAL));
    	if (escalation.get("ESCALATETOID") != null) {
    		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("EscalateToMediator", "ESCALATETOID"), escalation.get("ESCALATETOID"), QueryConstants.EQUAL));
    	}
    	escalation.set("ESCALATETOID", null);
    	if (recipients != null) {
    		Row mediator = new Row("EscalateToMediator");
    		groupDO.addRow(mediator);
    		escalation.set("ESCALATETOID", mediator.get("ESCALATETOID"));
    		for (Long userId : recipients) {
    			Row recipient = new Row("EscalateToN");
    			recipient.set("ESCALATETOID", mediator.get("ESCALATETOID"));
    			recipient.set("USERID", userId);
    			groupDO.addRow(recipient);
    		}
    	}
    	groupDO.updateRow(escalation);
    }

    /**
     * Fails with code -9999 when another all-sites group has the name (the unique key leaves NULL sites to this).
     */
    public void checkAllSitesName(String name, Long siteId, Object queueId) throws DataAccessException
    {
    	Criteria crit = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), null, QueryConstants.EQUAL)
    			.and(new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), name, QueryConstants.EQUAL));
    	if (queueId != null) {
    		crit = crit.and(new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), queueId, QueryConstants.NOT_EQUAL));
    	}
    	if (siteId == null && getQueueDefintionDO(null, crit).containsTable("QueueDefinition")) {
    		throw new DataAccessException("Duplicate entry for key");
    	}
    }
}
