/* Stand-in for the OneSignal client (see OneSignal): a received notification. */
package com.onesignal;

public class OSNotification {
    public OSNotificationPayload payload;
}
