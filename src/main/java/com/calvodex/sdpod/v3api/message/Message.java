/*
 * Holds one API message's error code and message key, both fixed when it is made, for a response
 * to report.
 */
package com.calvodex.sdpod.v3api.message;

/**
 * One API message: error code and message key.
 */
public class Message {
    private final int errorCode;
    private final String message;

    public Message(int errorCode, String message, String field) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
