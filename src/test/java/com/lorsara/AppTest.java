package com.lorsara;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bumptech.glide.request.target.ViewTarget;
import com.lorsara.afile.ExplorerActivity;
import com.lorsara.cloud.R;
import com.lorsara.cloud.StatusActivity;
import com.lorsara.cloud.Status_service;
import com.lorsara.settings.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Base of the app's tests: Robolectric plays the host, as the launcher and the system would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        // Config reads the external storage folder once a process; Robolectric gives each test a new one
        Config.SD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
        // the transfer queue is static, so it too starts empty as in a new process
        StatusActivity.running_status.clear();
        StatusActivity.running_status_type.clear();
        StatusActivity.running_status_show.clear();
        StatusActivity.history_status.clear();
        StatusActivity.history_status_type.clear();
        StatusActivity.Context = null;
        Status_service.threadIDs.clear();
    }

    /** Glide lets its tag id be set once a process, but each test builds a new Application. */
    @After
    public void resetGlideTagId() throws Exception {
        for (String name : new String[]{"tagId", "isTagUsedAtLeastOnce"}) {
            Field f = ViewTarget.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, name.equals("tagId") ? null : false);
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The collection's list, laid out on a phone's screen so that its rows exist. */
    protected static RecyclerView list(ExplorerActivity explorer) {
        RecyclerView list = explorer.findViewById(R.id.explorer_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    protected static View row(ExplorerActivity explorer, int position) {
        return list(explorer).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The next activity that the app started, created and resumed as the system would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T launchNext(Class<T> expected) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) throw new AssertionError("no activity started, expected " + expected.getSimpleName());
        if (!expected.getName().equals(intent.getComponent().getClassName()))
            throw new AssertionError("started " + intent.getComponent().getClassName() + ", expected " + expected.getName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }
}
