package com.calvodex.sdpod.v3api.entity;

/**
 * Looks up an entity's fields.
 */
public class EntityFields {
    /** The field of that name, or null. */
    public static Field getFieldByName(Entity entity, String fieldName) {
        return entity.getFields().get(fieldName);
    }
}
