package com.calvodex.sdpod.v3api.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.smsgateway.SMSGateway;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.json.JSONObject;

/**
 * Sends notifications by mail (to the SMTP server of the Mail settings) or SMS, stores their recipients and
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
    	GlobalConfigUtil config = GlobalConfigUtil.getInstance();
    	Properties props = new Properties();
    	props.put("mail.smtp.host", config.getGlobalConfigValue("SMTP_HOST", "Mail"));
    	props.put("mail.smtp.port", config.getGlobalConfigValue("SMTP_PORT", "Mail"));
    	props.put("mail.smtp.connectiontimeout", "10000");
    	props.put("mail.smtp.timeout", "10000");
    	try {
    		MimeMessage message = new MimeMessage(Session.getInstance(props));
    		message.setFrom(new InternetAddress(config.getGlobalConfigValue("FROM_ADDRESS", "Mail"), true));
    		message.setRecipients(Message.RecipientType.TO, addresses(bean, "to"));
    		message.setRecipients(Message.RecipientType.CC, addresses(bean, "cc"));
    		message.setRecipients(Message.RecipientType.BCC, addresses(bean, "bcc"));
    		message.setSubject(bean.getJSON().optString("subject"), "UTF-8");
    		message.setContent(bean.getJSON().optString("description"), "text/html; charset=UTF-8");
    		Transport.send(message);
    		bean.setMessageID(message.getMessageID());
    		logger.log(Level.INFO, "Notification mail sent: {0}", message.getMessageID());
    	}
    	catch (AddressException e) {
    		throw new ServiceDeskException(e.getMessage(), 18012, e);
    	}
    	catch (MessagingException e) {
    		throw new ServiceDeskException(e.getMessage(), 18013, e);
    	}
    }

    /** Sends the subject by SMS to the mobile number of each recipient who has one. */
    public void sendSMSNotification(NotificationBean bean, NotificationTransientObject trans)
    {
    	for (String key : new String[] {"to", "cc", "bcc"}) {
    		for (String emailId : emailIds(bean, key)) {
    			Object mobile = DataAccessUtil.getInstance().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "EMAILID"), emailId, 0))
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
    		Criteria publicOnly = new Criteria(Column.getColumn(tableName, "ISPUBLIC"), Boolean.TRUE, 0);
    		query.setCriteria(query.getCriteria() == null ? publicOnly : query.getCriteria().and(publicOnly));
    	}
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

    private static InternetAddress[] addresses(NotificationBean bean, String key) throws AddressException
    {
    	List<InternetAddress> addresses = new ArrayList<>();
    	for (String emailId : emailIds(bean, key)) {
    		addresses.add(new InternetAddress(emailId, true));
    	}
    	return addresses.toArray(new InternetAddress[0]);
    }
}
