// Stand-in for the persistence framework's database: an in-memory relational store. Tables, keys, required
// columns, unique keys, foreign keys (with their delete rule) and column defaults come from the table dictionary
// conf/tables.json on the class path; the seed rows of conf/seed-data.json are stored at first use. Reached only through the program's ResourcesUtil and DataAccessUtil.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InMemoryStore {
    private static final Logger LOGGER = Logger.getLogger(InMemoryStore.class.getName());
    private static InMemoryStore store = null;

    private final Map<String, JSONObject> definitions = new LinkedHashMap<>();
    private final List<ForeignKeyDefinition> foreignKeys = new ArrayList<>();
    private final Map<String, Long> sequences = new HashMap<>();
    private final Map<String, Integer> ranks = new HashMap<>();
    /**
     * The stored rows live only in this map, so unlike the framework's database nothing written
     * here outlasts the JVM, and each new start holds just the seed rows again.
     */
    private Map<String, List<Row>> data = new HashMap<>();

    public static synchronized InMemoryStore getInstance() {
        if (store == null) {
            store = new InMemoryStore();
        }
        return store;
    }

    private InMemoryStore() {
        JSONObject dictionary = new JSONObject(new JSONTokener(InMemoryStore.class.getResourceAsStream("/conf/tables.json")));
        for (String table : dictionary.keySet()) {
            JSONObject definition = dictionary.getJSONObject(table);
            definitions.put(table, definition);
            JSONArray keys = definition.optJSONArray("foreignKeys", new JSONArray());
            for (int i = 0; i < keys.length(); i++) {
                JSONObject key = keys.getJSONObject(i);
                foreignKeys.add(new ForeignKeyDefinition(table, strings(key.getJSONArray("columns")), key.getString("references"),
                        strings(key.getJSONArray("referencedColumns")), "SET_NULL".equals(key.optString("onDelete"))));
            }
        }
        JSONArray seeds = new JSONArray(new JSONTokener(InMemoryStore.class.getResourceAsStream("/conf/seed-data.json")));
        for (int i = 0; i < seeds.length(); i++) {
            JSONObject seed = seeds.getJSONObject(i);
            JSONArray rows = seed.getJSONArray("rows");
            for (int j = 0; j < rows.length(); j++) {
                Row row = new Row(seed.getString("table"), this);
                put(row, rows.getJSONObject(j));
                try {
                    insert(row);
                } catch (DataAccessException e) {
                    throw new IllegalStateException("Seed row " + row + " refused", e);
                }
            }
        }
        LOGGER.log(Level.INFO, "Table dictionary loaded: {0} tables, {1} seed tables", new Object[] {definitions.size(), seeds.length()});
    }

    public List<ForeignKeyDefinition> getForeignKeys() {
        return foreignKeys;
    }

    /** Gives a new row its column defaults and, where the table's key is generated, its key. */
    synchronized void initialise(Row row) {
        JSONObject definition = definition(row.getTableName());
        put(row, definition.getJSONObject("columns"));
        if (definition.optBoolean("generatedKey")) {
            row.values.put(primaryKey(row.getTableName())[0], sequences.merge(row.getTableName(), 1L, Long::sum));
        }
    }

    /** Puts JSON values into the row (whole numbers as Long); a generated key given here moves the sequence past it. */
    private void put(Row row, JSONObject values) {
        for (String column : values.keySet()) {
            Object value = values.get(column);
            row.values.put(column, value == JSONObject.NULL ? null : value instanceof Integer ? Long.valueOf((Integer) value) : value);
        }
        String[] key = primaryKey(row.getTableName());
        if (definition(row.getTableName()).optBoolean("generatedKey") && values.opt(key[0]) instanceof Number) {
            sequences.merge(row.getTableName(), row.getLong(key[0]), Math::max);
        }
    }

    public synchronized DataObject get(SelectQuery query) {
        SelectQueryImpl select = (SelectQueryImpl) query;
        DataObject result = new DataObject();
        Map<Row, Boolean> seen = new IdentityHashMap<>();
        for (Map<String, Row> tuple : select.evaluate(table -> data.getOrDefault(table, List.of()))) {
            tuple.forEach((table, row) -> {
                boolean selected = select.getSelectedTables().isEmpty() || select.getSelectedTables().contains(table);
                if (row != null && selected && seen.put(row, Boolean.TRUE) == null) {
                    result.tables.computeIfAbsent(table, t -> new ArrayList<>()).add(new Row(row));
                }
            });
        }
        return result;
    }

    /**
     * Persists the rows added (the rows of referenced tables first), updated (changed columns only) and
     * deleted in the DataObject, all or none.
     */
    public synchronized DataObject save(DataObject dataObject) throws DataAccessException {
        Map<String, List<Row>> before = snapshot();
        try {
            List<Row> added = new ArrayList<>(dataObject.addedRows);
            added.sort(Comparator.comparingInt(row -> rank(row.getTableName())));
            for (Row row : added) {
                insert(row);
            }
            for (Row row : dataObject.updatedRows) {
                update(row);
            }
            for (Row row : dataObject.deletedRows) {
                Row stored = find(row);
                if (stored != null) {
                    remove(row.getTableName(), List.of(stored));
                }
            }
        } catch (DataAccessException e) {
            data = before;
            throw e;
        }
        dataObject.clearChanges();
        return dataObject;
    }

    /** Deletes the rows of the criteria's table that match it, applying the foreign keys' delete rules. */
    public synchronized void delete(Criteria criteria) {
        String table = criteria.getColumn().getTableName();
        List<Row> matching = new ArrayList<>();
        for (Row row : data.getOrDefault(table, List.of())) {
            if (criteria.matches(Map.of(table, row))) {
                matching.add(row);
            }
        }
        remove(table, matching);
    }

    synchronized Map<String, List<Row>> snapshot() {
        Map<String, List<Row>> copy = new HashMap<>();
        data.forEach((table, rows) -> {
            List<Row> copied = new ArrayList<>();
            rows.forEach(row -> copied.add(new Row(row)));
            copy.put(table, copied);
        });
        return copy;
    }

    synchronized void restore(Map<String, List<Row>> snapshot) {
        data = snapshot;
    }

    private void insert(Row row) throws DataAccessException {
        checkKeys(row.getTableName(), row.values, null);
        Row stored = new Row(row);
        stored.changedColumns.clear();
        data.computeIfAbsent(row.getTableName(), t -> new ArrayList<>()).add(stored);
    }

    private void update(Row row) throws DataAccessException {
        Row stored = find(row);
        if (stored == null) {
            throw new DataAccessException("No row of " + row.getTableName() + " with the key of " + row);
        }
        Map<String, Object> changed = new HashMap<>();
        row.changedColumns.forEach(column -> changed.put(column, row.get(column)));
        Map<String, Object> values = new HashMap<>(stored.values);
        values.putAll(changed);
        checkKeys(row.getTableName(), values, stored);
        stored.values.putAll(changed);
    }

    /** Required columns, primary and unique keys (NULLs never collide) and the rows that foreign keys refer to. */
    private void checkKeys(String table, Map<String, Object> values, Row self) throws DataAccessException {
        for (String column : strings(definition(table).optJSONArray("required", new JSONArray()))) {
            if (values.get(column) == null) {
                throw new DataAccessException("Column " + column + " of table " + table + " cannot be null", DataAccessException.BAD_NULL);
            }
        }
        List<String[]> keys = new ArrayList<>();
        keys.add(primaryKey(table));
        JSONArray unique = definition(table).optJSONArray("unique", new JSONArray());
        for (int i = 0; i < unique.length(); i++) {
            keys.add(strings(unique.getJSONArray(i)));
        }
        for (String[] key : keys) {
            for (Row other : data.getOrDefault(table, List.of())) {
                if (other != self && Criteria.sameValues(values::get, key, other::get, key)) {
                    throw new DataAccessException("Duplicate entry for " + String.join(",", key) + " in table " + table, DataAccessException.DUPLICATE_ENTRY);
                }
            }
        }
        for (ForeignKeyDefinition fk : foreignKeys) {
            if (fk.table.equals(table) && Arrays.stream(fk.columns).allMatch(column -> values.get(column) != null)
                    && data.getOrDefault(fk.referencedTable, List.of()).stream()
                    .noneMatch(referenced -> Criteria.sameValues(values::get, fk.columns, referenced::get, fk.referencedColumns))) {
                throw new DataAccessException("No referenced row in " + fk.referencedTable + " for table " + table, DataAccessException.NO_REFERENCED_ROW);
            }
        }
    }

    private void remove(String table, List<Row> removed) {
        if (removed.isEmpty()) {
            return;
        }
        data.get(table).removeAll(removed);
        for (ForeignKeyDefinition fk : foreignKeys) {
            if (!fk.referencedTable.equals(table)) {
                continue;
            }
            List<Row> referencing = new ArrayList<>();
            for (Row row : data.getOrDefault(fk.table, List.of())) {
                if (removed.stream().anyMatch(parent -> Criteria.sameValues(row.values::get, fk.columns, parent::get, fk.referencedColumns))) {
                    referencing.add(row);
                }
            }
            if (fk.setNullOnDelete) {
                // Referencing columns are set to null here without checking the table's required
                // columns, whereas a SQL database refuses a SET NULL delete rule that would leave
                // a NOT NULL column empty.
                referencing.forEach(row -> Arrays.stream(fk.columns).forEach(column -> row.values.put(column, null)));
            } else {
                remove(fk.table, referencing);
            }
        }
    }

    /** 0 for a table that refers to no other, else one more than the tables it refers to. */
    private int rank(String table) {
        Integer known = ranks.get(table);
        if (known != null) {
            return known;
        }
        int rank = 0;
        for (ForeignKeyDefinition fk : foreignKeys) {
            if (fk.table.equals(table) && !fk.referencedTable.equals(table)) {
                rank = Math.max(rank, rank(fk.referencedTable) + 1);
            }
        }
        ranks.put(table, rank);
        return rank;
    }

    private Row find(Row row) {
        String[] key = primaryKey(row.getTableName());
        for (Row stored : data.getOrDefault(row.getTableName(), List.of())) {
            if (Criteria.sameValues(row.values::get, key, stored::get, key)) {
                return stored;
            }
        }
        return null;
    }

    private JSONObject definition(String table) {
        JSONObject definition = definitions.get(table);
        if (definition == null) {
            throw new IllegalArgumentException("No table " + table + " in the table dictionary");
        }
        return definition;
    }

    private String[] primaryKey(String table) {
        return strings(definition(table).getJSONArray("primaryKey"));
    }

    private static String[] strings(JSONArray array) {
        String[] result = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            result[i] = array.getString(i);
        }
        return result;
    }
}
