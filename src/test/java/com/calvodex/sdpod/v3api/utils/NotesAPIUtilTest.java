/*
 * Tests mention handling in note descriptions: parsing mention spans into user ids and mail
 * addresses, sending the mention mail and the technician notice, showing mentions with current
 * names, and the note attachment limit. Mail goes to a GreenMail SMTP server whose port is written
 * into the Mail settings before each test. storedNote adds a real note to request 1 so that a
 * stored note id exists. parsed fills a NotesTransientObject, and it must run before
 * sendMentionNotifications, which reads the ids, addresses and extra parameters from that object.
 */
package com.calvodex.sdpod.v3api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.NotesBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.utils.workorder.RequestNotesAPIUtil;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.util.HashMap;
import java.util.List;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class NotesAPIUtilTest {
    /**
     * Mention markup as notes carry it. The mention attribute is the user id and mention-type is
     * user or placeholder. A placeholder span also names the user it stands for in ref-user.
     */
    private static final String RITA = "<span mention=\"2\" mention-type=\"user\">@Rita</span>";
    private static final String TOM = "<span mention=\"1\" mention-type=\"user\">@Tom</span>";
    private static final String NORA = "<span mention=\"5\" mention-type=\"user\">@Nora</span>";
    private static final String REQUESTER = "<span mention=\"1\" mention-type=\"placeholder\" ref-user=\"2\">@$Requester</span>";

    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

    @BeforeEach
    void sendMailToTheTestServer() throws Exception {
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("Mail", "SMTP_PORT", String.valueOf(greenMail.getSmtp().getPort()));
    }

    @Test
    void mentionsAreReadAndTheirTextRemoved() throws Exception {
        // The input has user 2 mentioned twice, plus users 1 and 5 and a placeholder that refers
        // to user 2.
        NotesBean bean = bean("<p>" + RITA + " " + TOM + " " + RITA + " " + NORA + " " + REQUESTER + "</p>");
        NotesTransientObject mentions = new NotesTransientObject();
        NotesAPIUtil.getInstance("request").parseAndSetMentionsInTransientObject(bean, mentions, new HashMap<>(), "request");

        // Parsing strips the visible @ text but keeps every span with its attributes, so the
        // mention can be shown later with the user's current name.
        assertEquals("<p><span mention=\"2\" mention-type=\"user\"></span> <span mention=\"1\" mention-type=\"user\"></span> "
                + "<span mention=\"2\" mention-type=\"user\"></span> <span mention=\"5\" mention-type=\"user\"></span> "
                + "<span mention=\"1\" mention-type=\"placeholder\" ref-user=\"2\"></span></p>", bean.getDescription());
        // The ids come out as 2, 1, 5: the repeated mention of 2 is kept once, in first-seen
        // order, and the placeholder adds no further id.
        assertEquals(List.of(2L, 1L, 5L), mentions.getMentions());
        // Three ids yield only two addresses, joined by a comma with no space, so the mention of
        // user 5 contributes none.
        assertEquals("rita@example.com,tom.tech@example.com", mentions.getMentionsMailAddresses());

        // A mention-type other than user or placeholder is refused with error code 4001, and
        // mention_type is named as the failing field.
        NotesBean unknown = bean("<span mention=\"3\" mention-type=\"group\">@Team</span>");
        SDPAPIException refused = assertThrows(SDPAPIException.class,
                () -> NotesAPIUtil.getInstance("request").parseAndSetMentionsInTransientObject(unknown, new NotesTransientObject(), new HashMap<>(), "request"));
        assertEquals(4001, refused.getErrorCode());
        assertEquals("mention_type", refused.getFieldName());
    }

    @Test
    void mentionMailAndTechnicianNoticeAreSent() throws Exception {
        NotesBean bean = storedNote("<p>" + RITA + " and " + TOM + ", see " + RITA + "</p>");
        NotesTransientObject mentions = parsed(bean);
        // Baseline count of user 1's unread notices, so the single new notice can be told apart
        // from existing ones.
        int notices = NotificationOperationHandler.getInstance().getUnreadNotifications(1L).size();
        // Sends the mention mail for the note in the request module, with parent id 1 and acting
        // user 1.
        NotesAPIUtil.getInstance("request").sendMentionNotifications(bean, mentions, "request", 1L, null);

        MimeMessage[] mails = greenMail.getReceivedMessages();
        // GreenMail stores one copy per recipient. The two received messages are therefore one
        // mail whose TO header lists both mentioned users, and the repeated mention is not sent
        // twice.
        assertEquals(2, mails.length);
        assertEquals("Tom Tech mentioned you in a request note", mails[0].getSubject());
        assertEquals(List.of("rita@example.com", "tom.tech@example.com"),
                List.of(mails[0].getRecipients(Message.RecipientType.TO)).stream().map(Object::toString).toList());
        // Removes quoted-printable soft line breaks, an = at the end of a line, so text the
        // encoder wrapped can still be matched with contains.
        String body = GreenMailUtil.getBody(mails[0]).replaceAll("=\r?\n", "");
        assertTrue(body.contains("note " + bean.getId() + " of request 1 on "), body);
        // In the mail body a stripped mention is filled in again with the user's full name.
        assertTrue(body.contains("@Rita Requester</span> and "), body);

        // The mail is also stored as a Notification row, found by its message id, with type
        // REQTECH and marked private.
        Row stored = DataAccessUtil.getInstance().get("Notification", new Criteria(Column.getColumn("Notification", "MESSAGEID"), mails[0].getMessageID(), QueryConstants.EQUAL)).getFirstRow("Notification");
        assertEquals("REQTECH", stored.get("NOTIFICATIONTYPE"));
        assertEquals(Boolean.FALSE, stored.get("ISPUBLIC"));
        // Exactly one new unread notice for user 1 is expected, and the test takes it as the last
        // entry of the list.
        List<Long> unread = NotificationOperationHandler.getInstance().getUnreadNotifications(1L);
        assertEquals(notices + 1, unread.size());
        DataObject notice = DataAccessUtil.getInstance().get("UserNotifications",
                new Criteria(Column.getColumn("UserNotifications", "DYNAMICNOTIFICATIONID"), unread.get(unread.size() - 1), QueryConstants.EQUAL));
        assertEquals(List.of(1L), List.of(notice.getFirstRow("UserNotifications").getLong("USERID")));
        assertEquals("REQUEST_NOTE_MENTION", DataAccessUtil.getInstance().get("DynamicNotifications",
                new Criteria(Column.getColumn("DynamicNotifications", "DYNAMICNOTIFICATIONID"), unread.get(unread.size() - 1), QueryConstants.EQUAL)).getFirstValue("DynamicNotifications", "NOTIFY_TYPE"));
    }

    @Test
    void mentioningOnlyRequestersWritesNoNotice() throws Exception {
        NotesBean bean = storedNote("<p>" + RITA + "</p>");
        NotesTransientObject mentions = parsed(bean);
        // Setting notificationType to REQUESTER changes how the mail is stored: no
        // DynamicNotifications row is written and the stored notification is public.
        mentions.getExtraParamsForMentions().put("notificationType", "REQUESTER");
        int notices = count("DynamicNotifications");
        NotesAPIUtil.getInstance("change").sendMentionNotifications(bean, mentions, "change", 1L, null);

        // The subject names the change module because the module argument here is change.
        assertEquals("Tom Tech mentioned you in a change note", greenMail.getReceivedMessages()[0].getSubject());
        assertEquals(notices, count("DynamicNotifications"));
        Row stored = DataAccessUtil.getInstance().get("Notification", new Criteria(Column.getColumn("Notification", "MESSAGEID"),
                greenMail.getReceivedMessages()[0].getMessageID(), QueryConstants.EQUAL)).getFirstRow("Notification");
        assertEquals(Boolean.TRUE, stored.get("ISPUBLIC"));
    }

    @Test
    void nothingIsSentWithoutParentBeanOrAddresses() throws Exception {
        NotesBean bean = storedNote("<p>" + RITA + "</p>");
        // With a null module nothing is sent, even though the mention holds a valid address.
        NotesAPIUtil.getInstance("request").sendMentionNotifications(bean, parsed(bean), null, 1L, null);
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    @Test
    void mentionsAreRenderedWithCurrentNames() throws Exception {
        // Input mentions: a user span left empty by parsing, an empty span for user 4, user 99
        // still holding its text, and a placeholder span.
        String note = "<p>" + "<span mention=\"1\" mention-type=\"user\"></span> <span mention=\"4\" mention-type=\"user\"></span> "
                + "<span mention=\"99\" mention-type=\"user\">@Gone</span> <span mention=\"1\" mention-type=\"placeholder\" ref-user=\"2\"></span></p>";
        // A known user gets the current full name inside the span. User 4 loses the span and
        // becomes plain @ text. The span for 99 is left unchanged, and the placeholder shows its
        // label with the referenced user's name in brackets.
        assertEquals("<p><span mention=\"1\" mention-type=\"user\">@Tom Tech</span> @Ivan Inactive <span mention=\"99\" mention-type=\"user\">@Gone</span> "
                + "<span mention=\"1\" mention-type=\"placeholder\" ref-user=\"2\">@$Requester (Rita Requester)</span></p>",
                NotesAPIUtil.getInstance("request").parseAndValidateUserMentions(note));
    }

    @Test
    void oneInvalidMentionBecomesText() throws Exception {
        String note = "<p>" + RITA + " " + TOM + " " + REQUESTER + "</p>";
        NotesAPIUtil util = NotesAPIUtil.getInstance(null);
        // removeInvalidMention matches mention-type and mention id together. User 2 turns only the
        // user span into text and leaves the placeholder whose ref-user is 2.
        assertEquals("<p>@Rita Requester " + TOM + " " + REQUESTER + "</p>", util.removeInvalidMention("user", 2L, note));
        // Placeholder id 1 likewise changes only the placeholder span and leaves the user span
        // whose mention is also 1.
        assertEquals("<p>" + RITA + " " + TOM + " @$Requester</p>", util.removeInvalidMention("placeholder", 1L, note));
    }

    @Test
    void noteAttachmentsAreLimitedBySetting() throws Exception {
        NotesAPIUtil util = NotesAPIUtil.getInstance("request");
        NotesBean six = new NotesBean(new JSONObject().put("attachments", attachments(6)));
        // Without a MAX_ALLOWED_COUNT setting, six attachments pass validation.
        util.notesAttachmentValidations(six, new NotesTransientObject());
        Row limit = new Row("GlobalConfig");
        limit.set("CATEGORY", "Notes_Attachment_Count");
        limit.set("PARAMETER", "MAX_ALLOWED_COUNT");
        limit.set("PARAMVALUE", "5");
        DataObject setting = new DataObject();
        setting.addRow(limit);
        ResourcesUtil.getInstance().add(setting);
        try {
            // Once the limit is 5, six attachments are refused with error code 10001, while
            // exactly five still pass, so the limit itself is allowed.
            SDPAPIException refused = assertThrows(SDPAPIException.class, () -> util.notesAttachmentValidations(six, new NotesTransientObject()));
            assertEquals(10001, refused.getErrorCode());
            util.notesAttachmentValidations(new NotesBean(new JSONObject().put("attachments", attachments(5))), new NotesTransientObject());
        } finally {
            // Removes the limit even when an assertion fails, so other tests validate without it.
            ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Notes_Attachment_Count", QueryConstants.EQUAL));
        }
    }

    @Test
    void moduleUtilitiesNotesAndTransientObjects() throws Exception {
        // getInstance returns a module-specific subclass for request and the plain NotesAPIUtil
        // for solution.
        assertTrue(NotesAPIUtil.getInstance("request") instanceof RequestNotesAPIUtil);
        assertSame(NotesAPIUtil.class, NotesAPIUtil.getInstance("solution").getClass());

        NotesBean withFiles = storedNote("<p>files</p>");
        NotesBean without = storedNote("<p>none</p>");
        DataObject files = new DataObject();
        // Adds two attachment rows to the first note and none to the second.
        for (String name : new String[] {"a.log", "b.png"}) {
            Row file = new Row("Notes_Attachments");
            file.set("NOTESID", withFiles.getId());
            file.set("ATTACHMENTNAME", name);
            files.addRow(file);
        }
        ResourcesUtil.getInstance().add(files);
        // getNotesDO loads both notes and their attachment rows into one DataObject, and the note
        // without attachments is still included.
        DataObject notes = NotesAPIUtil.getNotesDO(new Long[] {withFiles.getId(), without.getId()}, Entity.getByName("note"));
        assertEquals(2, size(notes, "Notes"));
        assertEquals(2, size(notes, "Notes_Attachments"));

        APIRequest request = new APIRequest(Entity.getByName("note"), EntityOperation.ADD, null, null);
        NotesTransientObject first = NotesAPIUtil.getNotesTransientObjFromAPIRequest(request);
        // The transient object is created on first access and kept with the request, so an event
        // wrapping the same request returns that same instance.
        assertSame(first, NotesAPIUtil.getNotesTransientObjFromEntityEvent(new EntityEvent(request)));
    }

    /**
     * An unsaved bean holding only the description, enough for parsing.
     */
    private static NotesBean bean(String html) {
        return new NotesBean(new JSONObject().put("description", html));
    }

    private static NotesTransientObject parsed(NotesBean bean) throws Exception {
        NotesTransientObject mentions = new NotesTransientObject();
        // Parses as the request module and returns the filled transient object.
        NotesAPIUtil.getInstance(null).parseAndSetMentionsInTransientObject(bean, mentions, new HashMap<>(), "request");
        return mentions;
    }

    private static NotesBean storedNote(String html) throws Exception {
        // Adds a note to request 1 as user 1 with a fixed added_time, then builds the bean from
        // the same JSON plus the returned id.
        JSONObject note = new JSONObject().put("description", html).put("request", new JSONObject().put("id", "1"))
                .put("added_by", new JSONObject().put("id", "1")).put("added_time", 1700000000000L);
        String id = SDPAPIUtil.invokeAddAPI("note", null, note, 1L, false, false, true, false, null, false, Boolean.FALSE).er
                .getResultJSON(EntityOperation.ADD).getJSONObject("note").getString("id");
        return new NotesBean(note.put("id", id));
    }

    /**
     * Builds count attachment entries named file0, file1 and so on.
     */
    private static JSONArray attachments(int count) {
        JSONArray attachments = new JSONArray();
        for (int i = 0; i < count; i++) {
            attachments.put(new JSONObject().put("name", "file" + i));
        }
        return attachments;
    }

    private static int count(String table) {
        // Counts every row of a notification table through its DYNAMICNOTIFICATIONID column.
        return size(DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, "DYNAMICNOTIFICATIONID"), null, QueryConstants.NOT_EQUAL)), table);
    }

    private static int size(DataObject dataObject, String table) {
        int size = 0;
        for (java.util.Iterator it = dataObject.getRows(table); it.hasNext(); it.next()) {
            size++;
        }
        return size;
    }
}
