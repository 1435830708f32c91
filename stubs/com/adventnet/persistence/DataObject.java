// Stand-in for the persistence framework: rows grouped by table, remembering which were added, updated
// or deleted since it was read, so that the store persists just those.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps rows per table in insertion order, plus lists of rows added, updated and deleted; addRow
 * records an addition, updateRow records an update only for a row not already pending, and
 * deleteRow records a deletion only when the row was not a pending addition. Row lookups go by
 * identity, as Row does not override equals. clone copies each row once, so a row both held and
 * listed stays one object in the copy. clearChanges forgets all pending changes and the changed
 * columns of added and updated rows.
 */
public class DataObject implements Cloneable {
    final Map<String, List<Row>> tables = new LinkedHashMap<>();
    final List<Row> addedRows = new ArrayList<>();
    final List<Row> updatedRows = new ArrayList<>();
    final List<Row> deletedRows = new ArrayList<>();

    public boolean containsTable(String tableName) {
        return !rows(tableName).isEmpty();
    }

    public boolean isEmpty() {
        return tables.values().stream().allMatch(List::isEmpty);
    }

    public void addRow(Row row) {
        tables.computeIfAbsent(row.getTableName(), t -> new ArrayList<>()).add(row);
        addedRows.add(row);
    }

    public void updateRow(Row row) {
        if (!rows(row.getTableName()).contains(row)) {
            tables.computeIfAbsent(row.getTableName(), t -> new ArrayList<>()).add(row);
        }
        if (!addedRows.contains(row) && !updatedRows.contains(row)) {
            updatedRows.add(row);
        }
    }

    public void deleteRow(Row row) {
        rows(row.getTableName()).remove(row);
        updatedRows.remove(row);
        if (!addedRows.remove(row)) {
            deletedRows.add(row);
        }
    }

    public Iterator getRows(String tableName) {
        return new ArrayList<>(rows(tableName)).iterator();
    }

    public Iterator getRows(String tableName, Criteria criteria) {
        return matching(tableName, criteria).iterator();
    }

    public Row getRow(String tableName) {
        return getFirstRow(tableName);
    }

    public Row getRow(String tableName, Criteria criteria) {
        List<Row> rows = matching(tableName, criteria);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public Row getFirstRow(String tableName) {
        List<Row> rows = rows(tableName);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public Object getFirstValue(String tableName, String columnName) {
        Row row = getFirstRow(tableName);
        return row == null ? null : row.get(columnName);
    }

    /** A null criteria reads the first row. */
    public Object getValue(String tableName, String columnName, Criteria criteria) {
        Row row = criteria == null ? getFirstRow(tableName) : getRow(tableName, criteria);
        return row == null ? null : row.get(columnName);
    }

    public DataObject getDataObject(String tableName, Criteria criteria) {
        DataObject result = new DataObject();
        result.tables.put(tableName, matching(tableName, criteria));
        return result;
    }

    /** Sets the column on the table's first row and marks that row updated. */
    public void set(String tableName, String columnName, Object value) {
        Row row = getFirstRow(tableName);
        row.set(columnName, value);
        updateRow(row);
    }

    public void merge(DataObject other) {
        for (List<Row> rows : other.tables.values()) {
            for (Row row : rows) {
                if (!rows(row.getTableName()).contains(row)) {
                    tables.computeIfAbsent(row.getTableName(), t -> new ArrayList<>()).add(row);
                }
            }
        }
        addedRows.addAll(other.addedRows);
        updatedRows.addAll(other.updatedRows);
        deletedRows.addAll(other.deletedRows);
    }

    public Object clone() {
        Map<Row, Row> copies = new IdentityHashMap<>();
        DataObject copy = new DataObject();
        tables.forEach((table, rows) -> {
            List<Row> copied = new ArrayList<>();
            for (Row row : rows) {
                copied.add(copies.computeIfAbsent(row, Row::new));
            }
            copy.tables.put(table, copied);
        });
        addedRows.forEach(row -> copy.addedRows.add(copies.computeIfAbsent(row, Row::new)));
        updatedRows.forEach(row -> copy.updatedRows.add(copies.computeIfAbsent(row, Row::new)));
        deletedRows.forEach(row -> copy.deletedRows.add(copies.computeIfAbsent(row, Row::new)));
        return copy;
    }

    public String toString() {
        return tables.toString();
    }

    void clearChanges() {
        for (Row row : addedRows) {
            row.changedColumns.clear();
        }
        for (Row row : updatedRows) {
            row.changedColumns.clear();
        }
        addedRows.clear();
        updatedRows.clear();
        deletedRows.clear();
    }

    private List<Row> rows(String tableName) {
        return tables.getOrDefault(tableName, Collections.emptyList());
    }

    private List<Row> matching(String tableName, Criteria criteria) {
        List<Row> result = new ArrayList<>();
        for (Row row : rows(tableName)) {
            if (criteria.matches(Map.of(tableName, row))) {
                result.add(row);
            }
        }
        return result;
    }
}
