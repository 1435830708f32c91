// Stand-in for the persistence framework: joins built from the table dictionary's foreign keys.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;

public class QueryConstructor {
    /** The foreign key between the two tables, in either direction; null when there is none. */
    public static ForeignKeyDefinition getSuitableFK(String fromTable, String toTable) {
        for (ForeignKeyDefinition fk : InMemoryStore.getInstance().getForeignKeys()) {
            if ((fk.table.equals(fromTable) && fk.referencedTable.equals(toTable))
                    || (fk.table.equals(toTable) && fk.referencedTable.equals(fromTable))) {
                return fk;
            }
        }
        return null;
    }

    /** Joins tableToJoin over the key; leftJoin keeps rows that have no match. */
    public static void addJoin(SelectQuery query, String tableToJoin, ForeignKeyDefinition fk, boolean leftJoin) {
        int type = leftJoin ? Join.LEFT_JOIN : Join.INNER_JOIN;
        if (tableToJoin.equals(fk.table)) {
            query.addJoin(new Join(fk.referencedTable, fk.table, fk.referencedColumns, fk.columns, type));
        } else {
            query.addJoin(new Join(fk.table, fk.referencedTable, fk.columns, fk.referencedColumns, type));
        }
    }
}
