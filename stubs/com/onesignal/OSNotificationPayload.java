/* Stand-in for the OneSignal client (see OneSignal): a notification's content. */
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
    public String title;
    public String body;
    public JSONObject additionalData;
}
