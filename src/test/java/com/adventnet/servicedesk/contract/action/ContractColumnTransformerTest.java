/*
 * Tests the contract list view's column transformer without a running server. Each test builds a
 * real DefaultTransformerContext from three pieces: a proxy request that only answers the locale,
 * a one-row column configuration holding the alias and trim length, and a map standing in for the
 * row's values. The test then calls renderHeader or renderCell and reads back the rendered
 * attribute map. The checks cover translated headers with the cost currency, single HTML encoding,
 * plain links versus action links on trimmed cells, two-decimal costs, and lookup by alias when
 * the property name is null.
 */
package com.adventnet.servicedesk.contract.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.ViewContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ContractColumnTransformerTest {
    /**
     * Expected target for contract id 42, which appears as LINK on a whole cell and as ACTION_LINK
     * on a trimmed one.
     */
    private static final String LINK = "ContractDef.do?contractMode=viewContract&contractID=42";

    private final ContractColumnTransformer transformer = new ContractColumnTransformer();

    @Test
    void headerShowsTheTranslatedNameAndTheCostCurrency() {
        assertEquals("Contract Name", header("ContractName", "sdp.contracts.listview.contractname").get("VALUE"));
        assertEquals("Cost(USD)", header("Cost", "sdp.contracts.listview.cost").get("VALUE"));
    }

    @Test
    void headerWithoutResourceKeyKeepsItsText() {
        assertEquals("&nbsp;", header("ContractType", "&nbsp;").get("VALUE"));
    }

    @Test
    void nameAndIdCellsLinkToTheContractAndEncodeOnce() throws Exception {
        Map<String, Object> row = Map.of("ContractId", 42L, "ContractName", "<script>x</script> & \"q\"", "CustContractId", "C&lt;1> 'a'");
        HashMap name = cell("ContractName", "ContractName", 100, row);
        assertEquals(LINK, name.get("LINK"));
        assertEquals("&lt;script&gt;x&lt;/script&gt; &amp; &#34;q&#34;", name.get("VALUE"));
        // With trim length 100 nothing is cut, so the cell carries LINK and not ACTION_LINK.
        assertFalse(name.containsKey("ACTION_LINK"));
        HashMap id = cell("CustContractId", "CustContractId", 100, row);
        assertEquals(LINK, id.get("LINK"));
        assertEquals("C&lt;1&gt; &#39;a&#39;", id.get("VALUE"));
    }

    @Test
    void trimmedNameCellGetsAnActionLinkAndEncodedValues() throws Exception {
        // Trim length 5 keeps "Copie" and appends "...", while ACTUAL_VALUE keeps the whole text,
        // encoded.
        HashMap name = cell("ContractName", "ContractName", 5, Map.of("ContractId", 42L, "ContractName", "Copiers & <b>fax</b>"));
        assertFalse(name.containsKey("LINK"));
        assertEquals(LINK, name.get("ACTION_LINK"));
        assertEquals("Copie...", name.get("TRIMMED_VALUE"));
        assertEquals("Copiers &amp; &lt;b&gt;fax&lt;/b&gt;", name.get("ACTUAL_VALUE"));
    }

    @Test
    void costCellHasTwoDecimalsOrNothing() throws Exception {
        // A cost of 1234.5 is padded to two decimals, "1234.50"; a row without Cost gives an empty
        // string rather than null.
        assertEquals("1234.50", cell("Cost", "Cost", 100, Map.of("Cost", 1234.5)).get("VALUE"));
        assertEquals("", cell("Cost", "Cost", 100, Map.of()).get("VALUE"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"MaintenanceVendor", "ContractType", "UDF_CHAR3"})
    void textCellsAreEncodedWholeOrTrimmed(String property) throws Exception {
        assertEquals("A &amp; B &lt;c&gt;", cell(property, property, 100, Map.of(property, "A & B <c>")).get("VALUE"));
        // Trimming happens before encoding: the first four characters "A & " encode to "A &amp; "
        // and then get "...", so an entity is never cut in half.
        HashMap trimmed = cell(property, property, 4, Map.of(property, "A & B <c>"));
        assertEquals("A &amp; ...", trimmed.get("TRIMMED_VALUE"));
        assertEquals("A &amp; B &lt;c&gt;", trimmed.get("ACTUAL_VALUE"));
    }

    @Test
    void customFieldCellWithoutValueIsLeftAsItWas() throws Exception {
        // A custom field with no value adds no attribute at all, so the rendered map stays empty.
        assertEquals(Map.of(), cell("UDF_CHAR2", "UDF_CHAR2", 100, Map.of()));
    }

    @ParameterizedTest
    @ValueSource(strings = {"MaintenanceVendor", "CustContractId"})
    void optionalCellWithoutValueStaysEmpty(String property) throws Exception {
        // Unlike cost, these columns leave VALUE null when the row has no value.
        assertNull(cell(property, property, 100, Map.of("ContractId", 42L)).get("VALUE"));
    }

    @Test
    void columnWithoutPropertyNameIsFoundByItsAlias() throws Exception {
        // With a null property name the transformer must fall back on COLUMNALIAS from the
        // configuration row, for cells and headers alike.
        assertEquals("1234.50", cell(null, "Cost", 100, Map.of("Cost", 1234.5)).get("VALUE"));
        assertEquals("Cost(USD)", header(null, "sdp.contracts.listview.cost", "Cost").get("VALUE"));
        assertEquals("A&amp;B", cell(null, "ContractType", 100, Map.of("ContractType", "A&B")).get("VALUE"));
    }

    private HashMap header(String property, String displayName) {
        return header(property, displayName, property);
    }

    private HashMap header(String property, String displayName, String alias) {
        DefaultTransformerContext context = context(property, displayName, alias, 100, Map.of());
        transformer.renderHeader(context);
        return context.getRenderedAttributes();
    }

    /**
     * The property doubles as display name; only the trim length and row values vary per call.
     */
    private HashMap cell(String property, String alias, long trimLength, Map<String, Object> row) throws Exception {
        DefaultTransformerContext context = context(property, property, alias, trimLength, row);
        transformer.renderCell(context);
        return context.getRenderedAttributes();
    }

    /**
     * Every request method except getLocale returns null, so the transformer may rely only on the
     * request's locale, here English. TRIM_LENGTH and COLUMNALIAS are read from the
     * ACColumnConfiguration row.
     */
    private static DefaultTransformerContext context(String property, String displayName, String alias, long trimLength, Map<String, Object> row) {
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, arguments) -> "getLocale".equals(method.getName()) ? Locale.ENGLISH : null);
        Row column = new Row("ACColumnConfiguration");
        column.set("COLUMNALIAS", alias);
        column.set("TRIM_LENGTH", trimLength);
        DataObject configuration = new DataObject();
        configuration.addRow(column);
        return new DefaultTransformerContext(new ViewContext(request), property, displayName, configuration, row);
    }
}
