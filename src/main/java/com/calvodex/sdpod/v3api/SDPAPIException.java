package com.calvodex.sdpod.v3api;

/**
 * An API call refused or failed: the message key, the API error code and the field at fault.
 */
public class SDPAPIException extends Exception {
    private final int errorCode;
    private final String fieldName;

    public SDPAPIException(int errorCode) {
        this(null, null, errorCode, null);
    }

    public SDPAPIException(String messageKey, int errorCode) {
        this(messageKey, null, errorCode, null);
    }

    public SDPAPIException(int errorCode, String fieldName) {
        this(null, null, errorCode, fieldName);
    }

    public SDPAPIException(String messageKey, Object messageArg, int errorCode, String fieldName) {
        super(messageKey);
        this.errorCode = errorCode;
        this.fieldName = fieldName;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getFieldName() {
        return fieldName;
    }
}
