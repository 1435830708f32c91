package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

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

/**
 * Sends notification mails to the SMTP server of the Mail settings, reads notification templates and
 * users' addresses, and stores sent notifications.
 */
public class NotificationFactory {
    private static NotificationFactory factory = null;
    private static Logger logger = Logger.getLogger(NotificationFactory.class.getName());

    public static NotificationFactory getInstance()
    {
    	if( factory == null)
    	{
    		factory = new NotificationFactory();
    	}
    	return factory;
    }

    /**
     * The user's e-mail address for mode "E-Mail", mobile number otherwise; null when the user has none.
     */
    public String getNotifyToAddress(Long userId, String mode)
    {
    	return (String) ServiceDeskUtil.getInstance().getUserValue(userId, "E-Mail".equals(mode) ? "EMAILID" : "MOBILE");
    }

    /**
     * The NotificationContent row (SUBJECT, CONTENT, NOTIFICATIONTYPE) of the template; null when unknown.
     */
    public DataObject getNotificationDetails(String template)
    {
    	DataObject content = DataAccessUtil.getInstance().get("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "NAME"), template, QueryConstants.EQUAL));
    	return content.containsTable("NotificationContent") ? content : null;
    }

    /**
     * Sends a mail to a comma-separated address list; contentType null sends plain text.
     *
     * @return the mail's Message-ID
     */
    public String sendMailNotification(String to, String subject, String body, Object attachments, String contentType) throws ServiceDeskException
    {
    	return sendMail(to, null, null, subject, body, contentType);
    }

    /**
     * Sends a mail to comma-separated address lists (cc and bcc may be null).
     *
     * @return the mail's Message-ID
     * @throws ServiceDeskException 18012 for a wrongly formatted address, 18013 when the mail cannot be sent
     */
    public String sendMail(String to, String cc, String bcc, String subject, String body, String contentType) throws ServiceDeskException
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
    		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to == null ? "" : to, true));
    		message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc == null ? "" : cc, true));
    		message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc == null ? "" : bcc, true));
    		message.setSubject(subject, "UTF-8");
    		message.setContent(body == null ? "" : body, (contentType == null ? "text/plain" : contentType) + "; charset=UTF-8");
    		Transport.send(message);
    		logger.log(Level.INFO, "Mail sent: {0}", message.getMessageID());
    		return message.getMessageID();
    	}
    	catch (AddressException e) {
    		throw new ServiceDeskException(e.getMessage(), 18012, e);
    	}
    	catch (MessagingException e) {
    		throw new ServiceDeskException(e.getMessage(), 18013, e);
    	}
    }

    /**
     * Stores a sent notification with a TO recipient row per address.
     *
     * @return the notification's id
     */
    public Long populateNotificationTable(Long toUserId, Long fromUserId, String title, String description, String notificationType, String messageID, String toAddress, Object cc, Object attachments, Object attachSize, String module, Boolean isPublic) throws Exception
    {
    	DataObject notifyDO = ResourcesUtil.getInstance().constructDataObject();
    	Row row = new Row("Notification");
    	row.set("TOUSERID", toUserId);
    	row.set("SENDERID", fromUserId);
    	row.set("SUBJECT", title);
    	row.set("DESCRIPTION", description);
    	row.set("MODE", "E-Mail");
    	row.set("NOTIFICATIONTYPE", notificationType);
    	row.set("MESSAGEID", messageID);
    	row.set("MODULE", module);
    	row.set("ISPUBLIC", isPublic);
    	notifyDO.addRow(row);
    	for (String address : toAddress.split(",")) {
    		Row recipient = new Row("Notification_Recipients");
    		recipient.set("NOTIFICATIONID", row.get("NOTIFICATIONID"));
    		recipient.set("RECIPIENTTYPE", "TO");
    		recipient.set("EMAILID", address.trim());
    		notifyDO.addRow(recipient);
    	}
    	ResourcesUtil.getInstance().add(notifyDO);
    	return (Long) row.get("NOTIFICATIONID");
    }
}
