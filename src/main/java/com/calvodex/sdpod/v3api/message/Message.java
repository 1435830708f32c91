package com.calvodex.sdpod.v3api.message;

/**
 * One API message: error code, message key and the field it concerns.
 */
public class Message {
    private final int errorCode;
    private final String message;
    private final String field;

    public Message(int errorCode, String message, String field) {
        this.errorCode = errorCode;
        this.message = message;
        this.field = field;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public String getField() {
        return field;
    }
}
