package com.lorsara.Utilities;

import com.lorsara.cloud.StatusActivity;
import com.lorsara.debug_log.FileUtil;
import com.lorsara.http.TransferAgent;
import com.lorsara.settings.Config;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Moves the files of the transfer queue between this phone and the device. Each transfer keeps
 * currentFileSize and totalFileSize of its StatusThread's entry up to date; a failed one ends its
 * entry at once and marks it failed.
 */
public class EditModeUtility {

    /** Guards the parallel transfer lists while entries move from running to history */
    public static final Object waitForUpdatePositionLock = new Object();
    /** The icon of a failed transfer in the history */
    public static final String ICON_FAILED = "3";
    private static final int TIMEOUT_MS = 15000;
    private static final long PROGRESS_STEP = 64 * 1024;

    /**
     * Downloads the device path filename (e.g. "/usb1/docs/a.pdf") into the folder downloadPath.
     */
    public static void downloadFile2(String filename, String downloadPath, StatusThread thread) {
        Map<String, Object> entry = thread.item;
        String name = filename.substring(filename.lastIndexOf('/') + 1);
        File target = new File(downloadPath, name), written = null;
        HttpURLConnection conn = null;
        try {
            target.getParentFile().mkdirs();
            URL url = new URL(Config.downloadIP + Utilities.UrlEnCode(filename.replaceFirst("^/+", "")));
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            entry.put("totalFileSize", conn.getContentLengthLong());
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(written = target)) {
                copy(in, out, thread);
            }
            entry.put("totalFileSize", entry.get("currentFileSize"));
            FileUtil.writeLogToFile("Downloaded " + filename);
        } catch (Exception e) {
            FileUtil.writeLogToFile("Download failed " + filename + ": " + e);
            // only what this download wrote goes: a 404 leaves a file of the same name alone
            if (written != null) written.delete();
            synchronized (waitForUpdatePositionLock) {
                int index = StatusActivity.running_status.indexOf(entry);
                if (index >= 0) StatusActivity.running_status_type.set(index, ICON_FAILED);
            }
            entry.put("currentFileSize", entry.get("totalFileSize"));
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Uploads the local file filename to the device's first disk, under its own name.
     */
    public static void uploadAFile2(String filename, StatusThread thread) {
        Map<String, Object> entry = thread.item;
        File source = new File(filename);
        HttpURLConnection conn = null;
        boolean success = false;
        try {
            entry.put("totalFileSize", source.length());
            String remote = TransferAgent.mUsbPath.get(0) + "/" + source.getName();
            conn = (HttpURLConnection) new URL(Config.downloadIP + Utilities.UrlEnCode(remote)).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("PUT");
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(source.length());
            try (InputStream in = new FileInputStream(source); OutputStream out = conn.getOutputStream()) {
                copy(in, out, thread);
            }
            success = conn.getResponseCode() / 100 == 2;
            FileUtil.writeLogToFile("Upload " + (success ? "done " : "refused ") + filename);
        } catch (Exception e) {
            FileUtil.writeLogToFile("Upload failed " + filename + ": " + e);
        } finally {
            if (conn != null) conn.disconnect();
        }
        entry.put("isUploadSuccess", success);
        entry.put("currentFileSize", entry.get("totalFileSize"));
    }

    /**
     * Asks the device to add the device path to its list of that type (DOCUMENT, MUSIC, VIDEO or
     * PICTURE).
     */
    public static void AddFileIntoList(String type, String path) {
        JSONObject body = new JSONObject();
        try {
            body.put("FileType", type);
            body.put("FilePath", path);
        } catch (Exception e) {
            return;
        }
        TransferAgent.sendRequest(Config.apiIP, "AddFileIntoList", body.toString());
        TransferAgent.waitToResponse();
    }

    /**
     * Copies while keeping the entry's currentFileSize, and the transfers list, up to date; stops
     * with an exception once the transfer was removed from the queue (the thread's removeFlag).
     */
    private static void copy(InputStream in, OutputStream out, StatusThread thread) throws Exception {
        byte[] buf = new byte[8192];
        long done = 0, shown = 0;
        int len;
        thread.item.put("currentFileSize", done);
        while ((len = in.read(buf)) != -1) {
            if (thread.removeFlag) throw new IOException("removed from the queue");
            out.write(buf, 0, len);
            done += len;
            thread.item.put("currentFileSize", done);
            if (done - shown >= PROGRESS_STEP) {
                shown = done;
                thread.handler.sendEmptyMessage(0);
            }
        }
    }
}
