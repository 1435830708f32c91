package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A note: its HTML description (mentions are spans with mention and mention-type attributes) and attachments.
 */
public class NotesBean extends EntityBeanObject {
    public NotesBean(JSONObject json) {
        super(json);
    }

    public String getDescription() {
        return json.optString("description");
    }

    public void setDescription(String description) {
        json.put("description", description);
    }

    public JSONArray getAttachments() {
        return json.optJSONArray("attachments");
    }
}
