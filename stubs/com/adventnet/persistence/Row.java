// Stand-in for the persistence framework: one row of a table. A new row gets its columns' defaults and,
// for a table with a generated key, its key at once; set() remembers the columns it changed.
package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Row {
    private final String tableName;
    final Map<String, Object> values = new LinkedHashMap<>();
    final Set<String> changedColumns = new LinkedHashSet<>();

    public Row(String tableName) {
        this(tableName, InMemoryStore.getInstance());
    }

    Row(String tableName, InMemoryStore store) {
        this.tableName = tableName;
        store.initialise(this);
    }

    Row(Row other) {
        this.tableName = other.tableName;
        this.values.putAll(other.values);
        this.changedColumns.addAll(other.changedColumns);
    }

    public String getTableName() {
        return tableName;
    }

    public Object get(String columnName) {
        return values.get(columnName);
    }

    public Long getLong(String columnName) {
        Object value = values.get(columnName);
        return value == null ? null : value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString());
    }

    public String getString(String columnName) {
        Object value = values.get(columnName);
        return value == null ? null : value.toString();
    }

    public void set(String columnName, Object value) {
        values.put(columnName, value);
        changedColumns.add(columnName);
    }

    public String toString() {
        return tableName + values;
    }
}
