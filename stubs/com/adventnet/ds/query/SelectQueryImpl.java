// Stand-in for the persistence framework's query API: a select with joins, criteria and sort columns,
// evaluated over the rows of the in-memory store.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class SelectQueryImpl implements SelectQuery {
    private final String baseTable;
    private final List<Join> joins = new ArrayList<>();
    private final List<SortColumn> sortColumns = new ArrayList<>();
    private final Set<String> selectedTables = new LinkedHashSet<>();
    private Criteria criteria;

    public SelectQueryImpl(Table baseTable) {
        this.baseTable = baseTable.getTableName();
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    /** Whole rows of the column's table are selected; with no select column, every table of the query is. */
    public void addSelectColumn(Column column) {
        selectedTables.add(column.getTableName());
    }

    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    public Set<String> getSelectedTables() {
        return selectedTables;
    }

    /** The joined rows (one row per table, null for an unmatched left join) that pass the criteria, sorted. */
    public List<Map<String, Row>> evaluate(Function<String, List<Row>> rowsOf) {
        List<Map<String, Row>> tuples = new ArrayList<>();
        for (Row row : rowsOf.apply(baseTable)) {
            Map<String, Row> tuple = new LinkedHashMap<>();
            tuple.put(baseTable, row);
            tuples.add(tuple);
        }
        Set<String> present = new LinkedHashSet<>(List.of(baseTable));
        for (Join join : joins) {
            boolean forward = present.contains(join.baseTable);
            String known = forward ? join.baseTable : join.referencedTable;
            String added = forward ? join.referencedTable : join.baseTable;
            String[] knownColumns = forward ? join.baseTableColumns : join.referencedTableColumns;
            String[] addedColumns = forward ? join.referencedTableColumns : join.baseTableColumns;
            present.add(added);
            List<Map<String, Row>> joined = new ArrayList<>();
            for (Map<String, Row> tuple : tuples) {
                boolean matched = false;
                for (Row candidate : rowsOf.apply(added)) {
                    if (tuple.get(known) != null && Criteria.sameValues(tuple.get(known)::get, knownColumns, candidate::get, addedColumns)) {
                        Map<String, Row> next = new LinkedHashMap<>(tuple);
                        next.put(added, candidate);
                        joined.add(next);
                        matched = true;
                    }
                }
                if (!matched && join.joinType == Join.LEFT_JOIN) {
                    joined.add(tuple);
                }
            }
            tuples = joined;
        }
        if (criteria != null) {
            tuples.removeIf(tuple -> !criteria.matches(tuple));
        }
        for (int i = sortColumns.size() - 1; i >= 0; i--) {
            SortColumn sort = sortColumns.get(i);
            Comparator<Map<String, Row>> order = Comparator.comparing(tuple -> value(tuple, sort.column), SelectQueryImpl::compare);
            tuples.sort(sort.ascending ? order : order.reversed());
        }
        return tuples;
    }

    private static Object value(Map<String, Row> tuple, Column column) {
        Row row = tuple.get(column.getTableName());
        return row == null ? null : row.get(column.getColumnName());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a instanceof Comparable && a.getClass() == b.getClass() ? ((Comparable) a).compareTo(b) : a.toString().compareTo(b.toString());
    }
}
