/*
 * Sets up app-wide services and decides when to show the PIN lock screen after the app returns
 * from the background. onCreate registers lifecycle callbacks, initializes the image loader and
 * push notifications; the analytics tracker is created lazily. Other screens set the static flags
 * closingApp, swappingRootAct and launch3rdApp before leaving. onActivityStopped uses them to arm
 * shouldLockWhenBack, and the next onActivityResumed clears them and consumes that flag.
 * Separately, a 2-second timer sets wasInBackground unless it is stopped first, and a resume with
 * that flag set restarts login.
 */
package com.lorsara.cloud;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.bumptech.glide.request.target.ViewTarget;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;
import com.lorsara.afile.IntroActivity;
import com.lorsara.afile.LoginProcess;
import com.lorsara.afile.MainActivity;
import com.lorsara.afile.MessageInfoActivity;
import com.lorsara.afile.ScreenLockActivity;
import com.lorsara.afile.StartActivity;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class EnShareApplication extends Application
{
    private  Tracker mTracker;
    /**
     * The timer and task are both kept so stopActivityTransitionTimer can cancel either.
     */
    private Timer mActivityTransitionTimer;
    private TimerTask mActivityTransitionTimerTask;
    /**
     * Set on the timer's thread and read in onActivityResumed; only stopActivityTransitionTimer
     * clears it.
     */
    public boolean wasInBackground;
    /**
     * Delay in ms before a pending transition counts as the app having gone to the background.
     */
    private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;
    /**
     * Set in onActivityStopped when the app leaves the foreground, and cleared by the next resume,
     * which then decides whether to lock.
     */
    private boolean shouldLockWhenBack = false;

    private static final String TAG = "EnShareApp";
    /**
     * One-shot flags cleared on the next resume. closingApp blocks arming the lock, and
     * swappingRootAct lets it arm even when neither MainActivity nor LoginActivity is alive.
     */
    private static boolean swappingRootAct, closingApp;
    /**
     * Only whether it is null is read: any value blocks arming the lock until the next resume
     * clears it.
     */
    private static String launch3rdApp;

    /**
     * synchronized so that concurrent first calls create a single tracker.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            // To enable debug logging use: adb shell setprop log.tag.GAv4 DEBUG
            mTracker = analytics.newTracker(R.xml.tracker_config);
        }
        return mTracker;
    }

    /**
     * After 2000 ms the task sets wasInBackground; calling stopActivityTransitionTimer within that
     * window prevents it.
     */
    public void startActivityTransitionTimer() {
        this.mActivityTransitionTimer = new Timer();
        this.mActivityTransitionTimerTask = new TimerTask() {
            public void run() {
                EnShareApplication.this.wasInBackground = true;
            }
        };

        this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask,
                MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    /**
     * The null checks allow a stop before any start; the flag is cleared even if the task has
     * already run.
     */
    public void stopActivityTransitionTimer() {
        if (this.mActivityTransitionTimerTask != null) {
            this.mActivityTransitionTimerTask.cancel();
        }

        if (this.mActivityTransitionTimer != null) {
            this.mActivityTransitionTimer.cancel();
        }

        this.wasInBackground = false;
    }

    public static void setSwappingRoot(){
        swappingRootAct = true;
    }

    public static void setLaunch3rdApp(String pkgName){
        EnShareApplication.launch3rdApp = pkgName;
    }

    /**
     * Setting closingApp first keeps the activities stopped during shutdown from arming the lock.
     * On API 16+ finishAffinity ends the task; older versions restart MainActivity with CLEAR_TOP
     * and a close_app extra.
     */
    static public void closeApp(Activity act){
        EnShareApplication.closingApp = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            act.finishAffinity();
        } else {
            Intent intent = new Intent(act, MainActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("close_app", true);
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            act.startActivity(intent);
        }
    }

    @Override public void onCreate() {
        // Resets the static flags when the process starts.
        EnShareApplication.closingApp = false;
        EnShareApplication.swappingRootAct = false;
        EnShareApplication.launch3rdApp = null;
        // Glide then keeps its request in the view tag under this id, leaving the plain view tag
        // free.
        ViewTarget.setTagId(R.id.glide_tag);
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            @Override
            public void onActivityStarted(Activity activity) {}

            @Override
            public void onActivityResumed(Activity activity) {
                Log.d(TAG, activity.getClass().getSimpleName() + " resumed ");
                if (EnShareApplication.closingApp) {
                    EnShareApplication.closingApp = false;
                }

                if (EnShareApplication.swappingRootAct){
                    EnShareApplication.swappingRootAct = false;
                }

                if (EnShareApplication.launch3rdApp != null){
                    EnShareApplication.launch3rdApp = null;
                }

                // The lock flag is consumed here whatever the outcome. StartActivity never locks,
                // and IntroActivity locks only when IntroActivity.isFromMain() returns true.
                if (shouldLockWhenBack) {
                    shouldLockWhenBack = false;
                    boolean shouldShowLock = false;
                    if (activity instanceof StartActivity) {
                        shouldShowLock = false;
                    } else if (activity instanceof IntroActivity) {
                        shouldShowLock = IntroActivity.isFromMain();
                    } else {
                        shouldShowLock = true;
                    }

                    // The lock shows only when a PIN is enabled and a stored code loads.
                    if (shouldShowLock && ScreenLockActivity.getPinEnable(EnShareApplication.this)){
                        int[] code = ScreenLockActivity.loadPin(EnShareApplication.this);
                        if (code != null) {
                            Log.i(TAG, "show lock for awake...");
                            Intent intent = new Intent(activity, ScreenLockActivity.class);
                            activity.startActivity(intent);
                            // If the resumed screen is itself the lock screen, it is finished, so
                            // the new instance replaces it instead of stacking on top.
                            if (activity instanceof ScreenLockActivity) activity.finish();
                        }
                    }
                }

                // wasInBackground is not cleared here, so each resume restarts login until
                // stopActivityTransitionTimer resets it.
                if (EnShareApplication.this.wasInBackground){
                    new LoginProcess().startlogin(activity);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Log.d(TAG, activity.getClass().getSimpleName() + " stopped ");
                // While closing, pending flags are dropped so the shutdown does not arm the lock.
                if (EnShareApplication.closingApp){
                    if (EnShareApplication.swappingRootAct){
                        EnShareApplication.swappingRootAct = false;
                    }
                    if (shouldLockWhenBack) shouldLockWhenBack = false;
                } else if (!shouldLockWhenBack &&
                        (MainActivity.isAlive() || LoginActivity.isAlive() || EnShareApplication.swappingRootAct) &&
                        !isAppOnForeground(EnShareApplication.this) &&
                        EnShareApplication.launch3rdApp == null) {
                    Log.i(TAG, "set lock when awake...");
                    shouldLockWhenBack = true;
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        // Callbacks are registered before super.onCreate and before any activity is created, so
        // the first activity is seen too.
        super.onCreate();
        initImageLoader(getApplicationContext());

        // The opened-handler is attached before init, so taps on notifications are routed to it.
        OneSignal.startInit(this)
                .setNotificationOpenedHandler(new EnShareApplication.ExampleNotificationOpenedHandler())
                .autoPromptLocation(true)
                .init();
    }

    /**
     * Logs the custom key and button id, then opens MessageInfoActivity with the notification's
     * title and body.
     */
    private class ExampleNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
        /**
         * Callback to implement in your app to handle when a notification is opened from the Android status bar or
         * a new one comes in while the app is running.
         *
         * @param result The message and any available action results.
         */
        // This fires when a notification is opened by tapping on it.
        @Override
        public void notificationOpened(OSNotificationOpenResult result) {

                OSNotificationAction.ActionType actionType = result.action.type;
                JSONObject data = result.notification.payload.additionalData;
                String title = result.notification.payload.title;
                String message = result.notification.payload.body;

            if (data != null) {
                // optString with a null fallback returns null when the key is absent, which skips
                // the log.
                String customKey = data.optString("customkey", null);
                if (customKey != null)
                    Log.i("OneSignalExample", "customkey set with value: " + customKey);
            }

            if (actionType == OSNotificationAction.ActionType.ActionTaken)
                Log.i("OneSignalExample", "Button pressed with id: " + result.action.actionID);

            Intent intent = new Intent(EnShareApplication.this, MessageInfoActivity.class);
            // NEW_TASK is needed because the start comes from the Application context;
            // REORDER_TO_FRONT brings an existing MessageInfoActivity forward instead of stacking
            // another.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("pushmessage", true);
            intent.putExtra("title",title);
            intent.putExtra("message",message);
            startActivity(intent);
        }
    }

    /**
     * Configures the shared ImageLoader with two threads in FIFO order and a 20 MB LRU memory
     * cache. Images are decoded at most 300x300 in RGB_565 (2 bytes per pixel), so one full-size
     * entry is 180,000 bytes and the cache holds about 116 of them.
     */
    public static void initImageLoader(Context context) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading()
                .showStubImage(R.drawable.photo_l)
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPoolSize(2)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .memoryCache(new LruMemoryCache(20 * 1024 * 1024))
                .memoryCacheSize(20 * 1024 * 1024)
                .memoryCacheExtraOptions(300, 300)
                .denyCacheImageMultipleSizesInMemory()
                .defaultDisplayImageOptions(options)
                .build();
        imageLoader.init(config);
    }

    /**
     * Returns the top activity's simple name, e.g. "com.lorsara.afile.MainActivity" gives
     * "MainActivity".
     */
    private static String getTopActivity(Context context){
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        ComponentName componentInfo = taskInfo.get(0).topActivity;
        String str = componentInfo.getClassName();
        Log.d(TAG, "CURRENT Activity ::"+ str);
        // split takes a regex, so the dot is escaped; an unescaped "." would match every
        // character.
        String[] strAry = str.split("\\.");
        str = strAry[strAry.length-1];
        return str;
    }

    /**
     * True only when a process whose name equals the package name has IMPORTANCE_FOREGROUND; a
     * null list counts as background, and processes with a suffixed name such as ":service" never
     * match.
     */
    private static boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = context.getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
}
