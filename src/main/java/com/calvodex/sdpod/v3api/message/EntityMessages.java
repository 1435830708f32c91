/*
 * Wraps one failed call as a list holding a single message, built from the exception's error code,
 * message key and field name. getMessages returns that list itself.
 */
package com.calvodex.sdpod.v3api.message;

import com.calvodex.sdpod.v3api.SDPAPIException;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages an API call answers for one entity.
 */
public class EntityMessages {
    private final List<Message> messages = new ArrayList<>();

    public EntityMessages(SDPAPIException failure) {
        messages.add(new Message(failure.getErrorCode(), failure.getMessage(), failure.getFieldName()));
    }

    public List getMessages() {
        return messages;
    }
}
