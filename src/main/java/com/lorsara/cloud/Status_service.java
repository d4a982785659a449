package com.lorsara.cloud;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.lorsara.Utilities.EditModeUtility;
import com.lorsara.Utilities.StatusThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the transfer queue: one StatusThread works through StatusActivity.running_status from
 * position 0 while Polling_service keeps the device session alive.
 */
public class Status_service extends Service {

    /** One id a queued transfer, parallel to StatusActivity.running_status */
    public static ArrayList<Integer> threadIDs = new ArrayList<>();
    /** The one worker; StatusActivity stops its transfer when that entry is removed */
    static StatusThread worker;

    /**
     * Queues a transfer and starts the service. A download takes a device path and the local
     * folder to save into; an upload takes a local path and no folder.
     */
    public static void addTransfer(Context context, String filename, String downloadPath, int type) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("filename", filename);
        entry.put("downloadPath", downloadPath == null ? "" : downloadPath);
        entry.put("type", type);
        entry.put("currentFileSize", 0L);
        entry.put("totalFileSize", -1L);
        entry.put("isUploadSuccess", false);
        synchronized (EditModeUtility.waitForUpdatePositionLock) {
            StatusActivity.running_status.add(entry);
            StatusActivity.running_status_type.add(String.valueOf(type));
            StatusActivity.running_status_show.add(filename.substring(filename.lastIndexOf('/') + 1));
            threadIDs.add(threadIDs.size());
        }
        context.startService(new Intent(context, Status_service.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        StatusActivity.Context = getApplicationContext();
        synchronized (EditModeUtility.waitForUpdatePositionLock) {
            if (!threadIDs.isEmpty() && (worker == null || !worker.isAlive() || !worker.flag)) {
                startService(new Intent(this, Polling_service.class));
                worker = new StatusThread(intent, startId, 0, null, StatusThread.DOWNLOAD_TYPE);
                worker.start();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
