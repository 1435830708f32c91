package com.adventnet.servicedesk;

/**
 * A failure of a help-desk operation, with its error code (e.g. 18013 mail sending failed, 18012 wrongly
 * formatted address).
 */
public class ServiceDeskException extends Exception {
    private final int errorCode;

    public ServiceDeskException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public ServiceDeskException(String message, int errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
