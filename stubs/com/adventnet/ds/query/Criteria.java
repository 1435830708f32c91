// Stand-in for the persistence framework's query API: a filter on column values, evaluated in memory.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.math.BigDecimal;
import java.util.Map;
import java.util.function.Function;

public class Criteria {
    private final Column column;
    private final Object value;
    private final int comparator;
    private final Criteria left;
    private final Criteria right;

    /** comparator: QueryConstants.EQUAL, NOT_EQUAL or IN (value an array); a null value means IS (NOT) NULL. */
    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, null, null);
    }

    private Criteria(Column column, Object value, int comparator, Criteria left, Criteria right) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.left = left;
        this.right = right;
    }

    public Criteria and(Criteria other) {
        return new Criteria(null, null, 0, this, other);
    }

    /** The column of the first condition: its table is the table a delete by criteria acts on. */
    public Column getColumn() {
        return left != null ? left.getColumn() : column;
    }

    /** Evaluates against one row per table name (a missing table reads as NULL). */
    public boolean matches(Map<String, Row> rows) {
        if (left != null) {
            return left.matches(rows) && right.matches(rows);
        }
        Row row = rows.get(column.getTableName());
        Object actual = row == null ? null : row.get(column.getColumnName());
        switch (comparator) {
            case QueryConstants.EQUAL:
                return value == null ? actual == null : actual != null && same(actual, value);
            case QueryConstants.NOT_EQUAL:
                return value == null ? actual != null : actual != null && !same(actual, value);
            case QueryConstants.IN:
                for (Object each : (Object[]) value) {
                    if (actual != null && each != null && same(actual, each)) {
                        return true;
                    }
                }
                return false;
            default:
                throw new IllegalArgumentException("Unsupported comparator " + comparator);
        }
    }

    /** Each column's value equals the other column's, and none is NULL. */
    public static boolean sameValues(Function<String, Object> values, String[] columns, Function<String, Object> others, String[] otherColumns) {
        for (int i = 0; i < columns.length; i++) {
            Object value = values.apply(columns[i]);
            Object other = others.apply(otherColumns[i]);
            if (value == null || other == null || !same(value, other)) {
                return false;
            }
        }
        return true;
    }

    /** Equal values; a number held in a String equals the same number. */
    public static boolean same(Object a, Object b) {
        if (a.equals(b)) {
            return true;
        }
        if (!(a instanceof Number || b instanceof Number)) {
            return false;
        }
        try {
            return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim())) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
