import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.SampleEntriesUtil;

import java.util.Iterator;

/**
 * The administrator (user 6) adds the shipped sample data (conf/sample-entries/itdesk, read from the parent
 * of the working directory), then deletes it; each time the tables it touches are printed. Run it from the
 * examples folder.
 */
public class SampleDataExample {
    private static final String[] TABLES = {"Priority", "Category", "WorkOrder", "RequestDependency", "ChangeDetails", "ChangeDescriptiveFields",
            "ChangeWorkLog", "ChangeToRequest", "SAMPLE_ENTRIES", "GlobalConfig", "ErrorLog"};

    public static void main(String[] args) throws Exception {
        System.out.println("Add: " + SampleEntriesUtil.getInstance().addSampleData(6L));
        print();
        SampleEntriesUtil.getInstance().deleteSampleEntriesData(6L);
        System.out.println("\nAfter delete:");
        print();
    }

    private static void print() {
        for (String table : TABLES) {
            System.out.println(table + ":");
            DataObject rows = DataAccessUtil.getInstance().get(new SelectQueryImpl(Table.getTable(table)));
            for (Iterator it = rows.getRows(table); it.hasNext(); ) {
                System.out.println("  " + it.next());
            }
        }
    }
}
