package com.calvodex.sdpod.v3api.notification;

/**
 * What one notification request leaves out: converting notification types, sending, and the recipient rows.
 */
public class NotificationTransientObject {
    private boolean skipReplaceNotificationTypes;
    private boolean skipSendNotification;
    private boolean skipAddRecipientDetails;

    public boolean getSkipReplaceNotificationTypes() {
        return skipReplaceNotificationTypes;
    }

    public boolean getSkipSendNotification() {
        return skipSendNotification;
    }

    public boolean getSkipAddRecipientDetails() {
        return skipAddRecipientDetails;
    }
}
