// Stand-in for the persistence framework's query API: a sort order on one column.
package com.adventnet.ds.query;

public class SortColumn {
    final Column column;
    final boolean ascending;

    public SortColumn(String tableName, String columnName, boolean ascending) {
        this.column = new Column(tableName, columnName);
        this.ascending = ascending;
    }
}
