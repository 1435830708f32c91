package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * The input of an API call: the record's fields as a bean of the entity, and the context a metainfo is
 * asked for (e.g. "notification_business_rule.criteria").
 */
public class InputData {
    private final EntityBeanObject currentBean;
    private final String contextParam;

    public InputData(Entity entity, JSONObject input, String contextParam) throws Exception {
        this.currentBean = entity.newBean(input == null ? new JSONObject() : input);
        this.contextParam = contextParam;
    }

    public EntityBeanObject getCurrentBeanObject() {
        return currentBean;
    }

    public String getContextParam() {
        return contextParam;
    }
}
