/*
 * Checks AssetAttachmentUtil against the database. Tests build SDeskAttachment rows in a
 * DataObject and let addModuleRow add the module's link or history rows beside them. They store it
 * all with one ResourcesUtil add and read it back through DataAccessUtil. The query tests store
 * the links of two records and check that addModuleJoins narrows an SDeskAttachment query to one
 * of them. Fresh ids from RECORD_IDS keep the rows of different tests apart in the shared
 * database.
 */
package com.adventnet.servicedesk.asset.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class AssetAttachmentUtilTest {
    /**
     * Only ever incremented, so each call gives an id not used before in this run; for
     * non-notification modules no record with that id is created.
     */
    private static final AtomicLong RECORD_IDS = new AtomicLong(1000);

    /**
     * Each CSV row names a module, the link table it fills and that table's record column. Names
     * are case-sensitive, as the lower-case contract in the unknown-module test shows.
     */
    @ParameterizedTest
    @CsvSource({"Contract,ContractAttachment,CONTRACTID", "software,SoftwareAttachment,SOFTWAREID",
            "PurchaseRequest,PRAttachment,REQUESTID", "Notifications,Notify_Attachments,NOTIFICATIONID",
            "Resource,ResourceAttachment,RESOURCEID",
            "CMDB,DocumentAttachments,CIID", "User,UserAttachments,USERID", "PurchaseOrder,PurchaseOrderAttachment,POID"})
    void linksAnAttachmentToTheModulesRecord(String module, String linkTable, String recordColumn) throws Exception {
        Long recordId = RECORD_IDS.incrementAndGet();
        DataObject attDO = new DataObject();
        Row attachment = attachment(attDO, "terms.pdf");
        // 7L and 1000L are the owner and time that the PurchaseRequest test finds in PRHistory.
        AssetAttachmentUtil.getInstance().addModuleRow(attDO, module, recordId, attachment, 7L, 1000L, null);
        ResourcesUtil.getInstance().add(attDO);

        DataObject stored = DataAccessUtil.getInstance().get(linkTable, new Criteria(Column.getColumn(linkTable, recordColumn), recordId, QueryConstants.EQUAL));
        // Expects exactly one link row for the record, holding the ATTACHMENTID the attachment row
        // already had before it was stored.
        assertEquals(List.of(attachment.get("ATTACHMENTID")), values(stored, linkTable, "ATTACHMENTID"));
    }

    @Test
    void purchaseRequestHistoryIsTiedToItsDiffByHistoryId() throws Exception {
        Long requestId = RECORD_IDS.incrementAndGet();
        DataObject attDO = new DataObject();
        AssetAttachmentUtil util = AssetAttachmentUtil.getInstance();
        // Both attachments go to one request, with owners 7 and 8 and times 1000 and 2000, so each
        // call must add its own history row.
        util.addModuleRow(attDO, "PurchaseRequest", requestId, attachment(attDO, "quote.xlsx"), 7L, 1000L, null, false);
        util.addModuleRow(attDO, "PurchaseRequest", requestId, attachment(attDO, "invoice.pdf"), 8L, 2000L, null, false);
        ResourcesUtil.getInstance().add(attDO);

        // The list comparisons below expect history rows in the order the attachments were added.
        DataObject history = DataAccessUtil.getInstance().get("PRHistory", new Criteria(Column.getColumn("PRHistory", "REQUESTID"), requestId, QueryConstants.EQUAL));
        assertEquals(List.of(7L, 8L), values(history, "PRHistory", "OPERATIONOWNERID"));
        assertEquals(List.of(1000L, 2000L), values(history, "PRHistory", "OPERATIONTIME"));
        assertEquals("PR Attachment Added", history.getFirstValue("PRHistory", "COMMENTS"));
        List<String> names = new ArrayList<>();
        // Each history row must own exactly one diff: a creation (operation C) of ATTACHMENTNAME
        // whose current value is the file name. Read in history order, the names are quote.xlsx
        // then invoice.pdf.
        for (Object historyId : values(history, "PRHistory", "HISTORYID")) {
            DataObject diff = DataAccessUtil.getInstance().get("PRHistoryDiff", new Criteria(Column.getColumn("PRHistoryDiff", "HISTORYID"), historyId, QueryConstants.EQUAL));
            assertEquals(List.of("ATTACHMENTNAME"), values(diff, "PRHistoryDiff", "COLUMNNAME"));
            assertEquals("C", diff.getFirstValue("PRHistoryDiff", "OPERATION"));
            names.add((String) diff.getFirstValue("PRHistoryDiff", "CURRENT_VALUE"));
        }
        assertEquals(List.of("quote.xlsx", "invoice.pdf"), names);
    }

    @Test
    void describedNotificationsAndUnknownModulesAddNoRow() throws Exception {
        DataObject attDO = new DataObject();
        Row attachment = attachment(attDO, "body.html");
        AssetAttachmentUtil util = AssetAttachmentUtil.getInstance();
        util.addModuleRow(attDO, "Notifications", 1L, attachment, 7L, 1000L, null, true);
        util.addModuleRow(attDO, "PONotifications", 1L, attachment, 7L, 1000L, null, true);
        util.addModuleRow(attDO, "contract", 1L, attachment, 7L, 1000L, null);
        assertTrue(rows(attDO, "Notify_Attachments").isEmpty());
        assertTrue(rows(attDO, "ContractAttachment").isEmpty());
    }

    /**
     * Two records of the module get one attachment each, and the query built for the first must
     * find only its own attachment.
     */
    @ParameterizedTest
    @CsvSource({"Contract", "software", "PurchaseRequest", "Notifications", "Resource", "CMDB", "User", "PurchaseOrder"})
    void findsOnlyTheAttachmentsOfTheRecord(String module) throws Exception {
        Long[] records = new Long[2];
        Object[] attachmentIds = new Object[2];
        for (int i = 0; i < 2; i++) {
            DataObject attDO = new DataObject();
            // Of the listed modules only Notifications ends this way. It links to a real
            // Notification row in the same DataObject and takes the NOTIFICATIONID that row
            // already holds; other modules take a counter id.
            if (module.endsWith("Notifications")) {
                Row notification = new Row("Notification");
                attDO.addRow(notification);
                records[i] = (Long) notification.get("NOTIFICATIONID");
            } else {
                records[i] = RECORD_IDS.incrementAndGet();
            }
            Row attachment = attachment(attDO, "file" + i);
            attachmentIds[i] = attachment.get("ATTACHMENTID");
            AssetAttachmentUtil.getInstance().addModuleRow(attDO, module, records[i], attachment, 7L, 1000L, null);
            ResourcesUtil.getInstance().add(attDO);
        }

        // The returned query is the one run, since addModuleJoins may hand back a different object
        // than it was given.
        SelectQuery query = AssetAttachmentUtil.getInstance().addModuleJoins(new SelectQueryImpl(Table.getTable("SDeskAttachment")), module, records[0]);
        query.addSelectColumn(Column.getColumn("SDeskAttachment", "*"));
        assertEquals(List.of(attachmentIds[0]), values(DataAccessUtil.getInstance().get(query), "SDeskAttachment", "ATTACHMENTID"));
    }

    @Test
    void systemLogBuildsANewQueryFromTheErrorLog() throws Exception {
        Long[] errorLogs = new Long[2];
        Object[] attachmentIds = new Object[2];
        // ErrorLogAttachments links are written by hand here, and the SystemLog query is expected
        // to join through them to ErrorLog.
        for (int i = 0; i < 2; i++) {
            DataObject attDO = new DataObject();
            Row errorLog = new Row("ErrorLog");
            attDO.addRow(errorLog);
            errorLogs[i] = (Long) errorLog.get("ERRORLOGID");
            Row attachment = attachment(attDO, "trace" + i + ".log");
            attachmentIds[i] = attachment.get("ATTACHMENTID");
            Row link = new Row("ErrorLogAttachments");
            link.set("ERRORLOGID", errorLogs[i]);
            link.set("ATTACHMENTID", attachmentIds[i]);
            attDO.addRow(link);
            ResourcesUtil.getInstance().add(attDO);
        }

        SelectQuery passed = new SelectQueryImpl(Table.getTable("SDeskAttachment"));
        SelectQuery query = AssetAttachmentUtil.getInstance().addModuleJoins(passed, "SystemLog", errorLogs[1]);
        // For SystemLog a different query object is returned, so callers must run the result
        // rather than the query they passed.
        assertNotSame(passed, query);
        DataObject found = DataAccessUtil.getInstance().get(query);
        assertEquals(List.of(attachmentIds[1]), values(found, "SDeskAttachment", "ATTACHMENTID"));
        // ErrorLog rows appear in the result, so the new query selects ErrorLog columns as well as
        // the attachment.
        assertEquals(List.of(errorLogs[1]), values(found, "ErrorLog", "ERRORLOGID"));
    }

    @Test
    void unknownModuleLeavesTheQueryUnfiltered() throws Exception {
        DataObject attDO = new DataObject();
        Object first = attachment(attDO, "a.txt").get("ATTACHMENTID");
        Object second = attachment(attDO, "b.txt").get("ATTACHMENTID");
        ResourcesUtil.getInstance().add(attDO);

        SelectQuery passed = new SelectQueryImpl(Table.getTable("SDeskAttachment"));
        // An unknown module such as Asset gets the very same query back, with no join or criteria
        // added.
        assertSame(passed, AssetAttachmentUtil.getInstance().addModuleJoins(passed, "Asset", 1L));
        List<Object> ids = values(DataAccessUtil.getInstance().get(passed), "SDeskAttachment", "ATTACHMENTID");
        // Checks with contains rather than equality, since attachments stored by other tests are
        // found as well.
        assertTrue(ids.contains(first) && ids.contains(second));
    }

    /**
     * Returns the row so callers can read its ATTACHMENTID before the DataObject is stored.
     */
    private static Row attachment(DataObject attDO, String name) {
        Row row = new Row("SDeskAttachment");
        row.set("ATTACHMENTNAME", name);
        attDO.addRow(row);
        return row;
    }

    /**
     * A table with no rows in the DataObject gives an empty list.
     */
    private static List<Row> rows(DataObject dataObject, String table) {
        List<Row> rows = new ArrayList<>();
        for (Iterator it = dataObject.getRows(table); it.hasNext(); ) {
            rows.add((Row) it.next());
        }
        return rows;
    }

    private static List<Object> values(DataObject dataObject, String table, String column) {
        List<Object> values = new ArrayList<>();
        for (Row row : rows(dataObject, table)) {
            values.add(row.get(column));
        }
        return values;
    }
}
