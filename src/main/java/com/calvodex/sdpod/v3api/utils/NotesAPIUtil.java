/*
 * Builds and sends the notes that are attached to a parent record, with a focus on @-mentions in
 * the note's HTML. getInstance picks a module-specific subclass by reflection, and the public
 * non-static hooks let that subclass change behaviour. A note's description first passes through
 * parseMentionsAndRemoveValue and parseAndSetMentionsInTransientObject, which collect the
 * mentioned ids into a NotesTransientObject shared on the APIRequest. Later,
 * sendMentionNotifications reloads the note, rebuilds the readable mention text with
 * parseAndValidateUserMentions, and either queues a mail job or sends the mail and the technician
 * notifications at once.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.NotesBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

public class NotesAPIUtil {

	/**
	 * Holds the instance most recently returned by getInstance, and every call overwrites it, so
	 * the static field is shared by all modules.
	 */
	private static NotesAPIUtil notesUtil = null;
	private static Logger logger = Logger.getLogger(NotesAPIUtil.class.getName());

	/**
	 * Loads the subclass for "request", "release", "problem" or "change" by class name and calls
	 * its static no-argument getInstance; for example "change" yields ChangeNotesAPIUtil's
	 * instance. A null or any other module gets a new base instance each call. Reflection failures
	 * propagate as exceptions.
	 */
	public static synchronized NotesAPIUtil getInstance(String module) throws Exception {
		if (module != null && module.equals("request")) {
			notesUtil = (NotesAPIUtil) Class.forName("com.calvodex.sdpod.v3api.utils.workorder.RequestNotesAPIUtil").getMethod("getInstance").invoke(null);
		} else if (module != null && module.equals("release")) {
			notesUtil = (NotesAPIUtil) Class.forName("com.calvodex.servicedesk.release.utils.ReleaseNotesAPIUtil").getMethod("getInstance").invoke(null);

		} else if (module != null && module.equals("problem")) {

			notesUtil = (NotesAPIUtil) Class.forName("com.calvodex.sdpod.v3api.utils.problem.ProblemNotesAPIUtil").getMethod("getInstance").invoke(null);
		}
		else if ("change".equals(module)) {

			notesUtil = (NotesAPIUtil) Class.forName("com.calvodex.sdpod.v3api.utils.change.ChangeNotesAPIUtil").getMethod("getInstance").invoke(null);
		}
		else{
			notesUtil = new NotesAPIUtil();
		}
		return notesUtil;
	}

	/**
	 * Protected so that the module subclasses can extend this class; other callers go through
	 * getInstance.
	 */
	protected NotesAPIUtil() {
	}

	/**
	 * Fetches every note whose identifier column value is in notesId, together with its attachment
	 * rows when attachments live in a separate table.
	 */
	public static DataObject getNotesDO(Long[] notesId, Entity entity) throws Exception {
		SelectQuery query = getNotesSelectQuery(entity);
		Criteria criteria = new Criteria(Column.getColumn(entity.getIdentifierField().getTableName(), entity.getIdentifierField().getColumnName()), notesId, QueryConstants.IN);
		query.setCriteria(criteria);
		return com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(query);
	}

	public DataObject getNotesDOForNotification(Long noteId, Long parentEntityId, Entity entity) throws Exception {
		// The base version ignores parentEntityId and loads by note id alone; a subclass can
		// override this to use the parent.
		return getNotesDO(new Long[]{noteId}, entity);
	}

	/**
	 * The entity must define an "attachments" field, or getTableName is called on null. The join
	 * to the attachment table is added only when that table differs from the note's own table,
	 * with the foreign key found by QueryConstructor.
	 */
	private static SelectQuery getNotesSelectQuery(Entity entity) throws Exception {
		String baseTable = entity.getIdentifierField().getTableName();
		SelectQuery sq = new SelectQueryImpl(Table.getTable(baseTable));
		sq.addSelectColumn(Column.getColumn(baseTable, "*"));
		Field attachmentField = EntityFields.getFieldByName(entity, "attachments");
		String attachmentTable = attachmentField.getTableName();
		if (!baseTable.equals(attachmentTable)) {
			ForeignKeyDefinition fkDefn = QueryConstructor.getSuitableFK(baseTable, attachmentTable);
			QueryConstructor.addJoin(sq, attachmentTable, fkDefn, true);
			sq.addSelectColumn(Column.getColumn(attachmentTable, "*"));
		}
		return sq;
	}

	public static NotesTransientObject getNotesTransientObjFromAPIRequest(APIRequest apiRequest) {
		NotesTransientObject notesTransientObj = null;
		if (apiRequest != null) {
			// Keeps one transient object per request, created on first use, so every later step of
			// the same request sees the same collected mentions. A null request yields null.
			notesTransientObj = (NotesTransientObject) apiRequest.getTransientValue("NOTES_TRANSIENT_OBJECT");
			if (notesTransientObj == null) {
				notesTransientObj = new NotesTransientObject();
				apiRequest.setTransientValue("NOTES_TRANSIENT_OBJECT", notesTransientObj);
			}
		}
		return notesTransientObj;
	}

	public static NotesTransientObject getNotesTransientObjFromEntityEvent(EntityEvent event) {
		// Returns null for a null event and otherwise uses the request carried by the event.
		return event != null ? getNotesTransientObjFromAPIRequest(event.request) : null;
	}

	public void parseAndSetMentionsInTransientObject(NotesBean bean, NotesTransientObject transObj, Map<String, List<String>> mentionsMap, String parentModule) throws Exception {
		String note = bean.getDescription();
		// The order matters here: values are collected and stripped first, the module hook may
		// then adjust the note, and only the result is written back to the bean.
		note = parseMentionsAndRemoveValue(note, mentionsMap);
		note = validateMentions(bean, mentionsMap, transObj, note);
		bean.setDescription(note);
		if (mentionsMap.containsKey("user") && mentionsMap.get("user") != null && mentionsMap.get("user").size() > 0) {
			// The cast relies on the lists that parseMentionsAndRemoveValue puts into the map
			// being ArrayLists. A non-numeric value makes Long.parseLong throw.
			ArrayList<String> userList = (ArrayList<String>) mentionsMap.get("user");
			for (int i = 0; i < userList.size(); i++) {
				if (userList.get(i) != null) {
					Long userId = Long.parseLong(userList.get(i));
					transObj.addMention(userId);
					// Each mentioned user is recorded even without an e-mail address, but only
					// users that have an address are added to the mail list.
					String toAddress = NotificationFactory.getInstance().getNotifyToAddress(userId, "E-Mail");
					if (toAddress != null) {
						transObj.addToMentionsMailAddresses(toAddress);
					}
				}
			}
		}
	}

	/**
	 * Validates the mentions of a note. Returns the note unchanged by default;
	 * modules that support mentions override this method.
	 */
	public String validateMentions(NotesBean bean, Map<String, List<String>> mentionsMap, NotesTransientObject transObj, String note) throws Exception {
		return note;
	}

	public void sendMentionNotifications(NotesBean bean, NotesTransientObject transObj, String parentEntity, Long parentEntityId, Entity entity) throws Exception {
		final JobInputObjectStore objectStore = new JobInputObjectStore();
		// Nothing happens unless the parent, the bean, the transient object and its mail addresses
		// are all present. A null entity falls back to the generic "note" entity.
		if (parentEntity != null && parentEntityId != null && bean != null && transObj != null && transObj.getMentionsMailAddresses() != null) {
			if (entity == null) {
				entity = Entity.getByName("note");
			}
			String baseTable = entity.getIdentifierField().getTableName();
			DataObject notesDO = this.getNotesDOForNotification(bean.getId(), parentEntityId, entity);
			if (!notesDO.isEmpty() && notesDO.containsTable(baseTable)) {
				Row noteRow = notesDO.getFirstRow(baseTable);
				Field descriptionField = EntityFields.getFieldByName(entity, "description");
				String noteDesc = (String)noteRow.get(descriptionField.getColumnName());
				// The stored description holds bare mention spans, so the display text is rebuilt
				// and written into notesDO; both the queued job and the immediate path read the
				// note from this object.
				noteDesc = this.parseAndValidateUserMentions(noteDesc);
				noteRow.set(descriptionField.getColumnName(), noteDesc);
				notesDO.updateRow(noteRow);

			}
			// The DataObject travels to the job through the object store, and the remaining scalar
			// inputs go into the JSON.
			objectStore.addObject("NotesDO", notesDO);
			JSONObject jobInputJSON = new JSONObject();
			jobInputJSON.put("ENTITY_NAME", "NOTES");
			jobInputJSON.put("ENTITY_ID", bean.getId());
			jobInputJSON.put("PARENT_ENTITY", parentEntity);
			jobInputJSON.put("PARENT_ENTITY_ID", parentEntityId);
			jobInputJSON.put("MENTION_EMAILS", transObj.getMentionsMailAddresses());
			JSONArray userArray = new JSONArray();
			for(int i = 0; i < transObj.getMentions().size(); ++i) {
				userArray.put(transObj.getMentions().get(i));
			}
			jobInputJSON.put("MENTION_USERS", userArray);
			jobInputJSON.put("MENTION_EXTRA_PARAM", transObj.getExtraParamsForMentions());
			String template = this.getEmailNotificationTemplate();
			// With the base hook this value is null, and org.json's put with a null value removes
			// the key instead of storing it.
			jobInputJSON.put("NOTIFY_TEMPLATE", template);
			jobInputJSON.put("BASE_TABLE", baseTable);
			jobInputJSON.put("NOTE_ENTITY", entity.getName());
			JobInput jobInput = new JobInput(jobInputJSON);
			// When the scheduler is running, delivery is left to the MAIL_NOTIFICATION_JOB
			// executor. Otherwise the mail and the in-product technician notification are both
			// sent on this thread.
			if (JobScheduler.isJobSchedulerRunning()) {
				JobQueue.addOneTimeJobToQueue(jobInput, objectStore, JobExecutorEnum.MAIL_NOTIFICATION_JOB);
			} else {
				this.sendImmediateMentionNotification(template, transObj.getMentionsMailAddresses(), "E-Mail", notesDO, transObj.getExtraParamsForMentions(), parentEntity, parentEntityId, baseTable, entity);
				String notifyType = this.getNotifyTypeForDynamicNotification(parentEntity);
				String module = this.getModuleNameForDynamicNotification(parentEntity);
				this.sendTechSpaceNotification(notifyType, module, parentEntityId, transObj.getMentions());
			}
		}


	}
	
	
	public HashMap<String, String> replaceNotificationPlaceHoldersForMentions(DataObject notesDO, String title, String description, String baseTable, Long parentEntityId, Entity entity) throws Exception {
		String noteMadeBy = "";
		String noteTime = "";
		String noteDesc = "";
		// If the note row is missing, all three placeholders are replaced with empty strings.
		if (!notesDO.isEmpty() && notesDO.containsTable(baseTable)) {
			Field descriptionField = EntityFields.getFieldByName(entity, "description");
			Field updatedByField = EntityFields.getFieldByName(entity, "last_updated_by");
			Field updatedTimeField = EntityFields.getFieldByName(entity, "last_updated_time");
			noteDesc = (String) notesDO.getFirstValue(baseTable, descriptionField.getColumnName());
			Long updatedTime = (Long) notesDO.getFirstValue(baseTable, updatedTimeField.getColumnName());
			// The time and the author fall back to the values recorded when the note was added
			// whenever the last-updated values are null.
			if (updatedTime == null) {
				Field addedTimeField = EntityFields.getFieldByName(entity, "added_time");
				updatedTime = (Long) notesDO.getFirstValue(baseTable, addedTimeField.getColumnName());
			}
			noteTime = ServiceDeskUtil.getInstance().getTimeAsString(1l, updatedTime, "MMM d, yyyy hh:mm a");
			Long updatedBy = (Long) notesDO.getFirstValue(baseTable, updatedByField.getColumnName());
			if (updatedBy == null) {
				Field addedByField = EntityFields.getFieldByName(entity, "added_by");
				updatedBy = (Long) notesDO.getFirstValue(baseTable, addedByField.getColumnName());
			}
			noteMadeBy = ServiceDeskUtil.getInstance().getUserName(updatedBy);
		}

		// Description replacement uses regex replaceAll, so the "$" in the pattern is escaped and
		// the author name is quoted, which keeps a "$" or "\" in the name literal. The title uses
		// literal replace. Both title and description must be non-null.
		description = description.replaceAll("\\$NoteMadeBy", Matcher.quoteReplacement(noteMadeBy));
		description = description.replaceAll("\\$NoteTime", noteTime);
		if (ServiceDeskUtil.getInstance().isMSPLicense()) {
			noteDesc = Matcher.quoteReplacement(noteDesc);
		}
		description = description.replace("$NoteDesc", noteDesc);

		title = title.replace("$NoteMadeBy", noteMadeBy);
		title = title.replace("$NoteTime", noteTime);
		title = title.replace("$NoteDesc", noteDesc);
		// Returns the result under the same two keys that replaceParentEntityDetails uses, so
		// callers read either map the same way.
		HashMap<String, String> notificationDetails = new HashMap<String, String>();
		notificationDetails.put("notify_title", title);
		notificationDetails.put("notify_description", description);
		return notificationDetails;

	}

	public Boolean canSendNotificationUsingAPI() {
		// False selects the legacy path in sendImmediateMentionNotification, which uses
		// NotificationStringParser on notesDO and sends the mail directly. True selects
		// replaceParentEntityDetails and NotificationV3APIUtil.
		return Boolean.FALSE;
	}

	/**
	 * Replaces parent entity variables in the notification content.
	 * Parent modules override this method.
	 */
	public HashMap<String, String> replaceParentEntityDetails(Long parentEntityId, String title, String description) throws Exception {
		// The default returns the content unchanged under the standard keys.
		HashMap<String, String> notificationDetails = new HashMap<String, String>();
		notificationDetails.put("notify_title", title);
		notificationDetails.put("notify_description", description);
		return notificationDetails;
	}
	
	
	public Long sendImmediateMentionNotification(String template, String toAddress, String notificationMode, DataObject notesDO, JSONObject extraParams, String parentEntity, Long parentEntityId, String baseTable, Entity entity) throws Exception {
		// Returns null when the template has no content row. Only the "E-Mail" mode sends
		// anything; any other mode also returns null.
		DataObject notifContentDO = NotificationFactory.getInstance().getNotificationDetails(template);
		if (notifContentDO != null) {
			String title = (String) notifContentDO.getFirstValue("NotificationContent", "SUBJECT");
			String desc = (String) notifContentDO.getFirstValue("NotificationContent", "CONTENT");
			String notifType = (String) notifContentDO.getFirstValue("NotificationContent", "NOTIFICATIONTYPE");
			// Duplicates in the comma-separated address list are removed so that a user mentioned
			// twice gets one mail.
			toAddress = StringUtil.getInstance().removeDuplicateString(toAddress, ",");
			if(canSendNotificationUsingAPI()) {
				HashMap<String, String> parentVariableReplacement = replaceParentEntityDetails(parentEntityId, title, desc);
				title = parentVariableReplacement.get("notify_title");
				desc = parentVariableReplacement.get("notify_description");
			} else {
				title = NotificationStringParser.getInstance().getNotificationString(notesDO, title);
				desc = NotificationStringParser.getInstance().getNotificationString(notesDO, desc);
			}
			if (notificationMode.equals("E-Mail")) {
				String contentType = null;
				HashMap<String, String> notificationDetails = replaceNotificationPlaceHoldersForMentions(notesDO, title, desc, baseTable, parentEntityId, entity);
				title = notificationDetails.get("notify_title");
				desc = notificationDetails.get("notify_description");
				if (ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
					contentType = "text/html";
				}
				// extraParams must be non-null, because optString is called on it directly.
				String notificationType = extraParams.optString("notificationType");
				Boolean isPublic = true;
				//Without a notification type, the notification goes to technicians only as REQTECH.
				if(notificationType == null || notificationType.trim().equals(""))
				{
					notificationType="REQTECH";
					isPublic = false;
				}
				// The system user is recorded as both sender and recipient of the stored
				// notification record.
				Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
				if(canSendNotificationUsingAPI()) {
					// On this path no notification id comes back, so the method ends by returning
					// null.
					NotificationV3APIUtil.getInstance(parentEntity).sendNotificationsUsingAPI(title, desc, parentEntity , isPublic, parentEntityId, NotificationV3APIUtil.getInstance(parentEntity).getNotificationEntityBasedOnChild(entity.getName()), "system_notification", toAddress, contentType, null, "E-Mail");
				} else {
					String messageID = null;
					try {
						messageID = NotificationFactory.getInstance().sendMailNotification(toAddress, title, desc, null, contentType);
						logger.log(Level.INFO, "Notification sent " + notifType + " Message ID " + messageID);
					} catch (ServiceDeskException sde) {
						sde.printStackTrace();
						if (sde.getErrorCode() == 18013) {
							logger.log(Level.SEVERE, "Mail Sending for Mentions Failed");
						}
					}
					if (messageID != null) {
						Long notificationID = populateMentionNotificationInTable(systemUser/* toUserId */, systemUser/* fromUserId */, title, desc, notificationType, messageID, toAddress, null, null, null, parentEntity, isPublic);
						return notificationID;
					}
				}
			}

		}
		return null;
	}

	public Long populateMentionNotificationInTable(Long toUserId, Long fromUserId, String title, String description, String notificationType, String messageID, String toAddress, String ccAddress, String fileAttachments, String attachSize, String module, Boolean isPublic) throws Exception {
		// Forwards to populateNotificationTable and always passes null for the cc address, the
		// attachments and the size, whatever the caller supplies.
		return NotificationFactory.getInstance().populateNotificationTable(toUserId, fromUserId, title, description, notificationType, messageID, toAddress, null, null, null, module, isPublic);
	}

	public void sendTechSpaceNotification(String notifyType, String parentEntity, Long parentEntityId, ArrayList<Long> mentions) throws Exception {
		// One DynamicNotifications row is linked to one UserNotifications row per mentioned
		// technician. The link copies the parent row's DYNAMICNOTIFICATIONID before the DataObject
		// is persisted.
		DataObject notifDO = ResourcesUtil.getInstance().constructDataObject();
		if (mentions != null) {
			Row notifyRow = new Row("DynamicNotifications");
			notifyRow.set("MODULEID", parentEntityId);
			notifyRow.set("MODULE", parentEntity);
			notifyRow.set("NOTIFY_TIME", System.currentTimeMillis());
			notifyRow.set("NOTIFY_TYPE", notifyType);
			notifyRow.set("OWNERID", ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
			notifDO.addRow(notifyRow);
			for (int i = 0; i < mentions.size(); i++) {
				Long userId = mentions.get(i);
				// Mentioned users who are not technicians get no in-product notification.
				if (ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
					Row users_notifyRow = new Row("UserNotifications");
					users_notifyRow.set("DYNAMICNOTIFICATIONID", notifyRow.get("DYNAMICNOTIFICATIONID"));
					users_notifyRow.set("USERID", mentions.get(i));
					users_notifyRow.set("ISREAD", false);
					notifDO.addRow(users_notifyRow);
				}
			}
		}
		// The rows are persisted only when at least one technician was mentioned. A null or
		// technician-free list writes nothing, and the cache is refreshed from the persisted
		// result.
		if(notifDO.containsTable("UserNotifications")){
			DataObject notifDos = ResourcesUtil.getInstance().add(notifDO);
			if (notifDos.containsTable("DynamicNotifications")) {
				NotificationOperationHandler.getInstance().updateUserNotificationsCache(notifDos);
			}
		}
	}

	// Override this method for your Module.
	public String getNotifyTypeForDynamicNotification(String parentEntity) {
		// A null return is stored as the NOTIFY_TYPE of the dynamic notification row.
		return null;
	}

	// Override this method for your Module.
	public String getModuleNameForDynamicNotification(String parentEntity) {
		// A null return is passed on as the MODULE of the dynamic notification row.
		return null;
	}

	// Override this method for your Module.
	public String getEmailNotificationTemplate() {
		// A null return means sendImmediateMentionNotification looks up notification details for a
		// null template.
		return null;
	}

	public String parseAndValidateUserMentions(String comment) throws Exception {
		Document commentDoc = Jsoup.parse(comment);
		Elements elements = commentDoc.select("span[mention]");
		Iterator itr = elements.iterator();
		while (itr.hasNext()) {
			Element element = (Element) itr.next();
			// Jsoup's attr returns "" for a missing attribute, so the ref-user check always
			// passes. A placeholder without ref-user therefore yields an empty value, and that
			// span is skipped entirely.
			String type = element.attr("mention-type");
			String val = null;
			if("user".equals(type)){
				val = element.attr("mention");
			}
			else if("placeholder".equals(type) && element.attr("ref-user") != null){
				val = element.attr("ref-user");
			}
			// Values that are empty or the literal text "null" are left untouched. Any other
			// non-numeric value makes Long.parseLong throw.
			if(val != null && !("null".equals(val)) && !val.isEmpty()){
			Long userId = Long.parseLong(val);
			String userName = ServiceDeskUtil.getInstance().getUserName(userId);
			if("user".equals(type)){
				// For a user mention, an unknown user's span is left as it is. An active user
				// keeps the span with the text "@name", and an inactive user's span is replaced by
				// plain text, which drops the mention markup.
				if(userName == null)
				{
					logger.log(Level.INFO,"UserId : {0} no longer available in product.So will not be considered as valid mention", userId);
				}
				else if(UserAdminUtil.getInstance().isActiveUser(userId)){
					element.text("@"+userName);
				}
				else
				{
					Node n = new TextNode("@"+userName);
					element.replaceWith(n);
				}
			}
			else if ("placeholder".equals(type)) {
				String placeHolderId = element.attr("mention");
				if (placeHolderId == null || placeHolderId.equals("")) {
					continue;
				}
				// The placeholder's display name is translated through the resource bundle of the
				// caller, or of the system user when there is no caller. The span is skipped if
				// either the name or the user is missing.
				String placeHolderName = this.getPlaceHolderName(Long.parseLong(placeHolderId), "DISPLAY_NAME");
				Long loggedInUser = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
				if (loggedInUser == null) {
					loggedInUser = ServiceDeskUtil.getInstance().getSystemUser();
				}
				if (placeHolderName == null || placeHolderName.equals("") || loggedInUser == null) {
					continue;
				}
				SDResourceBundle bnd = new SDResourceBundle(loggedInUser);
				placeHolderName = bnd.getString(placeHolderName);
				// For example, a display name "Owner" whose referenced user "u1" is active gives
				// the span text "@$Owner (u1)". If u1 is inactive, the span becomes plain
				// "@$Owner", and if the user is unknown, the span keeps its markup with the text
				// "@$Owner".
				if(userName!= null){
				if (UserAdminUtil.getInstance().isActiveUser(userId)) {
					String txt = placeHolderName + " (" + userName + ")";
					element.text("@$" + txt);
				} else {
					Node n = new TextNode("@$" + placeHolderName);
					element.replaceWith(n);
				}
				}
				else
				{
					element.text("@$"+placeHolderName);
				}

			}
		}
		}
		// Pretty printing is turned off before the body HTML is serialised.
		commentDoc = StringUtil.getInstance().getStringBasedOnJSOUPPrettyPrint(commentDoc, false);
		return commentDoc.body().html();
	}

	public String getPlaceHolderName(Long placeHolderId, String placeHolderColumn) throws Exception{
		return  ServiceDeskUtil.getInstance().getPlaceHolderName(placeHolderId, placeHolderColumn);
	}


	/**
	 * Fills returnMap with the distinct mention values for each type, in document order; for
	 * example, two spans for user 7 give {"user": ["7"]}. A span with a missing or unlisted
	 * mention-type throws SDPAPIException 4001 naming "mention_type".
	 */
	public String parseMentionsAndRemoveValue(String comment, Map<String, List<String>> returnMap) throws Exception {
		Document commentDoc = Jsoup.parse(comment);
		Elements elements = commentDoc.select("span[mention]");
		Iterator itr = elements.iterator();
		while (itr.hasNext()) {
			Element element = (Element) itr.next();
			String type = element.attr("mention-type");
			if (!this.validMentionTypes().contains(type)) {
				throw new SDPAPIException(4001, "mention_type");
			}
			String val = element.attr("mention");
			if (returnMap.get(type) == null) {
				returnMap.put(type, new ArrayList());
			}
			if (!returnMap.get(type).contains(val)){
				returnMap.get(type).add(val);
			}
			// Only the text of user and placeholder spans is emptied. Their attributes stay, so
			// the stored note keeps the ids and parseAndValidateUserMentions can rebuild the text
			// later.
			if("user".equals(type)  || "placeholder".equals(type)){
				element.text("");
			}
		}
		commentDoc = StringUtil.getInstance().getStringBasedOnJSOUPPrettyPrint(commentDoc, false);
		return commentDoc.body().html();
	}

	public ArrayList<String> validMentionTypes() throws Exception{
		// A new list is built on each call, so a subclass override can add mention types without
		// affecting other callers.
		ArrayList<String> validMantionTypes = new ArrayList<String>();
		validMantionTypes.add("user");
		validMantionTypes.add("placeholder");
		return validMantionTypes;
	}

	public void notesAttachmentValidations(NotesBean noteBean, NotesTransientObject transObj) throws Exception {
		// The check runs only when "attachments" is present as an array. An empty or missing
		// config value means there is no limit, and a non-numeric value makes Integer.valueOf
		// throw.
		if(noteBean.has("attachments") && noteBean.optJSONArray("attachments") != null){
			JSONArray attachments = noteBean.getAttachments();
			String paramValue = (String) ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Notes_Attachment_Count", "MAX_ALLOWED_COUNT");
			if(paramValue!=null && !"".equals(paramValue)){
				Integer max_count = Integer.valueOf(paramValue);
				// For example, with MAX_ALLOWED_COUNT set to 5, six attachments raise error 10001
				// with the limit as the message argument.
				if(attachments.length() > max_count){
					throw new SDPAPIException("sdp.attachment.max.file.length",max_count,10001,"attachments");
				}
			}
		}
	}

	public String removeInvalidMention(String mentionType, Long value, String notesDesc) throws Exception{
		// The value is concatenated into the selector, so a null value matches spans whose mention
		// attribute is the text "null".
		String selector = "span[mention-type=\""+mentionType+"\"][mention=\""+value+"\"]";
		Document noteDoc = Jsoup.parse(notesDesc);
		Elements elements = noteDoc.select(selector);
		for (Element element : elements) {
			// A known user's matching span becomes plain text "@name", while an unknown user's
			// span is logged and left unchanged.
			if("user".equals(mentionType)){
				String userName = ServiceDeskUtil.getInstance().getUserName(value);
				if(userName==null){
					logger.log(Level.INFO,"UserId : {0} no longer available in product.So will not be considered as valid mention", value);
				}
				else{
					Node n = new TextNode("@"+userName);
					element.replaceWith(n);
				}
			}
			else if("placeholder".equals(mentionType)){
				// A placeholder span becomes plain text "@$" followed by its translated display
				// name. The span is left unchanged when the name or a user for the resource bundle
				// is missing.
				String placeHolderName = this.getPlaceHolderName(value, "DISPLAY_NAME");
				Long loggedInUser = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
				if (loggedInUser == null) {
					loggedInUser = ServiceDeskUtil.getInstance().getSystemUser();
				}
				if (placeHolderName == null || placeHolderName.equals("") || loggedInUser == null) {
					continue;
				}
				SDResourceBundle bnd = new SDResourceBundle(loggedInUser);
				placeHolderName = bnd.getString(placeHolderName);
				Node n = new TextNode("@$" + placeHolderName);
				element.replaceWith(n);
			}
		}
		noteDoc = StringUtil.getInstance().getStringBasedOnJSOUPPrettyPrint(noteDoc, false);
		return noteDoc.body().html();
	}
	
	/**
	 * An empty hook that leaves the bean's attachments as they are; a subclass can override it to
	 * reshape them.
	 */
	public void transformAttachments(NotesBean notesBean) throws Exception {
		
	}

}
