package com.calvodex.sdpod.v3api.notification;

import com.calvodex.sdpod.v3api.EntityOperation;

/**
 * The convenience operations of notifications, by their API names.
 */
public enum NotificationConvenienceOperations {
    REPLY_TEMPLATES("reply_templates"), NOTIFICATION_TEMPLATES("notification_templates"), UPDATE_SCOPE("update_scope");

    private final String apiName;

    NotificationConvenienceOperations(String apiName) {
        this.apiName = apiName;
    }

    /** The operation of that name, or null when the request is not a notification convenience operation. */
    public static NotificationConvenienceOperations getOperation(String name, String param, EntityOperation operation) {
        for (NotificationConvenienceOperations each : values()) {
            if (each.apiName.equals(name)) {
                return each;
            }
        }
        return null;
    }
}
