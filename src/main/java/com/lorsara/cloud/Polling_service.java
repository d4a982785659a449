/*
 * Runs one timer that posts an empty KeepAlive action to the device at once and then every 30 s
 * until the service is destroyed.
 */
package com.lorsara.cloud;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.lorsara.http.TransferAgent;
import com.lorsara.settings.Config;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps the device session alive while transfers run, with a KeepAlive action every 30 s.
 */
public class Polling_service extends Service {
    private static final long PERIOD_MS = 30000;
    private Timer timer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The timer is made only once, so repeated startService calls add no extra keep-alive
        // tasks.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        TransferAgent.post(Config.apiIP + "KeepAlive", "{}");
                    } catch (Exception e) {
                        Log.e("Polling_service", "keep-alive failed: " + e);
                    }
                }
            }, 0, PERIOD_MS);
        }
        // The system does not restart the service if the process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (timer != null) timer.cancel();
        timer = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
