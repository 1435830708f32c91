package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A record of an entity as the API sees it: its fields as JSON (ids as strings, a referenced record as an
 * object with its id).
 */
public class EntityBeanObject implements Cloneable {
    protected final JSONObject json;

    public EntityBeanObject(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJSON() {
        return json;
    }

    public Long getId() {
        Object id = json.opt("id");
        return id == null || id == JSONObject.NULL ? null : Long.valueOf(id.toString());
    }

    public boolean has(String key) {
        return json.has(key);
    }

    public boolean isNull(String key) {
        return json.isNull(key);
    }

    public JSONArray getJSONArray(String key) {
        return json.getJSONArray(key);
    }

    public JSONArray optJSONArray(String key) {
        return json.optJSONArray(key);
    }

    /** Null when the key is missing or not a boolean. */
    public Boolean optBoolean(String key) {
        Object value = json.opt(key);
        return value instanceof Boolean ? (Boolean) value : null;
    }

    /**
     * The whole record the field refers to, read from its entity; null when the field names none.
     */
    public EntityBeanObject getEntityBeanObject(Field field) throws Exception {
        JSONObject ref = json.optJSONObject(field.getName());
        if (ref == null || !ref.has("id")) {
            return null;
        }
        return ((DefaultEntityHandler) field.getRefEntity().getHandlerInstance()).getBean(Long.valueOf(ref.get("id").toString()));
    }

    /** A deep copy of the same bean class. */
    public Object clone() {
        try {
            return getClass().getConstructor(JSONObject.class).newInstance(new JSONObject(json.toString()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
