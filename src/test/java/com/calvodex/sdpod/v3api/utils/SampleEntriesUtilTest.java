/*
 * Tests loading and removing the sample data set. addSampleData creates priorities, categories,
 * requests, a change and the links between them. It records the ids it created in SAMPLE_ENTRIES
 * rows per entity, sets the SAMPLE_DATA flag and logs the result. deleteSampleEntriesData uses
 * those rows to remove the records again, and it runs as the admin after every test so each test
 * starts from the base data. Other tests cover realtime notices over a WebSocket, reuse of an
 * existing same-named record, a disabled module, sample files read from a temporary portal folder,
 * and deletes run as a technician.
 */
package com.calvodex.sdpod.v3api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import com.adventnet.servicedesk.TestWebApp;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SampleEntriesUtilTest {
    /**
     * User 6 adds and deletes the sample data. User 1 is used to show that its deletes leave the
     * requests in place.
     */
    private static final Long ADMIN = 6L;
    private static final Long TECHNICIAN = 1L;

    @AfterEach
    void removeSampleData() throws Exception {
        // Also runs after tests that deleted already, so a delete with nothing recorded has to be
        // tolerated.
        SampleEntriesUtil.getInstance().deleteSampleEntriesData(ADMIN);
    }

    @Test
    void sampleDataIsAdded() throws Exception {
        // Taken before the run, so due times can be checked as offsets from it.
        long before = System.currentTimeMillis();
        assertEquals("SUCCESS", SampleEntriesUtil.getInstance().addSampleData(ADMIN).getString("status"));

        Long urgent = (Long) one("Priority", "NAME", "Urgent").get("PRIORITYID");
        Long printers = (Long) one("Category", "NAME", "Printers").get("CATEGORYID");
        Row toner = one("WorkOrder", "TITLE", "Toner is empty on the second-floor printer");
        Row jam = one("WorkOrder", "TITLE", "Second-floor printer jams on every job");
        // The toner request uses the Urgent priority and Printers category the run created, with
        // the admin as requester. The jam request reuses the existing priority 3.
        assertEquals(List.of(urgent, printers, ADMIN), List.of(toner.get("PRIORITYID"), toner.get("CATEGORYID"), toner.get("REQUESTERID")));
        assertEquals(3L, jam.get("PRIORITYID"));
        long hour = 3600_000L;
        // One hour is 3,600,000 ms, so due-by is expected at before + 36,000,000 and first
        // response at before + 28,800,000, each within one minute.
        assertTrue(Math.abs(toner.getLong("DUEBYTIME") - before - 10 * hour) < 60_000, "due by in 10 hours");
        assertTrue(Math.abs(toner.getLong("FR_DUETIME") - before - 8 * hour) < 60_000, "first response due in 8 hours");
        // The toner request is recorded as a child of the jam request, with exactly one dependency
        // row.
        assertEquals(1, rows("RequestDependency", "CHILDID", toner.get("WORKORDERID")).size());
        assertEquals(jam.get("WORKORDERID"), rows("RequestDependency", "CHILDID", toner.get("WORKORDERID")).get(0).get("PARENTID"));

        Long change = (Long) one("ChangeDetails", "TITLE", "Replace the second-floor printer").get("CHANGEID");
        Row worklog = one("ChangeWorkLog", "CHANGEID", change);
        Row rollOut = rows("ChangeDescriptiveFields", "CHANGEID", change).stream().filter(row -> "roll_out_plan".equals(row.get("FIELDNAME"))).findFirst().get();
        // The roll-out plan text embeds the worklog's generated id, so the worklog must exist
        // before this field is written.
        assertEquals("Install the new printer on Friday evening; see worklog " + worklog.get("WORKLOGID") + ".", rollOut.get("DESCRIPTION"));
        assertEquals(jam.get("WORKORDERID"), one("ChangeToRequest", "CHANGEID", change).get("WORKORDERID"));

        // The priority entry is of type Admin. Its list holds only the Urgent id the run created,
        // and its mapper maps the key priority_urgent to that id.
        Row adminPriorities = one("SAMPLE_ENTRIES", "ENTITY", "priority");
        assertEquals("Admin", adminPriorities.get("ENTITY_TYPE"));
        assertEquals(List.of(urgent), new JSONArray(adminPriorities.getString("ENTITY_LIST")).toList().stream().map(id -> ((Number) id).longValue()).toList());
        assertEquals(urgent, new JSONObject(adminPriorities.getString("ENTITY_MAPPER")).getLong("priority_urgent"));
        assertEquals("Module", one("SAMPLE_ENTRIES", "ENTITY", "incident_request").get("ENTITY_TYPE"));
        // The change entry stores its id list as JSON array text.
        assertEquals("[" + change + "]", one("SAMPLE_ENTRIES", "ENTITY", "change").get("ENTITY_LIST"));
        assertEquals("true", GlobalConfigUtil.getInstance().getGlobalConfigValue("SAMPLE_ENTRIES", "SAMPLE_DATA"));
        assertFalse(rows("ErrorLog", "MESSAGE", "Sample Data added successfully").isEmpty());
    }

    @Test
    void sampleDataIsDeleted() throws Exception {
        SampleEntriesUtil.getInstance().addSampleData(ADMIN);
        // An audit row pointing at the sample priority. The delete is expected to remove it along
        // with the priority.
        Row audit = new Row("AdminAuditHistory");
        audit.set("ENTITY", "priority");
        audit.set("ENTITYID", one("Priority", "NAME", "Urgent").get("PRIORITYID"));
        DataObject history = new DataObject();
        history.addRow(audit);
        ResourcesUtil.getInstance().add(history);
        int logs = rows("ErrorLog", "MESSAGE", "Sample Data deleted successfully").size();

        SampleEntriesUtil.getInstance().deleteSampleEntriesData(ADMIN);
        assertTrue(rows("Priority", "NAME", "Urgent").isEmpty());
        // High is base data rather than sample data, so it has to survive the delete.
        assertFalse(rows("Priority", "NAME", "High").isEmpty());
        assertTrue(rows("Category", "NAME", "Printers").isEmpty());
        assertTrue(rows("WorkOrder", "TITLE", "Toner is empty on the second-floor printer").isEmpty());
        assertTrue(rows("WorkOrder", "TITLE", "Second-floor printer jams on every job").isEmpty());
        // These tables are expected to be fully empty, which assumes the base data holds no rows
        // in them.
        for (String table : new String[] {"ChangeDetails", "ChangeDescriptiveFields", "ChangeWorkLog", "ChangeToRequest", "RequestDependency", "SAMPLE_ENTRIES"}) {
            assertTrue(all(table).isEmpty(), table);
        }
        assertTrue(rows("AdminAuditHistory", "ENTITYID", audit.get("ENTITYID")).isEmpty());
        assertEquals("false", GlobalConfigUtil.getInstance().getGlobalConfigValue("SAMPLE_ENTRIES", "SAMPLE_DATA"));
        // Exactly one new success log row, counted against the number taken before the delete.
        assertEquals(logs + 1, rows("ErrorLog", "MESSAGE", "Sample Data deleted successfully").size());
    }

    @Test
    void administratorsWithAnOpenRealtimeConnectionGetTheNotices() throws Exception {
        // Each queue collects the text frames that reach one user's socket.
        BlockingQueue<String> adminNotices = new LinkedBlockingQueue<>();
        BlockingQueue<String> technicianNotices = new LinkedBlockingQueue<>();
        WebSocket admin = connect("administrator", adminNotices);
        WebSocket technician = connect("tom", technicianNotices);
        try {
            SampleEntriesUtil.getInstance().addSampleData(ADMIN);
            // Each frame is JSON whose content field is a string holding a second JSON object.
            // poll waits up to 10 seconds for it.
            JSONObject added = new JSONObject(new JSONObject(adminNotices.poll(10, TimeUnit.SECONDS)).getString("content"));
            assertEquals("ADD", added.getString("Operation"));
            assertEquals("SUCCESS", added.getString("RESULT"));
            SampleEntriesUtil.getInstance().deleteSampleEntriesData(ADMIN);
            JSONObject deleted = new JSONObject(new JSONObject(adminNotices.poll(10, TimeUnit.SECONDS)).getString("content"));
            assertEquals("DELETE", deleted.getString("Operation"));
            assertEquals("Standard", deleted.getString("License"));
            // Only the administrator's socket gets notices, so the technician's queue stays empty.
            assertTrue(technicianNotices.isEmpty());
        } finally {
            // Closes both sockets even when an assertion fails.
            admin.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
            technician.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
        }
    }

    private static WebSocket connect(String user, BlockingQueue<String> notices) throws Exception {
        // Authenticates with the header TestWebApp builds for the login. The listener queues each
        // text frame, then calls request(1), because the Java WebSocket API delivers no further
        // frames until more are requested.
        WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder().header("Authorization", TestWebApp.authorization(user))
                .buildAsync(URI.create("ws://" + TestWebApp.base() + "/realtime"), new WebSocket.Listener() {
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        notices.add(data.toString());
                        webSocket.request(1);
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
        // Waits up to 100 × 50 ms, five seconds, for the servlet to list the user as connected,
        // because the handshake finishing does not mean the server has registered the user. It
        // returns the socket even after the time runs out.
        for (int i = 0; i < 100 && !NotificationServlet.getConnectedUsers().contains(ServiceDeskUtil.getInstance().getUserIdForLogin(user)); i++) {
            Thread.sleep(50);
        }
        return socket;
    }

    @Test
    void duplicateNameReusesAndReactivatesTheExistingRecord() throws Exception {
        // Priority 3 is marked deleted first. The run finds it by name, restores it and keeps id
        // 3, and because it did not create the record it leaves that id out of its list, so the
        // delete will not remove it.
        SDPAPIUtil.invokeUpdateAPI("priority", 3L, null, new JSONObject().put("deleted", true), ADMIN, false, false, false, false, null, false, Boolean.FALSE);
        SampleEntriesUtil.getInstance().addSampleData(ADMIN);
        Row high = one("Priority", "NAME", "High");
        assertEquals(3L, high.get("PRIORITYID"));
        assertEquals(Boolean.FALSE, high.get("DELETED"));
        assertEquals(3L, one("WorkOrder", "TITLE", "Second-floor printer jams on every job").get("PRIORITYID"));
        assertFalse(one("SAMPLE_ENTRIES", "ENTITY", "priority").getString("ENTITY_LIST").contains("3"));
    }

    @Test
    void disabledModuleFileAndEntriesNamingItAreSkipped() throws Exception {
        // With the change module off the run still succeeds. It skips the change records, their
        // entry and the change-to-request link, but still creates the request dependency.
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("Modules", "ChangeModule", "false");
        try {
            assertEquals("SUCCESS", SampleEntriesUtil.getInstance().addSampleData(ADMIN).getString("status"));
            assertTrue(all("ChangeDetails").isEmpty());
            assertTrue(rows("SAMPLE_ENTRIES", "ENTITY", "change").isEmpty());
            assertTrue(all("ChangeToRequest").isEmpty());
            assertEquals(1, all("RequestDependency").size());
        } finally {
            // Turns the module back on even when an assertion fails.
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("Modules", "ChangeModule", "true");
        }
    }

    @Test
    void failingRecordFailsTheRunAndIsLogged(@TempDir Path root) throws Exception {
        // The temporary portal lists one entity file, whose single record points at a priority id
        // the test data lacks.
        Path portal = portal(root);
        Files.writeString(portal.resolve("sample-entries.json"), "{\"entities\": [\"incident_request\"]}");
        Files.writeString(portal.resolve("incident_request.json"),
                "{\"request_lost\": {\"entity\": \"request\", \"input_data\": {\"subject\": \"Lost priority\", \"priority\": {\"id\": \"999\"}}}}");
        assertEquals("FAILED", addFrom(root).getString("status"));
        // The run reports FAILED and logs a message that starts with Failed Records and names the
        // failing record key.
        assertTrue(all("ErrorLog").stream().anyMatch(row -> String.valueOf(row.get("MESSAGE")).startsWith("Failed Records") && row.getString("MESSAGE").contains("request_lost")));
    }

    @Test
    void missingSampleFileEndsTheRunWithTheRunningFlagLowered(@TempDir Path root) throws Exception {
        Files.writeString(portal(root).resolve("sample-entries.json"), "{\"entities\": [\"missing\"]}");
        // A listed file that does not exist aborts the run with the I/O exception itself, yet the
        // running flag is lowered afterwards.
        assertThrows(NoSuchFileException.class, () -> addFrom(root));
        assertFalse(SampleEntriesUtil.getInstance().getSampleSchedulerStatus());
    }

    /** The folder of the portal "broken" under root, with the shipped texts beside it. */
    private static Path portal(Path root) throws Exception {
        // Copies the shipped en_US texts from ../conf, so the test has to run from a directory
        // whose parent contains conf. The portal folder is created beside resources and returned.
        Files.createDirectories(root.resolve("conf/sample-entries/resources"));
        Files.copy(Path.of("../conf/sample-entries/resources/sample_entries_en_US.properties"), root.resolve("conf/sample-entries/resources/sample_entries_en_US.properties"));
        return Files.createDirectories(root.resolve("conf/sample-entries/broken"));
    }

    /** Adds the sample data of the portal "broken" under root. */
    private static JSONObject addFrom(Path root) throws Exception {
        // The working directory moves to root/work, which sits beside root/conf in the same layout
        // as the ../conf path the texts were copied from. portal.shortname selects the broken
        // folder.
        String workingDirectory = System.getProperty("user.dir");
        System.setProperty("user.dir", Files.createDirectories(root.resolve("work")).toString());
        System.setProperty("portal.shortname", "broken");
        try {
            return SampleEntriesUtil.getInstance().addSampleData(ADMIN);
        } finally {
            // Restores both properties, so later tests read the normal sample files.
            System.setProperty("user.dir", workingDirectory);
            System.clearProperty("portal.shortname");
        }
    }

    @Test
    void requestAlreadyInTrashIsDeletedFromTrash() throws Exception {
        SampleEntriesUtil.getInstance().addSampleData(ADMIN);
        Long toner = (Long) one("WorkOrder", "TITLE", "Toner is empty on the second-floor printer").get("WORKORDERID");
        // Moves the toner request to trash. A second attempt is refused with error code 4016, and
        // the later sample delete still removes the trashed request and its entry.
        SDPAPIUtil.invokeConvenienceOperation("request", toner, null, EntityOperation.DELETE, null, ADMIN, "move_to_trash", null, true, true, false, false, null, Boolean.FALSE);
        EntityMessages again = (EntityMessages) SDPAPIUtil.invokeConvenienceOperation("request", toner, null, EntityOperation.DELETE, null, ADMIN,
                "move_to_trash", null, true, true, false, false, null, Boolean.FALSE).er.getMessages().get(0);
        assertEquals(4016, ((Message) again.getMessages().get(0)).getErrorCode());

        SampleEntriesUtil.getInstance().deleteSampleEntriesData(ADMIN);
        assertTrue(rows("WorkOrder", "WORKORDERID", toner).isEmpty());
        assertTrue(rows("SAMPLE_ENTRIES", "ENTITY", "incident_request").isEmpty());
    }

    @Test
    void idsStayListedWhenTheirDeleteFails() throws Exception {
        SampleEntriesUtil.getInstance().addSampleData(ADMIN);
        List<Object> requests = List.of(one("WorkOrder", "TITLE", "Toner is empty on the second-floor printer").get("WORKORDERID"),
                one("WorkOrder", "TITLE", "Second-floor printer jams on every job").get("WORKORDERID"));

        // Run as the technician, the delete only trashes the two requests, so their ids stay in
        // the single remaining incident_request entry. The change and the Urgent priority are
        // removed.
        SampleEntriesUtil.getInstance().deleteSampleEntriesData(TECHNICIAN);
        List<Row> left = all("SAMPLE_ENTRIES");
        assertEquals(1, left.size());
        assertEquals(requests.size(), new JSONArray(left.get(0).getString("ENTITY_LIST")).length());
        for (Object request : requests) {
            assertEquals(Boolean.TRUE, one("WorkOrder", "WORKORDERID", request).get("ISTRASHED"));
        }
        assertTrue(all("ChangeDetails").isEmpty());
        assertTrue(rows("Priority", "NAME", "Urgent").isEmpty());
        assertEquals("incident_request", left.get(0).get("ENTITY"));

        // A second delete as the admin removes the leftover requests and their entry.
        SampleEntriesUtil.getInstance().deleteSampleEntriesData(ADMIN);
        assertTrue(all("SAMPLE_ENTRIES").isEmpty() && rows("WorkOrder", "WORKORDERID", requests.get(0)).isEmpty());
    }

    /**
     * Asserts that exactly one row matches, with the lookup named in the failure message, and
     * returns it.
     */
    private static Row one(String table, String column, Object value) {
        List<Row> rows = rows(table, column, value);
        assertEquals(1, rows.size(), table + "." + column + " = " + value);
        return rows.get(0);
    }

    private static List<Row> rows(String table, String column, Object value) {
        return list(DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL)), table);
    }

    private static List<Row> all(String table) {
        // Selects every row of the table, without any criteria.
        return list(DataAccessUtil.getInstance().get(new SelectQueryImpl(Table.getTable(table))), table);
    }

    /**
     * Collects the DataObject's rows for one table into a list in iteration order.
     */
    private static List<Row> list(DataObject dataObject, String table) {
        List<Row> rows = new ArrayList<>();
        for (Iterator it = dataObject.getRows(table); it.hasNext(); ) {
            rows.add((Row) it.next());
        }
        return rows;
    }
}
