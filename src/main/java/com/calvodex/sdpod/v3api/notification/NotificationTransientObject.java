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

    public void setSkipReplaceNotificationTypes(boolean skip) {
        skipReplaceNotificationTypes = skip;
    }

    public boolean getSkipSendNotification() {
        return skipSendNotification;
    }

    public void setSkipSendNotification(boolean skip) {
        skipSendNotification = skip;
    }

    public boolean getSkipAddRecipientDetails() {
        return skipAddRecipientDetails;
    }

    public void setSkipAddRecipientDetails(boolean skip) {
        skipAddRecipientDetails = skip;
    }
}
