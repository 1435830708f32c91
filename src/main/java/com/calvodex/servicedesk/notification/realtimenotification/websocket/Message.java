package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import org.json.JSONObject;

/**
 * A realtime notice as sent to a browser: its content (JSON text), a count, an id, the category and type it
 * belongs to, and the user it comes from.
 */
public class Message {
    private final JSONObject json;

    public Message(String content, long count, String id, String category, String type, String userId) {
        json = new JSONObject().put("content", content).put("count", count).put("id", id).put("category", category).put("type", type).put("userId", userId);
    }

    public String toString() {
        return json.toString();
    }
}
