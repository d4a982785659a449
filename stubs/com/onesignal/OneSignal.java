/*
 * Stand-in for the OneSignal push service's client, which can't be had here: it keeps what the
 * app registers and hands an opened notification to the registered handler, as the service does
 * when a user taps one. The real client also talks to the push servers; this one does not.
 */
package com.onesignal;

import android.content.Context;

import org.json.JSONObject;

public class OneSignal {

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    private static NotificationOpenedHandler openedHandler;

    public static Builder startInit(Context context) {
        return new Builder();
    }

    /**
     * Delivers an opened notification with this title, body and data to the registered handler,
     * as the push service would.
     */
    public static void notificationOpened(String title, String body, JSONObject additionalData) {
        if (openedHandler == null) return;
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.action = new OSNotificationAction();
        result.action.type = OSNotificationAction.ActionType.Opened;
        result.notification = new OSNotification();
        result.notification.payload = new OSNotificationPayload();
        result.notification.payload.title = title;
        result.notification.payload.body = body;
        result.notification.payload.additionalData = additionalData;
        openedHandler.notificationOpened(result);
    }

    public static class Builder {
        private NotificationOpenedHandler handler;

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            this.handler = handler;
            return this;
        }

        public Builder autoPromptLocation(boolean enable) {
            return this;
        }

        public void init() {
            openedHandler = handler;
        }
    }
}
