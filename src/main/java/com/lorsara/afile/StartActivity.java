/*
 * Runs the splash screen when the app starts. It records the screen size and a tablet flag in
 * Config, draws under a transparent status bar where the API level allows, and plays a raw video
 * full screen. It also applies the saved language and starts LoginProcess. A Timer then calls
 * exitSplash after 4600 ms. exitSplash sends EventMesh launch extras to LoginActivity; otherwise
 * it opens IntroActivity on first run or MainActivity. Static helpers test for tablet size and for
 * a launcher shortcut.
 */
package com.lorsara.afile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.lorsara.Utilities.Utilities;
import com.lorsara.afile.database.TinyDB;
import com.lorsara.cloud.LoginActivity;
import com.lorsara.cloud.R;
import com.lorsara.settings.Config;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * StartActivity
 * <p/>
 * The screen which starts up when the app
 * is first loaded.
 */
public class StartActivity extends AppCompatActivity{

    /** Timeout of the splash screen */
    private static final long SPLASH_TIMEOUT = 4600;

    /**
     * Full-screen video view that plays the splash clip.
     */
    private VideoView img;

    /**
     * Kept in a field so onDestroy can cancel the pending exitSplash.
     */
    private Timer splashTimer;

    /**
     * Gets the width and height of the screen,
     * write on the Config in order to form a basic UI.
     * Also set the status bar transparent on higher
     * versions of android.
     *
     * @param savedInstanceState
     */
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Config.vWidth = metrics.widthPixels;
        Config.vHeight = metrics.heightPixels;
        // Screen size and tablet flag are written into static Config fields for use when the basic
        // UI is laid out.
        Config.istablet = isTablet(this);

        // From Jelly Bean on, the layout extends under the status bar. From Lollipop on, the bar
        // itself is also made transparent.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            this.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.getWindow().setStatusBarColor(Color.TRANSPARENT);
            }
        }
        setContentView(R.layout.activity_start);
        setupWelcomeGif();

        // The activity's own Configuration is changed in place and pushed back with
        // updateConfiguration below.
        Configuration config = getResources().getConfiguration();

        //Set app language
        String language = Utilities.getLanguage(this);
        // Only "TW", "EN" and "AUTO" change the locale; any other stored value leaves it as it is.
        // "AUTO" copies the system locale.
        if (language.equals("TW"))
            config.locale = Locale.TRADITIONAL_CHINESE;
        else if (language.equals("EN"))
            config.locale = Locale.ENGLISH;
        else if (language.equals("AUTO"))
            config.locale = Resources.getSystem().getConfiguration().locale;

        getResources().updateConfiguration(config, getResources().getDisplayMetrics());

        // Login is started now, before the splash timer fires.
        new LoginProcess().startlogin(this);

        // exitSplash runs on the Timer's own background thread after SPLASH_TIMEOUT, which is 4600
        // ms. It starts the next activity and finishes this one from there.
        splashTimer = new Timer();
        splashTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                exitSplash();
            }
        }, SPLASH_TIMEOUT);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the Timer drops the scheduled task, so a splash destroyed early never
        // launches the next screen.
        if(splashTimer != null)
            splashTimer.cancel();
        super.onDestroy();
    }

    private void exitSplash() {
        // Check for EventMesh
        Intent start = getIntent();
        // The boolean extra "EventMesh" picks the branch. Without it, the default is false and the
        // normal startup path runs.
        boolean fromEventMesh = start.getBooleanExtra("EventMesh", false);

        if (fromEventMesh) {
            String strIP = start.getStringExtra("strIP");
            String strUser = start.getStringExtra("strUser");
            String strPassword = start.getStringExtra("strPassword");
            String strUID = start.getStringExtra("strUID");
            boolean isLocal = start.getBooleanExtra("isLocal", false);

            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("strUser", strUser);
            bundle.putString("strPass",strPassword);
            bundle.putString("strIp", strIP);
            bundle.putString("strUid", strUID);
            bundle.putBoolean("islocal", isLocal);
            // "isFromEnMesh" tells LoginActivity that the credentials came from an EventMesh
            // launch. Note that the extras are renamed on the way: strPassword becomes strPass,
            // strIP becomes strIp, and so on.
            bundle.putBoolean("isFromEnMesh", true);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // The forwarded extras are removed from this activity's intent, so a later getIntent
            // no longer carries them. "etName" is also removed, although it is never read here.
            start.removeExtra("etName");
            start.removeExtra("strIP");
            start.removeExtra("strUser");
            start.removeExtra("strPassword");
            start.removeExtra("strUID");
            start.removeExtra("EventMesh");
            start.removeExtra("isLocal");
        }else {
            TinyDB db = new TinyDB(this);
            // If the PREF_INTRO_STARTED flag reads false, the intro is shown instead of the main
            // screen.
            boolean hasLaunched = db.getBoolean("PREF_INTRO_STARTED");
            if (!hasLaunched) startActivity(new Intent(this, IntroActivity.class));
            else {
                // When the PIN lock is enabled, MainActivity gets `askpin=true`; otherwise it is
                // started with no extras.
                if (ScreenLockActivity.getPinEnable(this)) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("askpin", true);
                    intent.putExtras(bundle);
                    intent.setClass(this, MainActivity.class);
                    startActivity(intent);
                } else {
                    startActivity(new Intent(this, MainActivity.class));
                }
            }
        }
        // finish runs on every branch, so the splash never stays in the back stack.
        finish();
    }

    private void setupWelcomeGif() {

        // Builds an android.resource URI that points at the raw resource `R.raw.star` in this
        // package.
        String uriPath = "android.resource://" + getPackageName() + "/" + R.raw.star;
        img = (VideoView) findViewById(R.id.img_welcome);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The video view is sized to the full display in pixels, read again here rather than taken
        // from Config.
        img.setLayoutParams(new LinearLayout.LayoutParams(metrics.widthPixels, metrics.heightPixels));
        img.setVideoURI(Uri.parse(uriPath));
        img.start();
    }

    public static boolean isTablet(Context context) {
        // Keeps only the screen-size bits of screenLayout, so both LARGE and XLARGE sizes count as
        // a tablet.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Reads the app's label and queries the launcher favorites provider for rows whose title
     * equals it. Any matching row means true. If the label lookup throws, `title` stays null.
     */
    public static boolean hasShortcut(Context context) {
        String title = null;
        int apilevel = Build.VERSION.SDK_INT;
        String uriStr;

        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            title = pm.getApplicationLabel(ai).toString();
        } catch (Exception e) {
        }

        // SDK_INT is compared as a double, so only API level 1 takes the first URI; every higher
        // level uses the launcher2 provider.
        if (apilevel < 2.0) {
            uriStr = "content://com.android.launcher.settings/favorites?notify=true";
        } else {
            uriStr = "content://com.android.launcher2.settings/favorites?notify=true";
        }
        Uri CONTENT_URI = Uri.parse(uriStr);
        // try-with-resources closes the cursor. A null cursor or zero rows falls through to false.
        try (Cursor c = context.getContentResolver().query(CONTENT_URI, null,
                "title=?", new String[]{title}, null)) {
            if (c != null && c.getCount() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the package's versionName string, or "1.1" if the package is not found.
     */
    public String getCurrentVersionCode() {

        PackageManager pm = getPackageManager();
        String pkgName = getPackageName();
        try {
            return pm.getPackageInfo(pkgName, 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            return "1.1";
        }
    }

}
