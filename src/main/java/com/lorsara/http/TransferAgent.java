/*
 * Each sendRequest first waits for the request before it, clears mResponse, and posts the action
 * on a new thread; waitToResponse joins that thread, after which mResponse holds the answer or
 * null. handleAnswer copies parts of some answers into the static fields before mResponse is set.
 * So a caller who sees a non-null mResponse also sees those fields updated. Failures are logged
 * and leave mResponse null.
 */
package com.lorsara.http;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends the device's REST actions (POST apiIP + action with a JSON body) one at a time and keeps
 * what their answers hold. sendRequest starts the request on its own thread; waitToResponse
 * waits for its answer.
 */
public class TransferAgent {
    private static final String TAG = "TransferAgent";
    private static final int TIMEOUT_MS = 15000;

    /** The device's disks, e.g. "usb1", from the Login answer */
    public static List<String> mUsbPath = new ArrayList<>();
    /** Device paths found by the last SearchFileByName */
    public static ArrayList<String> mSearchedFiles = new ArrayList<>();
    /** "OK" or "ERROR", from the last GetFileListByType */
    public static String mGetFileListByTypeResult = "";
    /** The whole answer of the last action, null when it failed */
    public static JSONObject mResponse;

    private static Thread mRequest;

    public static synchronized void sendRequest(final String apiIP, final String action, final String json) {
        // Waiting here keeps requests in order and stops a new request from clearing the previous
        // answer while it is still being filled.
        waitToResponse();
        mResponse = null;
        mRequest = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject answer = new JSONObject(post(apiIP + action, json));
                    handleAnswer(action, answer);
                    mResponse = answer;
                } catch (Exception e) {
                    Log.e(TAG, action + " failed: " + e);
                    // A failed call still leaves these readers a definite result: "ERROR", or no
                    // found files.
                    if (action.equals("GetFileListByType")) mGetFileListByTypeResult = "ERROR";
                    if (action.equals("SearchFileByName")) mSearchedFiles = new ArrayList<>();
                }
            }
        });
        mRequest.start();
    }

    public static void waitToResponse() {
        // Copied once so that a sendRequest starting meanwhile can't change which thread is
        // joined. With no request yet, it returns at once.
        Thread request = mRequest;
        if (request == null) return;
        try {
            request.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns without waiting further.
            Thread.currentThread().interrupt();
        }
    }

    private static void handleAnswer(String action, JSONObject answer) throws JSONException {
        // Any Result other than "OK", or no Result at all, counts as failure.
        boolean ok = "OK".equals(answer.optString("Result"));
        if (action.equals("Login") && ok) {
            // Throws if a good Login answer has no UsbPath, which sendRequest then treats as a
            // failed request.
            JSONArray disks = answer.getJSONArray("UsbPath");
            List<String> usbPath = new ArrayList<>();
            for (int i = 0; i < disks.length(); i++) usbPath.add(disks.getString(i));
            // New lists are built and then assigned, so a reader never sees a half-filled list.
            mUsbPath = usbPath;
        } else if (action.equals("SearchFileByName")) {
            ArrayList<String> found = new ArrayList<>();
            JSONArray files = answer.optJSONArray("Files");
            // Search results are taken whatever Result says; a missing Files array gives an empty
            // list.
            for (int i = 0; files != null && i < files.length(); i++) found.add(files.getString(i));
            mSearchedFiles = found;
        } else if (action.equals("GetFileListByType")) {
            mGetFileListByTypeResult = ok ? "OK" : "ERROR";
        }
    }

    public static String post(String url, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Each timeout is 15 s, one for connecting and one for every read.
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        // For an HTTP error status getInputStream throws, so only success bodies are returned. The
        // body is read in 4 KB chunks and decoded as UTF-8.
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) bytes.write(buf, 0, len);
            return bytes.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
