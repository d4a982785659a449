/* Stand-in for the OneSignal client (see OneSignal): what an opened notification carries. */
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification notification;
    public OSNotificationAction action;
}
