/*
 * Drives ContractColumnTransformer as a list view would, for one contract held in a map. A request
 * proxy answers getLocale with English and every other call with null, and it backs the
 * ViewContext. For each of six columns, a header context and a cell context are rendered and their
 * attributes printed. Every context gets its own one-row ACColumnConfiguration holding the
 * column's alias and a trim length of 20.
 */
import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.ViewContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.contract.action.ContractColumnTransformer;

import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/** Does the list view's part for one contract row: renders each column's header and cell and prints them. */
public class ContractListExample {
    public static void main(String[] args) throws Exception {
        // The list view's request: an English browser with no parameters.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, arguments) -> "getLocale".equals(method.getName()) ? Locale.ENGLISH : null);
        ViewContext view = new ViewContext(request);
        Map<String, Object> contract = Map.of("ContractId", 42L, "ContractName", "Printers <script>alert(1)</script> & \"Co\"",
                "CustContractId", "CT-0042", "MaintenanceVendor", "Acme & Sons", "Cost", 1234.5, "ContractType", "Annual",
                "UDF_CHAR1", "Rack 7 <east> wing, second floor, room 12");

        // Each pair is a column name and a header text key. The last pair has no column name and a
        // literal header, so the loop uses UDF_CHAR1 as its alias for the configuration and the
        // printout, while the contexts still get null as the column.
        String[][] columns = {{"ContractName", "sdp.contracts.listview.contractname"}, {"CustContractId", "sdp.contracts.listview.contractid"},
                {"MaintenanceVendor", "sdp.contracts.listview.vendor"}, {"Cost", "sdp.contracts.listview.cost"},
                {"ContractType", "sdp.contracts.listview.contracttype"}, {null, "Location"}};
        ContractColumnTransformer transformer = new ContractColumnTransformer();
        for (String[] column : columns) {
            String alias = column[0] == null ? "UDF_CHAR1" : column[0];
            // The header and the cell each get a separate context, so the attributes printed for
            // one never include the other's render.
            DefaultTransformerContext header = new DefaultTransformerContext(view, column[0], column[1], configuration(alias, 20), contract);
            transformer.renderHeader(header);
            DefaultTransformerContext cell = new DefaultTransformerContext(view, column[0], column[1], configuration(alias, 20), contract);
            transformer.renderCell(cell);
            System.out.println(alias + "\n  header " + header.getRenderedAttributes() + "\n  cell   " + cell.getRenderedAttributes());
        }
    }

    /**
     * The contract name (41 characters) and the UDF_CHAR1 text are both longer than 20, so their
     * printed cells show what the transformer does past the trim length.
     */
    private static DataObject configuration(String alias, long trimLength) {
        Row row = new Row("ACColumnConfiguration");
        row.set("COLUMNALIAS", alias);
        row.set("TRIM_LENGTH", trimLength);
        DataObject configuration = new DataObject();
        configuration.addRow(row);
        return configuration;
    }
}
