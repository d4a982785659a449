package com.lorsara.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.lorsara.settings.Config;
import com.lorsara.stubs.DeviceServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Runs the app in Robolectric, its host here, from the launcher: the application, then the
 * launcher's activity, then each screen that the app opens, as the system would. It prints each
 * screen's name and saves a PNG of it under target/screens/. With -Deventmesh=FOLDER it first
 * starts the device stand-in on FOLDER (port 9000, user admin, password admin) and launches with
 * EventMesh's extras for it. It checks nothing: it only plays the host's part.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private static final long QUIET_MS = 8000;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Config.SD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        DeviceServer device = null;
        String folder = System.getProperty("eventmesh");
        if (folder != null && !folder.isEmpty()) {
            device = new DeviceServer(new File(folder), 9000, "admin", "admin");
            device.start();
            String address = System.getProperty("device.address", "127.0.0.1") + ":" + device.getPort();
            launch.putExtra("EventMesh", true).putExtra("strIP", address)
                    .putExtra("strUser", "admin").putExtra("strPassword", "admin");
        }
        File screens = new File("target/screens");
        screens.mkdirs();
        for (File old : screens.listFiles()) old.delete();
        int count = 0;
        Intent next = launch;
        while (next != null) {
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, next).setup().get();
            count++;
            System.out.println("screen " + count + ": " + screen.getSimpleName());
            next = waitForNextScreen(app, activity, new File(screens, count + "-" + screen.getSimpleName() + ".png"));
        }
        if (device != null) device.stop();
    }

    /** Lets the screen run until it opens another one, saving a picture of it on the way. */
    private static Intent waitForNextScreen(Application app, Activity activity, File png) throws Exception {
        long end = System.currentTimeMillis() + QUIET_MS;
        boolean saved = false;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (!saved && (next != null || System.currentTimeMillis() > end - QUIET_MS / 2)) {
                save(activity, png);
                saved = true;
            }
            if (next != null && next.getComponent() != null) return next;
            Thread.sleep(50);
        }
        return null;
    }

    private static void save(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
