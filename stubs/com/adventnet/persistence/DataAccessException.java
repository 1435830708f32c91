// Stand-in for the persistence framework: a failed store operation with its error code.
package com.adventnet.persistence;

public class DataAccessException extends Exception {
    public static final int DEFAULT_ERROR = -9999;
    public static final int DUPLICATE_ENTRY = 1062;
    public static final int NO_REFERENCED_ROW = 1452;
    public static final int BAD_NULL = 1048;

    private final int errorCode;

    public DataAccessException(String message) {
        this(message, DEFAULT_ERROR);
    }

    public DataAccessException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
