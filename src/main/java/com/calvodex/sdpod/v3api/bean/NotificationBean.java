package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * A notification: subject, description, mode ("E-Mail" or SMS), to/cc/bcc as lists of {email_id}, scope,
 * sender and the request it belongs to.
 */
public class NotificationBean extends EntityBeanObject {
    public NotificationBean(JSONObject json) {
        super(json);
    }

    public String getMode() {
        return json.optString("mode", null);
    }

    public boolean getIsDraft() {
        return json.optBoolean("is_draft");
    }

    public String getMessageID() {
        return json.optString("message_id", null);
    }

    public void setMessageID(String messageID) {
        json.put("message_id", messageID);
    }
}
