package com.lorsara.afile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.lorsara.http.TransferAgent;
import com.lorsara.settings.Config;

import org.json.JSONObject;

/**
 * Logs in to the storage device and keeps the last good login, so that the next start logs in
 * again with it.
 */
public class LoginProcess {

    public static final int DEVICE_PORT = 9000;
    public static final String PREF_NAME = "DeviceLogin";
    public static final String PREF_IP = "ip", PREF_USER = "user", PREF_PASS = "pass";

    /**
     * Logs in again, off the UI thread, with the saved login, if there is one.
     */
    public void startlogin(Activity activity) {
        final SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        final String ip = prefs.getString(PREF_IP, null);
        if (ip == null) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                login(ip, prefs.getString(PREF_USER, ""), prefs.getString(PREF_PASS, ""));
            }
        }).start();
    }

    /**
     * Points Config at the device at address (a host, or host:port; the port is 9000 by default)
     * and logs in. On success the disks, the first disk and the account's mode are set. Blocks
     * until the device answers.
     */
    public static boolean login(String address, String user, String password) {
        String host = address.contains(":") ? address : address + ":" + DEVICE_PORT;
        Config.downloadIP = "http://" + host + "/";
        Config.apiIP = Config.downloadIP + "api/";
        JSONObject body = new JSONObject();
        try {
            body.put("User", user);
            body.put("Password", password);
        } catch (Exception e) {
            return false;
        }
        TransferAgent.sendRequest(Config.apiIP, "Login", body.toString());
        TransferAgent.waitToResponse();
        JSONObject answer = TransferAgent.mResponse;
        if (answer == null || !"OK".equals(answer.optString("Result")) || TransferAgent.mUsbPath.isEmpty())
            return false;
        Config.partition = TransferAgent.mUsbPath.get(0);
        Config.user_mode = answer.optString("Mode", "admin");
        return true;
    }

    public static void saveLogin(Context context, String address, String user, String password) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(PREF_IP, address).putString(PREF_USER, user).putString(PREF_PASS, password).apply();
    }
}
