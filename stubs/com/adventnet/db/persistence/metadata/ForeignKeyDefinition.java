// Stand-in for the persistence framework's metadata: a foreign key from the table dictionary, with its delete
// rule (CASCADE or SET_NULL).
package com.adventnet.db.persistence.metadata;

public class ForeignKeyDefinition {
    public final String table;
    public final String[] columns;
    public final String referencedTable;
    public final String[] referencedColumns;
    public final boolean setNullOnDelete;

    public ForeignKeyDefinition(String table, String[] columns, String referencedTable, String[] referencedColumns, boolean setNullOnDelete) {
        this.table = table;
        this.columns = columns;
        this.referencedTable = referencedTable;
        this.referencedColumns = referencedColumns;
        this.setNullOnDelete = setNullOnDelete;
    }
}
