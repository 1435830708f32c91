package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The outcome of an API call: its final status, the result JSON (a record under the entity's name, a list
 * under its plural), the bean handled and, on failure, the messages with their error codes.
 */
public class APIResponse {
    public enum Status { SUCCESS, FAILED }

    private final Status finalStatus;
    private final JSONObject resultJSON;
    private final Object data;
    private final List<EntityMessages> messages = new ArrayList<>();

    public APIResponse(JSONObject resultJSON, Object data) {
        this.finalStatus = Status.SUCCESS;
        this.resultJSON = resultJSON;
        this.data = data;
    }

    public APIResponse(SDPAPIException failure) {
        this.finalStatus = Status.FAILED;
        this.data = null;
        messages.add(new EntityMessages(failure));
        this.resultJSON = new JSONObject().put("response_status", new JSONObject().put("status", "failed")
                .put("status_code", failure.getErrorCode()).put("message", failure.getMessage()).put("field", failure.getFieldName()));
    }

    public Status getFinalStatus() {
        return finalStatus;
    }

    public JSONObject getResultJSON(EntityOperation operation) {
        return resultJSON;
    }

    public Object getData() {
        return data;
    }

    public List getMessages() {
        return messages;
    }
}
