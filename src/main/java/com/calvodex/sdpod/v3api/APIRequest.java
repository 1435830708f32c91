package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One call of the internal API: the entity, the operation, the record it names (null to list), its input or
 * list options (search_criteria),
 * an optional convenience operation, values that live only as long as the call, and, once handled, the
 * result and its response.
 */
public class APIRequest {
    public Entity entity;
    public EntityOperation operation;
    public Long entityId;
    public InputData inputData;
    public JSONObject listInfo;
    public String convenienceOperationName;
    public String convenienceOperationParam;
    public APIResult result;
    public APIResponse er;
    private final Map<String, Object> transientValues = new HashMap<>();

    public APIRequest(Entity entity, EntityOperation operation, Long entityId, InputData inputData) {
        this.entity = entity;
        this.operation = operation;
        this.entityId = entityId;
        this.inputData = inputData;
    }

    public Object getTransientValue(String key) {
        return transientValues.get(key);
    }

    public void setTransientValue(String key, Object value) {
        transientValues.put(key, value);
    }
}
