/*
 * Stores two SDeskAttachment rows in one data object and has AssetAttachmentUtil.addModuleRow tie
 * one to a Contract record and the other to a PurchaseRequest record. The whole object is then
 * added in a single call. addModuleJoins next narrows an SDeskAttachment query to each module
 * record, and the rows it finds are printed. Last, every row of PRHistory and PRHistoryDiff is
 * printed. The add must come before these queries, or they find nothing from this run.
 */
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetAttachmentUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.Iterator;

/** Stores two attachments, links one to a contract and one to a purchase request, and reads them back. */
public class AttachmentExample {
    public static void main(String[] args) throws Exception {
        AssetAttachmentUtil util = AssetAttachmentUtil.getInstance();
        Long contractId = 101L;
        Long purchaseRequestId = 202L;

        // This object goes to both attachment rows and to both addModuleRow calls, so the one add
        // below stores them all together.
        DataObject attDO = ResourcesUtil.getInstance().constructDataObject();
        Row contractFile = attachment(attDO, "contract-terms.pdf");
        Row quoteFile = attachment(attDO, "vendor-quote.xlsx");
        util.addModuleRow(attDO, "Contract", contractId, contractFile, null, null, null);
        util.addModuleRow(attDO, "PurchaseRequest", purchaseRequestId, quoteFile, 1L, System.currentTimeMillis(), null);
        ResourcesUtil.getInstance().add(attDO);

        print("Contract " + contractId, util, "Contract", contractId);
        print("Purchase request " + purchaseRequestId, util, "PurchaseRequest", purchaseRequestId);

        // The query has no criteria, so every row of the table is printed, not just the rows this
        // run produced.
        DataObject history = DataAccessUtil.getInstance().get(new SelectQueryImpl(Table.getTable("PRHistory")));
        System.out.println("Purchase request history:");
        printRows(history, "PRHistory");
        // These rows get no heading of their own and follow straight after the PRHistory rows.
        printRows(DataAccessUtil.getInstance().get(new SelectQueryImpl(Table.getTable("PRHistoryDiff"))), "PRHistoryDiff");
    }

    private static Row attachment(DataObject attDO, String name) {
        Row row = new Row("SDeskAttachment");
        row.set("ATTACHMENTNAME", name);
        attDO.addRow(row);
        return row;
    }

    private static void print(String title, AssetAttachmentUtil util, String module, Long recordId) throws Exception {
        SelectQuery query = util.addModuleJoins(new SelectQueryImpl(Table.getTable("SDeskAttachment")), module, recordId);
        System.out.println(title + " attachments:");
        printRows(DataAccessUtil.getInstance().get(query), "SDeskAttachment");
    }

    private static void printRows(DataObject dataObject, String table) {
        for (Iterator it = dataObject.getRows(table); it.hasNext(); ) {
            System.out.println("  " + it.next());
        }
    }
}
