/*
 * Exercises the notification entity end to end against an in-process GreenMail SMTP server, whose
 * port each test writes into the Mail settings before it runs. Most tests build payloads with the
 * helpers at the bottom: mail gives an e-mail notification tied to request 1, add and get call the
 * public API utility as a chosen user, and stored, id and firstMessage read back the result JSON
 * or the first error message. The assertions compare three things: what the server received, what
 * the GET and list APIs return, and the raw Notification and Notification_Recipients rows. The
 * tests rely on fixture data in which user 1 is a technician, user 2 is a requester and request 1
 * exists.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInstanceHandler;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.smsgateway.SMSGateway;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class NotificationHandlerTest {
    /**
     * User ids passed as the acting user. The tests expect user 1 to see private notifications and
     * user 2 to be limited to public ones.
     */
    private static final Long TECHNICIAN = 1L;
    private static final Long REQUESTER = 2L;

    /**
     * The SMTP server is static and listens on a port picked at run time, so its port number is
     * only known once the extension has started it.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

    @BeforeEach
    void sendMailToTheTestServer() throws Exception {
        // Stores the run-time port as the SMTP_PORT setting before every test, so mail sent by the
        // handler reaches this server.
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("Mail", "SMTP_PORT", String.valueOf(greenMail.getSmtp().getPort()));
    }

    @Test
    void emailNotificationIsSentAndStoredWithItsRecipients() throws Exception {
        // The request is built directly rather than through add, because the transient
        // approval_link value must be attached before the handler runs.
        APIRequest request = newRequest(mail("Approval needed").put("description", "Approve: $ApprovalLink"));
        request.setTransientValue("approval_link", "https://desk/approve/7");
        // Calls the handler without the API utility, so the user context set in newRequest is the
        // only identity in play.
        handler().handleOperation(request);

        MimeMessage sent = greenMail.getReceivedMessages()[0];
        assertEquals("Approval needed", sent.getSubject());
        assertEquals("Approve: https://desk/approve/7", GreenMailUtil.getBody(sent));
        // The stored description keeps the raw $ApprovalLink placeholder, while the delivered body
        // has it replaced. The stored message_id must equal the one the server received, which
        // ties the record to the actual mail.
        JSONObject stored = stored(request.er.getResultJSON(EntityOperation.ADD).getJSONObject("notification").getString("id"));
        assertEquals("Approve: $ApprovalLink", stored.getString("description"));
        assertEquals(sent.getMessageID(), stored.getString("message_id"));
        // Recipients are stored one row per address and read back as TYPE:address. Here the to
        // entry comes first and the cc entry follows.
        assertEquals(List.of("TO:rita@example.com", "CC:tom.tech@example.com"), recipients(stored.getString("id")));
    }

    @Test
    void mailFailuresStoreNothing() throws Exception {
        // With the server stopped, sending fails. The count taken next is the baseline that both
        // failing adds are measured against.
        greenMail.stop();
        int before = notificationCount();
        APIRequest refused = add(mail("Server down"));
        assertEquals("FAILED", refused.er.getFinalStatus().toString());
        assertEquals("sdp.common.mail.failNote", firstMessage(refused).getMessage());
        assertEquals(APICodes.CodeEnum.MAIL_SENDING_FAILED.getCode(), firstMessage(refused).getErrorCode());

        // A second failure: an address without an @ is expected to be refused with the
        // wrongly-formatted-address key rather than the mail failure key.
        JSONObject malformed = mail("Bad address").put("to", new JSONArray().put(new JSONObject().put("email_id", "rita at example")));
        assertEquals("sdp.error.code.wronglyformattedaddress", firstMessage(add(malformed)).getMessage());
        // Neither failure may leave a Notification row, so a notification is only persisted once
        // sending has succeeded.
        assertEquals(before, notificationCount());
    }

    @Test
    void smsNotificationGoesToTheRecipientsMobiles() throws Exception {
        // SMSGateway keeps one global list of sent messages, so the test works from its size
        // before the add instead of assuming the list is empty.
        int sent = SMSGateway.getSentMessages().size();
        JSONObject sms = new JSONObject().put("subject", "On my way").put("mode", "SMS").put("to", users("rita@example.com"));
        JSONObject stored = stored(id(add(sms)));
        List<String[]> messages = SMSGateway.getSentMessages();
        assertEquals(sent + 1, messages.size());
        // Each entry is a number and text pair. The number comes from the recipient's user record,
        // found by e-mail, because the payload holds no number.
        assertEquals(List.of("+15550002002", "On my way"), List.of(messages.get(sent)));
        // An SMS without a description is stored with an empty string, and SMS mode sends no mail
        // at all.
        assertEquals("", stored.getString("description"));
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    @Test
    void requestersReadOnlyPublicNotifications() throws Exception {
        // Three notifications: one public, one private, and one with is_public left out.
        String open = id(add(mail("Public").put("is_public", true)));
        String closed = id(add(mail("Private").put("is_public", false)));
        String unset = id(add(mail("Unset")));

        // The requester is refused the private notification with error code 4002. The one without
        // is_public can be read, so an unset flag counts as public here. The technician can read
        // the private one.
        assertEquals(4002, firstMessage(get(closed, REQUESTER)).getErrorCode());
        assertEquals("SUCCESS", get(open, REQUESTER).er.getFinalStatus().toString());
        assertEquals("SUCCESS", get(unset, REQUESTER).er.getFinalStatus().toString());
        assertEquals("SUCCESS", get(closed, TECHNICIAN).er.getFinalStatus().toString());

        // The list API called as the requester may return only public rows. The contains check
        // afterwards stops an empty list from passing the loop with nothing to check.
        JSONArray listed = SDPAPIUtil.invokeListAPICall("notification", null, "/notifications", REQUESTER, false, false).er
                .getResultJSON(EntityOperation.GET).getJSONArray("notifications");
        for (Object each : listed) {
            assertTrue(((JSONObject) each).getBoolean("is_public"));
        }
        assertTrue(listed.toString().contains("\"id\":\"" + open + "\""));
    }

    @Test
    void notificationIsEditedAndItsScopeChanged() throws Exception {
        String id = id(add(mail("Old subject").put("is_public", true)));
        // The subject changes through a plain update, but is_public only changes through the
        // separate update_scope convenience operation. The final GET checks that both changes are
        // present together.
        SDPAPIUtil.invokeUpdateAPI("notification", Long.valueOf(id), null, new JSONObject().put("subject", "New subject"), TECHNICIAN, false, false, false, false, null, false, Boolean.FALSE);
        SDPAPIUtil.invokeConvenienceOperation("notification", Long.valueOf(id), new JSONObject().put("is_public", false), EntityOperation.UPDATE, null,
                TECHNICIAN, "update_scope", null, false, false, false, false, null, Boolean.FALSE);
        JSONObject stored = stored(id);
        assertEquals("New subject", stored.getString("subject"));
        assertFalse(stored.getBoolean("is_public"));
    }

    @Test
    void metainfoForNotificationRulesCarriesTheRequestAndUserSubfields() throws Exception {
        // With the business-rule criteria context, metainfo exposes request fields and the user
        // subfields of sender, leaves mobile out, and does not list email_id under to.
        JSONObject rule = metainfo("notification_business_rule.criteria");
        assertTrue(rule.getJSONObject("request").getJSONObject("fields").has("subject"));
        List<Object> senderFields = rule.getJSONObject("sender").getJSONArray("fields").toList();
        assertTrue(senderFields.containsAll(List.of("id", "name", "email_id", "jobtitle", "is_technician")));
        assertFalse(senderFields.contains("mobile"));
        assertFalse(rule.getJSONObject("to").getJSONArray("fields").toList().contains("email_id"));

        // Without a context, request offers only id and sender offers no email_id, so the richer
        // field set depends on the context string.
        JSONObject plain = metainfo(null);
        assertEquals(List.of("id"), plain.getJSONObject("request").getJSONArray("fields").toList());
        assertFalse(plain.getJSONObject("sender").getJSONArray("fields").toList().contains("email_id"));
    }

    @Test
    void workflowPlaceholdersAndLinks() throws Exception {
        // getValueToReplace joins several recipients with ", " and gives "" for an absent cc. It
        // resolves request.subject from the stored request 1, and its last argument true
        // HTML-escapes the value.
        NotificationHandler handler = handler();
        EntityBeanObject bean = Entity.getByName("notification").newBean(new JSONObject().put("subject", "Fixed <b>now</b>")
                .put("to", users("a@x.com", "b@x.com")).put("request", new JSONObject().put("id", "1")));
        assertEquals("a@x.com, b@x.com", handler.getValueToReplace("to", bean, false));
        assertEquals("", handler.getValueToReplace("cc", bean, false));
        assertEquals("Printer on floor 2 jams", handler.getValueToReplace("request.subject", bean, false));
        assertEquals("Fixed &lt;b&gt;now&lt;/b&gt;", handler.getValueToReplace("subject", bean, true));
        // A field of the notification itself links to the notification path built from the id
        // argument. The request field links to the referenced request's own id, so the 5 passed is
        // not used for that link.
        assertEquals("/notifications/5", handler.generateLink(5L, "subject", bean));
        assertEquals("/requests/1", handler.generateLink(5L, "request", bean));
        EntityBeanObject five = Entity.getByName("notification").newBean(new JSONObject().put("id", "5"));
        // getAPIURLPath builds the metainfo path from the id held in the bean, not from an
        // argument.
        assertEquals("/notifications/5/_metainfo", handler.getAPIURLPath(WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE.METAINFO, five));
    }

    @Test
    void placeholdersFollowReferencedRecords() throws Exception {
        // Dotted placeholders follow references: sender.name reads user 1, and
        // request.requester.name goes two hops, from request 1 to its requester.
        EntityBeanObject bean = Entity.getByName("notification").newBean(new JSONObject().put("sender", new JSONObject().put("id", "1"))
                .put("request", new JSONObject().put("id", "1")));
        assertEquals("Tom Tech", handler().getValueToReplace("sender.name", bean, false));
        assertEquals("Rita Requester", handler().getValueToReplace("request.requester.name", bean, false));
    }

    @Test
    void descriptionSizeSettingIsCappedAt7168() throws Exception {
        NotificationHandler handler = handler();
        // With no CONVNOTIFDESCSIZE setting the size is 7168. A setting of 500 is used as it is,
        // while 10000 is clamped back to 7168.
        assertEquals(7168L, handler.getDescriptionSize());
        setDescriptionSize("500");
        assertEquals(500L, handler.getDescriptionSize());
        setDescriptionSize("10000");
        assertEquals(7168L, handler.getDescriptionSize());
        // Removes the setting again so that other tests see the default size.
        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "CONVNOTIFDESCSIZE", QueryConstants.EQUAL));
    }

    /**
     * Deletes any earlier row first, so exactly one CONVNOTIFDESCSIZE row exists under the
     * Conversation category when the handler reads it.
     */
    private static void setDescriptionSize(String value) throws Exception {
        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "CONVNOTIFDESCSIZE", QueryConstants.EQUAL));
        Row row = new Row("GlobalConfig");
        row.set("CATEGORY", "Conversation");
        row.set("PARAMETER", "CONVNOTIFDESCSIZE");
        row.set("PARAMVALUE", value);
        DataObject setting = new DataObject();
        setting.addRow(row);
        ResourcesUtil.getInstance().add(setting);
    }

    /**
     * Runs the _metainfo operation as the technician, with the given context or null, and returns
     * only the metainfo.fields object.
     */
    private static JSONObject metainfo(String context) throws Exception {
        return SDPAPIUtil.invokeConvenienceOperation("notification", null, null, EntityOperation.GET, context, TECHNICIAN, "_metainfo", null,
                false, false, false, false, null, Boolean.FALSE).er.getResultJSON(EntityOperation.GET).getJSONObject("metainfo").getJSONObject("fields");
    }

    /**
     * Base e-mail payload: E-Mail mode, linked to request 1, with one to recipient and one cc
     * recipient. Tests add or override keys on the returned object.
     */
    private static JSONObject mail(String subject) {
        return new JSONObject().put("subject", subject).put("mode", "E-Mail").put("request", new JSONObject().put("id", "1"))
                .put("to", users("rita@example.com")).put("cc", users("tom.tech@example.com"));
    }

    /**
     * Wraps each address as an object with a single email_id key, the shape that to and cc expect.
     * Two addresses give a two-element array.
     */
    private static JSONArray users(String... emailIds) {
        JSONArray users = new JSONArray();
        for (String emailId : emailIds) {
            users.put(new JSONObject().put("email_id", emailId));
        }
        return users;
    }

    /**
     * Looks up the handler registered for the notification entity and casts it, so tests can call
     * its placeholder and link methods directly.
     */
    private static NotificationHandler handler() throws Exception {
        return (NotificationHandler) Entity.getByName("notification").getHandlerInstance();
    }

    /**
     * Sets the technician as the user context, with an empty set, because the handler is then
     * called without the API utility that normally sets the acting user.
     */
    private static APIRequest newRequest(JSONObject input) throws Exception {
        ServiceDeskUtil.getInstance().setUserContext(TECHNICIAN, Set.of());
        Entity entity = Entity.getByName("notification");
        return new APIRequest(entity, EntityOperation.ADD, null, new InputData(entity, input, null));
    }

    /**
     * Adds a notification through the public add API as the technician and returns the request,
     * which holds the result, status and messages.
     */
    private static APIRequest add(JSONObject input) throws Exception {
        return SDPAPIUtil.invokeAddAPI("notification", null, input, TECHNICIAN, false, false, true, false, null, false, Boolean.FALSE);
    }

    /**
     * Fetches one notification by its path as the given user, so visibility rules for that user
     * apply.
     */
    private static APIRequest get(String id, Long userId) throws Exception {
        return SDPAPIUtil.invokeListAPICall("notification", null, "/notifications/" + id, userId, false, false);
    }

    /**
     * Always reads as the technician, who can see private notifications, so the stored state can
     * be checked whatever the scope.
     */
    private static JSONObject stored(String id) throws Exception {
        return get(id, TECHNICIAN).er.getResultJSON(EntityOperation.GET).getJSONObject("notification");
    }

    /**
     * Reads the new record's id, which comes back as a string, from the ADD result.
     */
    private static String id(APIRequest request) {
        return request.er.getResultJSON(EntityOperation.ADD).getJSONObject("notification").getString("id");
    }

    /**
     * Takes the first message of the first message group. It fails with an index error when the
     * request reported no messages.
     */
    private static Message firstMessage(APIRequest request) {
        return (Message) ((EntityMessages) request.er.getMessages().get(0)).getMessages().get(0);
    }

    /**
     * Reads recipient rows straight from the table, bypassing the API, and formats each as
     * RECIPIENTTYPE:EMAILID in the order the rows come back.
     */
    private static List<String> recipients(String notificationId) {
        DataObject rows = DataAccessUtil.getInstance().get("Notification_Recipients",
                new Criteria(Column.getColumn("Notification_Recipients", "NOTIFICATIONID"), notificationId, QueryConstants.EQUAL));
        List<String> recipients = new java.util.ArrayList<>();
        for (Iterator it = rows.getRows("Notification_Recipients"); it.hasNext(); ) {
            Row row = (Row) it.next();
            recipients.add(row.get("RECIPIENTTYPE") + ":" + row.get("EMAILID"));
        }
        return recipients;
    }

    /**
     * A NOT_EQUAL null criterion on the key matches every row, so this counts every stored
     * notification by stepping through the rows.
     */
    private static int notificationCount() {
        int count = 0;
        for (Iterator it = DataAccessUtil.getInstance().get("Notification", new Criteria(Column.getColumn("Notification", "NOTIFICATIONID"), null, QueryConstants.NOT_EQUAL)).getRows("Notification"); it.hasNext(); it.next()) {
            count++;
        }
        return count;
    }
}
