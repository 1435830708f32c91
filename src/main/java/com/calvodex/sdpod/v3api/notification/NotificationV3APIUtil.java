package com.calvodex.sdpod.v3api.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.smsgateway.SMSGateway;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends notifications by mail (through NotificationFactory) or SMS, stores their recipients and
 * scope, and keeps each request's notification options.
 */
public class NotificationV3APIUtil {
    private static NotificationV3APIUtil util = null;
    private static Logger logger = Logger.getLogger(NotificationV3APIUtil.class.getName());
    private static final String TRANSIENT_KEY = "notification_transient_object";

    public static NotificationV3APIUtil getInstance()
    {
    	if( util == null)
    	{
    		util = new NotificationV3APIUtil();
    	}
    	return util;
    }

    /** The notification util serves every parent module alike. */
    public static NotificationV3APIUtil getInstance(String parentEntity)
    {
    	return getInstance();
    }

    /** The request's notification options, made on first use. */
    public static NotificationTransientObject getNotificationTransientObject(APIRequest apiRequest)
    {
    	NotificationTransientObject notifyTrans = (NotificationTransientObject) apiRequest.getTransientValue(TRANSIENT_KEY);
    	if (notifyTrans == null) {
    		notifyTrans = new NotificationTransientObject();
    		apiRequest.setTransientValue(TRANSIENT_KEY, notifyTrans);
    	}
    	return notifyTrans;
    }

    /** Puts the request's approval_link in place of $ApprovalLink in the subject and description. */
    public void replaceApprovalLink(APIRequest apiRequest, NotificationBean bean)
    {
    	String link = (String) apiRequest.getTransientValue("approval_link");
    	for (String key : new String[] {"subject", "description"}) {
    		if (bean.getJSON().optString(key, null) != null) {
    			bean.getJSON().put(key, bean.getJSON().getString(key).replace("$ApprovalLink", link));
    		}
    	}
    }

    /** Adds a recipient row of the type ("TO", "CC") for each address in the bean's list of that name. */
    public void addNotificationRecipientsInTable(String notificationTable, String recipientTable, NotificationBean bean, DataObject notifyDO, String recipientType)
    {
    	Object notificationId = notifyDO.getFirstValue(notificationTable, "NOTIFICATIONID");
    	for (String emailId : emailIds(bean, recipientType.toLowerCase())) {
    		Row row = new Row(recipientTable);
    		row.set("NOTIFICATIONID", notificationId);
    		row.set("RECIPIENTTYPE", recipientType);
    		row.set("EMAILID", emailId);
    		notifyDO.addRow(row);
    	}
    }

    /**
     * Sends the notification as an HTML mail and puts the mail's Message-ID on the bean.
     *
     * @throws ServiceDeskException 18012 for a wrongly formatted address, 18013 when the mail cannot be sent
     */
    public void sendMailNotification(NotificationBean bean, NotificationTransientObject trans) throws ServiceDeskException
    {
    	String messageID = NotificationFactory.getInstance().sendMail(String.join(",", emailIds(bean, "to")), String.join(",", emailIds(bean, "cc")),
    			String.join(",", emailIds(bean, "bcc")), bean.getJSON().optString("subject"), bean.getJSON().optString("description"), "text/html");
    	bean.setMessageID(messageID);
    }

    /** Sends the subject by SMS to the mobile number of each recipient who has one. */
    public void sendSMSNotification(NotificationBean bean, NotificationTransientObject trans)
    {
    	for (String key : new String[] {"to", "cc", "bcc"}) {
    		for (String emailId : emailIds(bean, key)) {
    			Object mobile = DataAccessUtil.getInstance().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "EMAILID"), emailId, QueryConstants.EQUAL))
    					.getFirstValue("AaaUser", "MOBILE");
    			if (mobile != null) {
    				SMSGateway.send(mobile.toString(), bean.getJSON().optString("subject"));
    			}
    		}
    	}
    }

    /** A user who is not a technician sees only public notifications. */
    public void applyScopingRulesForSelectQuery(SelectQuery query, String tableName)
    {
    	if (!ServiceDeskUtil.getInstance().isTechnicianInAPIContext()) {
    		Criteria publicOnly = new Criteria(Column.getColumn(tableName, "ISPUBLIC"), Boolean.TRUE, QueryConstants.EQUAL);
    		query.setCriteria(query.getCriteria() == null ? publicOnly : query.getCriteria().and(publicOnly));
    	}
    }

    /** The entity notifications of a child record (e.g. a note) are sent as. */
    public String getNotificationEntityBasedOnChild(String childEntityName)
    {
    	return "notification";
    }

    /**
     * Sends a mail notification on the parent record through the notification API, as the system user, to a
     * comma-separated address list.
     */
    public void sendNotificationsUsingAPI(String title, String description, String parentEntity, Boolean isPublic, Long parentEntityId, String notificationEntity,
    		String notificationType, String toAddress, String contentType, Object attachments, String mode) throws Exception
    {
    	JSONArray to = new JSONArray();
    	for (String address : toAddress.split(",")) {
    		to.put(new JSONObject().put("email_id", address.trim()));
    	}
    	JSONObject notification = new JSONObject().put("subject", title).put("description", description).put("mode", mode).put("is_public", isPublic)
    			.put(parentEntity, new JSONObject().put("id", parentEntityId)).put("to", to);
    	APIRequest sent = SDPAPIUtil.invokeAddAPI(notificationEntity, null, notification, ServiceDeskUtil.getInstance().getSystemUser(), false, false, true, false, null, false, Boolean.FALSE);
    	logger.log(Level.INFO, "{0} notification through the API: {1}", new Object[] {notificationType, sent.er.getFinalStatus()});
    }

    /** Stores the is_public of the request's input on the notification it names. */
    public APIResult updateNotificationScope(APIRequest apiRequest, Entity entity) throws Exception
    {
    	JSONObject scope = new JSONObject().put("is_public", apiRequest.inputData.getCurrentBeanObject().optBoolean("is_public"));
    	APIRequest update = new APIRequest(entity, EntityOperation.UPDATE, apiRequest.entityId, new InputData(entity, scope, null));
    	return ((DefaultEntityHandler) entity.getHandlerInstance()).handleOperation(update);
    }

    private static List<String> emailIds(NotificationBean bean, String key)
    {
    	List<String> emailIds = new ArrayList<>();
    	if (bean.has(key) && !bean.isNull(key)) {
    		for (Object user : bean.getJSONArray(key)) {
    			emailIds.add(((JSONObject) user).getString("email_id"));
    		}
    	}
    	return emailIds;
    }
}
