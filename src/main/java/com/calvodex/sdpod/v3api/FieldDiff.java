/*
 * Holds one field's name with its value before and after a change; the constructor sets all three
 * once and the getters only read them back.
 */
package com.calvodex.sdpod.v3api;

/**
 * One changed field of a record, for its audit history.
 */
public class FieldDiff {
    private final String fieldName;
    private final Object previousValue;
    private final Object currentValue;

    /**
     * Each value is stored as passed, null included, and returned unchanged by its getter.
     */
    public FieldDiff(String fieldName, Object previousValue, Object currentValue) {
        this.fieldName = fieldName;
        this.previousValue = previousValue;
        this.currentValue = currentValue;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object getPreviousValue() {
        return previousValue;
    }

    public Object getCurrentValue() {
        return currentValue;
    }
}
