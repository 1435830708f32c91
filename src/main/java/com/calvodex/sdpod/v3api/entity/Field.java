package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * A field of an entity: the column (in the entity's table unless another is named) that holds it, the entity
 * it refers to, and whether it holds a list.
 */
public class Field {
    private final String entityTable;
    private final String name;
    private final JSONObject definition;

    Field(String entityTable, String name, JSONObject definition) {
        this.entityTable = entityTable;
        this.name = name;
        this.definition = definition;
    }

    public String getName() {
        return name;
    }

    public String getTableName() {
        return definition.optString("table", entityTable);
    }

    /** Null for a field no column of the entity's table holds. */
    public String getColumnName() {
        return definition.optString("column", null);
    }

    public String getRefEntityName() {
        return definition.optString("entity", null);
    }

    /** A field of type "long" (e.g. a time in epoch milliseconds) is stored as a number. */
    public boolean isNumber() {
        return "long".equals(definition.optString("type"));
    }

    public boolean isCollection() {
        return definition.optBoolean("collection");
    }

    public Entity getRefEntity() {
        return getRefEntityName() == null ? null : Entity.getByName(getRefEntityName());
    }
}
