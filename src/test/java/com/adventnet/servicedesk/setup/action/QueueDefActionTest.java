/*
 * Drives the support group admin action end to end through TestWebApp get and post, as users with
 * different rights, then reads the stored rows back through DataAccessUtil. The checks cover the
 * group itself, its technicians, escalations, e-mails, CI, audit history and log entries. All
 * tests share one database, so each group name gets a unique numeric suffix from a shared counter,
 * and settings changed inside a test are restored in a finally block. An all-sites group also
 * produces per-site copies with the same name, so group() resolves a name to the row with the
 * lowest QUEUEID. XML answers are read with a small regex helper, and column values are sorted by
 * their string form so list comparisons do not depend on row order.
 */
package com.adventnet.servicedesk.setup.action;

import static com.adventnet.servicedesk.TestWebApp.get;
import static com.adventnet.servicedesk.TestWebApp.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class QueueDefActionTest {
    /**
     * Logins with three levels of rights: full administrator, site administrator limited to its
     * own site, and plain technician.
     */
    private static final String ADMIN = "administrator";
    private static final String SITE_ADMIN = "sara";
    private static final String TECHNICIAN = "tom";
    private static final String NOT_PERMITTED = "You are not permitted to do this.";
    /**
     * Shared by all tests; incrementAndGet makes every group name distinct, and NAMES.get() right
     * after name() repeats the suffix just handed out.
     */
    private static final AtomicInteger NAMES = new AtomicInteger();

    @Test
    void onlyPermittedAdministratorsGetIn() throws Exception {
        // The technician is refused even the default page, and an add sent through GET is refused
        // even for the administrator.
        assertTrue(get(TECHNICIAN, "").contains(NOT_PERMITTED));
        assertTrue(get(ADMIN, "addButton=Add").contains(NOT_PERMITTED));
        assertTrue(get(SITE_ADMIN, "mode=showForm&siteId=2").contains(NOT_PERMITTED));
        String south = name("South");
        // The administrator creates a group in site 2, which the site administrator must then fail
        // to activate, update, save or copy into.
        quickAdd(ADMIN, south, "2");
        Row southGroup = group(south);
        assertTrue(post(SITE_ADMIN, "mode", "markAsActiveGroup", "queueID", southGroup.get("CIID").toString()).contains(NOT_PERMITTED));
        for (String siteId : new String[] {"2", "-1"}) {
            assertTrue(quickAdd(SITE_ADMIN, name("Foreign"), siteId).contains(NOT_PERMITTED));
        }
        assertTrue(post(SITE_ADMIN, "mode", "update", "itemID", southGroup.get("QUEUEID").toString(), "NAME", south, "SITEID", "1").contains(NOT_PERMITTED));
        assertTrue(post(SITE_ADMIN, "saveButton", "Save", "queueID", southGroup.get("QUEUEID").toString(), "ciId", southGroup.get("CIID").toString(), "ciName", south,
                "queueSITEID", "1").contains(NOT_PERMITTED));
        // The group still sits in site 2, so none of the refused update and save requests wrote
        // anything.
        assertEquals(2L, group(south).get("SITEID"));

        // An empty PERMITTED_SETTINGS refuses the site administrator even its own site 1. The
        // finally block restores "4" so that the following steps and other tests keep the
        // permission.
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SiteAdmin", "PERMITTED_SETTINGS", "");
        try {
            assertTrue(get(SITE_ADMIN, "mode=showForm&siteId=1").contains(NOT_PERMITTED));
        } finally {
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SiteAdmin", "PERMITTED_SETTINGS", "4");
        }
        // With permission back, the site administrator can add, open, update, delete and
        // reactivate a group in its own site.
        String northGroup = name("North");
        quickAdd(SITE_ADMIN, northGroup, "1");
        Object northCi = group(northGroup).get("CIID");
        Object northQueue = group(northGroup).get("QUEUEID");
        assertEquals("200", tag(get(SITE_ADMIN, "mode=edit&id=" + northQueue), "STATUS"));
        assertEquals("200", tag(post(SITE_ADMIN, "mode", "update", "itemID", northQueue.toString(), "NAME", northGroup, "SITEID", "1"), "STATUS"));
        // Delete reports success through a message key in the page rather than a STATUS tag.
        assertTrue(post(SITE_ADMIN, "mode", "delete", "queueID", northCi.toString()).contains("deletesuccessmessage"));
        assertTrue(post(SITE_ADMIN, "mode", "markAsActiveGroup", "queueID", northCi.toString()).contains("<STATUS>200</STATUS>"));
    }

    @Test
    void supportGroupPageShowsTheSiteTechniciansAndForm() throws Exception {
        String page = get(ADMIN, "");
        assertTrue(page.contains("Tab: Admin"));
        assertTrue(page.contains("<span id=\"siteName\">Default Settings</span>"));
        assertTrue(page.contains("data-id=\"8\">Paul Paris"));
        assertTrue(page.contains("name=\"ciName\"") && page.contains("name=\"location\"") && page.contains("name=\"contactNumber\""));
        assertTrue(page.contains("name=\"addButton\""));

        // The site 1 form names its site and lists only that site's technicians, so the technician
        // shown only on the default page must be absent.
        String north = get(SITE_ADMIN, "mode=showForm&siteId=1");
        assertTrue(north.contains("<span id=\"siteName\">North Office</span>"));
        assertTrue(north.contains("data-id=\"7\">Sara Siteadmin"));
        assertFalse(north.contains("Paul Paris"));
    }

    @Test
    void techniciansOfASiteAsJson() throws Exception {
        // Site 2 yields the single technician id 8, while "null" yields every technician; keys are
        // sorted because JSON key order is not fixed.
        assertEquals("{\"8\":\"Paul Paris\"}", new JSONObject(get(ADMIN, "mode=GetTechniciansForSite&id=2")).getJSONArray("TechniciansForSite").get(0).toString());
        JSONObject all = new JSONObject(get(ADMIN, "mode=GetTechniciansForSite&id=null")).getJSONArray("TechniciansForSite").getJSONObject(0);
        assertEquals(List.of("1", "6", "7", "8"), all.keySet().stream().sorted().toList());
    }

    @Test
    void quickAddStoresTheGroupAndCopiesAllSitesGroups() throws Exception {
        String name = name("Printers");
        // SITEID "null" means all sites. TECHS repeats once per technician, the notify lists are
        // comma-separated ids, and the escalation delay is given in hours.
        String answer = quickAdd(ADMIN, name, "null", "TECHS", "1", "TECHS", "7", "notifyReqAdd", "on", "notifyAddReqToTechID", "1,6",
                "notifyUnpickedReq", "on", "notifyUnpickedReqToTechID", "7", "escalateAfterHours", "2", "groupEMail", name + "@example.com",
                "senderName", "Printers", "senderEMail", "printers@example.com", "location", "Floor 2");
        assertTrue(answer.contains("<STATUS>200</STATUS>"), answer);
        Row group = group(name);
        Object queueId = group.get("QUEUEID");
        // The all-sites group is stored with a null SITEID, and the sender address lands in
        // REPLYADDRESS.
        assertNull(group.get("SITEID"));
        assertEquals("printers@example.com", group.get("REPLYADDRESS"));
        assertEquals(List.of(1L, 7L), values("Queue_Technician", "QUEUEID", queueId, "TECHNICIANID"));
        assertEquals(List.of(name + "@example.com"), values("Queue_Email", "QUEUEID", queueId, "EMAIL"));
        // The unpicked-request escalation keeps the 2 hours and points through ESCALATETOID to
        // EscalateToN rows, here only user 7.
        Row unpicked = escalation(queueId, "NOTIFY_UNPICK_REQ_IN_QUEUE");
        assertEquals(2L, unpicked.get("ESCAFTERHOURS"));
        assertEquals(List.of(7L), values("EscalateToN", "ESCALATETOID", unpicked.get("ESCALATETOID"), "USERID"));
        assertEquals(List.of(1L, 6L), values("EscalateToN", "ESCALATETOID", escalation(queueId, "NOTIFY_REQ_ADD_IN_QUEUE").get("ESCALATETOID"), "USERID"));
        assertEquals(name, rows("CI", "CIID", group.get("CIID")).get(0).get("CINAME"));
        assertEquals(List.of("Floor 2"), values("InstanceAttributes", "CIID", group.get("CIID"), "VALUE"));
        // Besides the all-sites row, exactly one site copy is expected, in site 2.
        assertEquals(List.of(2L), values("QueueDefinition", "QUEUENAME", name, "SITEID").stream().filter(site -> site != null).toList());
        assertFalse(rows("ErrorLog", "MESSAGE", "Support Group : " + name + " is added by technician Adam Admin").isEmpty());

        // Repeating a name across all sites is refused with 400, yet the same name is accepted as
        // a group of site 1.
        String again = quickAdd(ADMIN, name, "null");
        assertTrue(again.contains("<STATUS>400</STATUS>") && again.contains("A support group of this name already exists."), again);
        assertTrue(quickAdd(ADMIN, name, "1").contains("<STATUS>200</STATUS>"));
        String withoutSite = name("Scanners");
        // A quick add with no SITEID at all still gets a site 2 copy.
        post(ADMIN, "mode", "add", "NAME", withoutSite);
        assertEquals(List.of(2L), values("QueueDefinition", "QUEUENAME", withoutSite, "SITEID").stream().filter(site -> site != null).toList());
    }

    @Test
    void editAnswersTheGroupAsXml() throws Exception {
        String name = name("Desk & <Chairs>");
        quickAdd(ADMIN, name, "1", "TECHS", "7", "notifyReqAdd", "on", "notifyAddReqToTechID", "1", "notifyUnpickedReq", "on", "notifyUnpickedReqToTechID", "7",
                "escalateAfterDays", "1", "groupEMail", "desk" + NAMES.get() + "@example.com", "senderName", "Desk", "senderEMail", "desk@example.com");
        Object queueId = group(name).get("QUEUEID");
        String xml = get(ADMIN, "mode=edit&id=" + queueId);
        assertEquals("200", tag(xml, "STATUS"));
        assertEquals("Desk" + name.substring(4).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"), tag(xml, "QName"));
        assertEquals("1", tag(xml, "SITEID"));
        assertEquals("on", tag(xml, "notifyReqAdd"));
        assertEquals("1", tag(xml, "escalateAfterDays"));
        assertEquals("7", tag(xml, "notifyUnpickedReqToTechID"));
        // Technician names in the lists come back wrapped in quotes encoded as "&#34;".
        assertEquals("&#34;Sara Siteadmin&#34;", tag(xml, "notifyUnpickedReqTechList"));
        assertEquals("&#34;Tom Tech&#34;", tag(xml, "notifyAddReqTechList"));
        assertEquals("7", tag(xml, "techIDs"));
        assertEquals("desk" + NAMES.get() + "@example.com", tag(xml, "groupEMail"));
        assertEquals("desk@example.com", tag(xml, "replyAddress"));
    }

    @Test
    void quickUpdateStoresChangesAndTurnsNotificationsOff() throws Exception {
        String name = name("Mail");
        quickAdd(ADMIN, name, "null", "TECHS", "1", "notifyReqAdd", "on", "notifyAddReqToTechID", "1", "notifyUnpickedReq", "on", "notifyUnpickedReqToTechID", "7",
                "escalateAfterMinutes", "30");
        Object queueId = group(name).get("QUEUEID");
        String renamed = name("Messaging");
        // The update renames the group, swaps its technicians for 7 and points the add
        // notification to 6. It omits notifyUnpickedReq, which is what must switch that
        // notification off.
        String answer = post(ADMIN, "mode", "update", "itemID", queueId.toString(), "NAME", renamed, "DESCRIPTION", "Mail and chat", "TECHS", "7", "SITEID", "null",
                "notifyReqAdd", "on", "notifyAddReqToTechID", "6");
        assertEquals("200", tag(answer, "STATUS"));
        Row group = group(renamed);
        assertEquals("Mail and chat", group.get("QUEUEDESCRIPTION"));
        assertEquals(List.of(7L), values("Queue_Technician", "QUEUEID", queueId, "TECHNICIANID"));
        assertEquals(List.of(6L), values("EscalateToN", "ESCALATETOID", escalation(queueId, "NOTIFY_REQ_ADD_IN_QUEUE").get("ESCALATETOID"), "USERID"));
        Row unpicked = escalation(queueId, "NOTIFY_UNPICK_REQ_IN_QUEUE");
        // The switched-off escalation row remains but has no recipients and 0 minutes, and the
        // edit answer reports the literal "null".
        assertNull(unpicked.get("ESCALATETOID"));
        assertEquals(0L, unpicked.get("ESCAFTERMINUTES"));
        assertEquals("null", tag(get(ADMIN, "mode=edit&id=" + queueId), "notifyUnpickedReqToTechID"));
        // The new name also reaches the group's site 2 copy.
        assertEquals(renamed, values("QueueDefinition", "SITEID", 2L, "QUEUENAME").stream().filter(renamed::equals).findFirst().orElse(null));

        String other = name("Other");
        quickAdd(ADMIN, other, "null");
        String duplicate = post(ADMIN, "mode", "update", "itemID", queueId.toString(), "NAME", other, "SITEID", "null");
        assertEquals("400", tag(duplicate, "STATUS"));
        assertEquals(renamed, group(renamed).get("QUEUENAME"));
        assertEquals(List.of(7L), values("Queue_Technician", "QUEUEID", queueId, "TECHNICIANID"));
        assertEquals(List.of(6L), values("EscalateToN", "ESCALATETOID", escalation(queueId, "NOTIFY_REQ_ADD_IN_QUEUE").get("ESCALATETOID"), "USERID"));
    }

    @Test
    void deletedGroupIsRestoredWithItsHistory() throws Exception {
        String name = name("Facilities");
        quickAdd(ADMIN, name, "1");
        Row group = group(name);
        Object ciId = group.get("CIID");
        // Delete and markAsActiveGroup are given the CI id in the queueID parameter.
        String deleted = post(ADMIN, "mode", "delete", "queueID", ciId.toString());
        assertEquals("success", tag(deleted, "OPERATION_STATUS"));
        assertEquals(Boolean.TRUE, group(name).get("ISDELETED"));
        String restored = post(ADMIN, "mode", "markAsActiveGroup", "queueID", ciId.toString());
        assertEquals("200", tag(restored, "STATUS"));
        assertEquals("sdp.admin.queue.active.successmessage", tag(restored, "MESSAGE"));
        assertEquals(Boolean.FALSE, group(name).get("ISDELETED"));
        // Deleting and restoring must each leave one support_group audit entry for the isdeleted
        // flag.
        assertEquals(List.of("isdeleted:false>true", "isdeleted:true>false"), audit(group.get("QUEUEID")));
        assertEquals(List.of(2L, 3L), values("CIHistory", "CIID", ciId, "OPERATION"));
        assertFalse(rows("ErrorLog", "MESSAGE", "Support Group : " + name + " is marked as Active by technician Adam Admin").isEmpty());
    }

    @Test
    void formAddMakesTheGroupItsCopiesAndRoleAssociations() throws Exception {
        String name = name("Network");
        // The form add uses its own field names: ciName, queueSITEID, repeated queueTechnicians,
        // and recipients prefixed "technicians_". roleDetails carries group roles for users 1 and
        // 6 as JSON.
        String page = post(ADMIN, "addButton", "Add", "ciName", name, "ciDescription", "Network team", "queueSITEID", "null", "queueTechnicians", "1",
                "queueTechnicians", "8", "notifyReqEdit", "on", "notifyEditReqToTechID", "technicians_1", "groupEMail", name + "@example.com", "location", "Basement",
                "roleDetails", "{\"grouproles\":[{\"user\":{\"id\":\"1\"},\"group_role\":{\"id\":\"1\"}},{\"user\":{\"id\":\"6\"},\"group_role\":{\"id\":\"2\"}}]}");
        assertTrue(page.contains("<p class=\"successMessages\">Support Group added successfully.</p>"), page);
        Row group = group(name);
        assertEquals(List.of(1L, 8L), values("Queue_Technician", "QUEUEID", group.get("QUEUEID"), "TECHNICIANID"));
        assertEquals(List.of(1L), values("EscalateToN", "ESCALATETOID", escalation(group.get("QUEUEID"), "NOTIFY_REQ_EDIT_IN_QUEUE").get("ESCALATETOID"), "USERID"));
        // Of the two posted role pairs, only user 1's association is stored.
        assertEquals(List.of(1L), values("GroupRoleAssociation", "QUEUEID", group.get("QUEUEID"), "USERID"));
        assertEquals("Basement", rows("InstanceAttributes", "CIID", group.get("CIID")).get(0).get("VALUE"));
        // The site 2 copy carries only technician 8 and no group e-mail.
        Row copy = rows("QueueDefinition", "QUEUENAME", name).stream().filter(row -> Long.valueOf(2).equals(row.get("SITEID"))).findFirst().get();
        assertEquals(List.of(8L), values("Queue_Technician", "QUEUEID", copy.get("QUEUEID"), "TECHNICIANID"));
        assertTrue(values("Queue_Email", "QUEUEID", copy.get("QUEUEID"), "EMAIL").isEmpty());

        // Site 3 is refused a group of its own; the answer contains that explanation.
        String refused = post(ADMIN, "addButton", "Add", "ciName", name("Refer"), "queueSITEID", "3");
        assertTrue(refused.contains("it cannot have its own."), refused);
    }

    @Test
    void formSaveUpdatesTheGroupWithAuditHistoryAndChat() throws Exception {
        String name = name("Servers");
        post(ADMIN, "addButton", "Add", "ciName", name, "queueSITEID", "1", "queueTechnicians", "1", "notifyReqAdd", "on", "notifyAddReqToTechID", "technicians_1",
                "notifyUnpickedReq", "on", "notifyUnpickedReqToTechID", "technicians_1");
        Row group = group(name);
        Object queueId = group.get("QUEUEID");
        String renamed = name("Compute");
        // The save renames the group and swaps technicians and add-request recipients to 7. It
        // keeps the unpicked recipients at 1 and sets a 15 minute delay.
        String page = post(ADMIN, "saveButton", "Save", "queueID", queueId.toString(), "ciId", group.get("CIID").toString(), "ciName", renamed,
                "ciDescription", "Servers and VMs", "queueSITEID", "1", "queueTechnicians", "7", "notifyReqAdd", "on", "notifyAddReqToTechID", "technicians_7",
                "notifyUnpickedReq", "on", "notifyUnpickedReqToTechID", "technicians_1", "escalateAfterMinutes", "15", "contactNumber", "555-0100");
        assertTrue(page.contains("<p class=\"successMessages\">Support Group saved successfully.</p>"), page);
        assertEquals("Servers and VMs", group(renamed).get("QUEUEDESCRIPTION"));
        assertEquals(renamed, rows("CI", "CIID", group.get("CIID")).get(0).get("CINAME"));
        assertEquals(List.of(7L), values("Queue_Technician", "QUEUEID", queueId, "TECHNICIANID"));
        // Group chat membership follows the new technician list.
        assertEquals(List.of(7L), values("GroupChatMembers", "QUEUEID", queueId, "USERID"));
        List<String> audit = audit(queueId);
        // Audit entries read field:previous>current. A changed recipient list is logged as removal
        // and addition, and the unchanged unpicked list must log nothing.
        assertTrue(audit.containsAll(List.of("notifyAddReqTechList:[1]>null", "notifyAddReqTechList:null>[7]", "minutes:0>15", "name:" + name + ">" + renamed)), audit.toString());
        assertFalse(audit.stream().anyMatch(entry -> entry.startsWith("notifyUnpickedReqTechList")), audit.toString());

        String other = name("Storage");
        quickAdd(ADMIN, other, "1");
        // Saving under another group's name is refused, and the CI name and technicians stay as
        // they were.
        String refused = post(ADMIN, "saveButton", "Save", "queueID", queueId.toString(), "ciId", group.get("CIID").toString(), "ciName", other, "queueSITEID", "1");
        assertTrue(refused.contains("Support Group already exists."), refused);
        assertEquals(renamed, rows("CI", "CIID", group.get("CIID")).get(0).get("CINAME"));
        assertEquals(List.of(7L), values("Queue_Technician", "QUEUEID", queueId, "TECHNICIANID"));
    }

    @Test
    void editFormIsFilledFromTheGroup() throws Exception {
        String name = name("Phones");
        post(ADMIN, "addButton", "Add", "ciName", name, "queueSITEID", "1", "queueTechnicians", "1", "contactNumber", "555-0199", "senderName", "Phones",
                "senderEMail", "phones@example.com", "roleDetails", "{\"grouproles\":[{\"user\":{\"id\":\"1\"},\"group_role\":{\"id\":\"1\"}}]}");
        Object queueId = group(name).get("QUEUEID");
        // editCI takes the QUEUEID in qID, unlike delete, which takes the CI id.
        String page = get(ADMIN, "mode=editCI&qID=" + queueId);
        assertTrue(page.contains("<span id=\"queueName\">" + name + "</span>"), page);
        assertTrue(page.contains("<option value=\"1\" selected>Tom Tech</option>"));
        assertTrue(page.contains("<option value=\"7\">Sara Siteadmin</option>"));
        assertTrue(page.contains("name=\"contactNumber\" value=\"555-0199\""));
        assertTrue(page.contains("name=\"ciName\" value=\"" + name + "\""));
        assertTrue(page.contains("name=\"senderEMail\" value=\"phones@example.com\""));
        // The stored role JSON is written into the page with its quotes encoded.
        assertTrue(page.contains("&#34;group_role&#34;:{&#34;id&#34;:&#34;1&#34;}"));
    }

    @Test
    void quickAddGivesEachCopyItsOwnCI() throws Exception {
        String name = name("Copied");
        quickAdd(ADMIN, name, "null");
        // The site copy of an all-sites group gets its own CI row, named like the group and placed
        // in site 2.
        Row copy = rows("QueueDefinition", "QUEUENAME", name).stream().filter(row -> row.get("SITEID") != null).findFirst().get();
        Row ci = rows("CI", "CIID", copy.get("CIID")).get(0);
        assertEquals(List.of(name, 2L), List.of(ci.get("CINAME"), ci.get("SITEID")));
        assertEquals("2", tag(get(ADMIN, "mode=edit&id=" + copy.get("QUEUEID")), "SITEID"));
    }

    @Test
    void deletingAnAllSitesGroupDeletesItsCopies() throws Exception {
        String name = name("Shared");
        quickAdd(ADMIN, name, "null");
        quickAdd(ADMIN, name, "1");
        post(ADMIN, "mode", "delete", "queueID", group(name).get("CIID").toString());
        // The name now has three rows: the all-sites group, its site 2 copy and the site 1 group.
        // Deleting the first marks two rows deleted; sorted as strings, "false" comes before
        // "true". Reactivating it clears all three.
        assertEquals(List.of(false, true, true), values("QueueDefinition", "QUEUENAME", name, "ISDELETED"));
        post(ADMIN, "mode", "markAsActiveGroup", "queueID", group(name).get("CIID").toString());
        assertEquals(List.of(false, false, false), values("QueueDefinition", "QUEUENAME", name, "ISDELETED"));
    }

    @Test
    void formShowsTheQuickAddedSettingsAndSavesThemBackWithAllCategories() throws Exception {
        String name = name("Ops");
        String mail = name.replace(" ", "") + "@example.com";
        quickAdd(ADMIN, name, "1", "TECHS", "7", "notifyReqAdd", "on", "notifyAddReqToTechID", "7", "notifyUnpickedReq", "on", "notifyUnpickedReqToTechID", "1",
                "escalateAfterHours", "2", "groupEMail", mail);
        Row group = group(name);
        String page = get(ADMIN, "mode=editCI&qID=" + group.get("QUEUEID"));
        // The form shows quick-added settings: the add notification checked, the edit notification
        // unchecked, and the unpicked recipient in "technicians_" form.
        assertTrue(page.contains("name=\"notifyReqAdd\" checked") && page.contains("name=\"notifyReqEdit\">"), page);
        assertTrue(page.contains("name=\"notifyUnpickedReqToTechID\" value=\"technicians_1\"") && page.contains("name=\"escalateAfterHours\" size=\"2\" value=\"2\""));
        assertTrue(page.contains("name=\"groupEMail\" value=\"" + mail + "\""));

        // Saving back an empty edit recipient list and zero days and minutes must still leave
        // exactly three escalation rows, one per category.
        String saved = post(ADMIN, "saveButton", "Save", "queueID", group.get("QUEUEID").toString(), "ciId", group.get("CIID").toString(), "ciName", name,
                "queueSITEID", "1", "queueTechnicians", "7", "notifyReqAdd", "on", "notifyAddReqToTechID", "technicians_7", "notifyEditReqToTechID", "",
                "notifyUnpickedReq", "on", "notifyUnpickedReqToTechID", "technicians_1", "escalateAfterDays", "0", "escalateAfterHours", "2",
                "escalateAfterMinutes", "0", "groupEMail", mail);
        assertTrue(saved.contains("Support Group saved successfully."), saved);
        assertEquals(3, rows("QueueEscalation", "QUEUEID", group.get("QUEUEID")).size());
        assertEquals(List.of(7L), values("EscalateToN", "ESCALATETOID", escalation(group.get("QUEUEID"), "NOTIFY_REQ_ADD_IN_QUEUE").get("ESCALATETOID"), "USERID"));
        assertEquals(2L, escalation(group.get("QUEUEID"), "NOTIFY_UNPICK_REQ_IN_QUEUE").get("ESCAFTERHOURS"));
        assertEquals(List.of(mail), values("Queue_Email", "QUEUEID", group.get("QUEUEID"), "EMAIL"));
    }

    @Test
    void groupWithoutNameIsRefused() throws Exception {
        String description = name("Nameless");
        // A group without a name is refused with 400 and leaves neither a QueueDefinition nor a CI
        // row behind; the form add refuses it with a message.
        assertEquals("400", tag(post(ADMIN, "mode", "add", "DESCRIPTION", description, "SITEID", "1"), "STATUS"));
        assertTrue(rows("QueueDefinition", "QUEUEDESCRIPTION", description).isEmpty() && rows("CI", "DESCRIPTION", description).isEmpty());
        String page = post(ADMIN, "addButton", "Add", "ciDescription", description, "queueSITEID", "1");
        assertTrue(page.contains("A required value of the Support Group is missing."), page);
    }

    @Test
    void refusedFormAddLeavesNoCI() throws Exception {
        String name = name("Twice");
        post(ADMIN, "addButton", "Add", "ciName", name, "queueSITEID", "1");
        // The refused second add must not leave an extra CI, so exactly one CI carries the name.
        assertTrue(post(ADMIN, "addButton", "Add", "ciName", name, "queueSITEID", "1").contains("Support Group already exists."));
        assertEquals(1, rows("CI", "CINAME", name).size());
    }

    /**
     * Builds a quick add as alternating field names and values, with the description set to the
     * name plus " group"; extra pairs are appended unchanged.
     */
    private static String quickAdd(String user, String name, String siteId, String... more) throws Exception {
        List<String> fields = new ArrayList<>(List.of("mode", "add", "NAME", name, "DESCRIPTION", name + " group", "SITEID", siteId));
        fields.addAll(List.of(more));
        return post(user, fields.toArray(new String[0]));
    }

    private static String name(String prefix) {
        return prefix + " " + NAMES.incrementAndGet();
    }

    /** The group of that name made first (its copies come later). */
    private static Row group(String name) {
        // Fails with NoSuchElementException when no row has the name.
        return rows("QueueDefinition", "QUEUENAME", name).stream().min((a, b) -> Long.compare((Long) a.get("QUEUEID"), (Long) b.get("QUEUEID"))).get();
    }

    /**
     * Returns the group's escalation row for one category and fails when that category has no row.
     */
    private static Row escalation(Object queueId, String category) {
        return rows("QueueEscalation", "QUEUEID", queueId).stream().filter(row -> category.equals(row.get("CATEGORY"))).findFirst().get();
    }

    /**
     * Keeps only support_group rows of the given entity id and formats each as
     * FIELDNAME:PREVIOUSVALUE>CURRENTVALUE; a null side prints as "null".
     */
    private static List<String> audit(Object queueId) {
        List<String> entries = new ArrayList<>();
        for (Row row : rows("AdminAuditHistory", "ENTITYID", queueId)) {
            if ("support_group".equals(row.get("ENTITY"))) {
                entries.add(row.get("FIELDNAME") + ":" + row.get("PREVIOUSVALUE") + ">" + row.get("CURRENTVALUE"));
            }
        }
        return entries;
    }

    /**
     * Returns the text of the first element with that tag, matched non-greedily, or null when the
     * tag is missing.
     */
    private static String tag(String xml, String tag) {
        Matcher matcher = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">").matcher(xml);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Sorts by string form so nulls, Longs and Booleans compare alike and results do not depend on
     * row order.
     */
    private static List<Object> values(String table, String column, Object value, String wanted) {
        List<Object> values = new ArrayList<>();
        for (Row row : rows(table, column, value)) {
            values.add(row.get(wanted));
        }
        values.sort((a, b) -> String.valueOf(a).compareTo(String.valueOf(b)));
        return values;
    }

    /**
     * Loads every row of the table whose column equals the value and copies them from the
     * DataObject into a list; no match gives an empty list.
     */
    private static List<Row> rows(String table, String column, Object value) {
        DataObject found = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL));
        List<Row> rows = new ArrayList<>();
        for (Iterator it = found.getRows(table); it.hasNext(); ) {
            rows.add((Row) it.next());
        }
        return rows;
    }
}
