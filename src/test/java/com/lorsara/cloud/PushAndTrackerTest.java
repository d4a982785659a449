/*
 * Checks push messages and the analytics tracker. OneSignal.notificationOpened must start
 * MessageInfoActivity with the title and body, and store each message exactly once in the list
 * that MessageInfoActivity.loadMessages returns. MessageCenterActivity must list stored messages
 * and reopen them. The tracker test turns on dry run so that hits are only logged, then reads
 * screenview hits from the GAv4 log tag.
 */
package com.lorsara.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.lorsara.AppTest;
import com.lorsara.afile.ExplorerActivity;
import com.lorsara.afile.MessageCenterActivity;
import com.lorsara.afile.MessageInfoActivity;
import com.lorsara.http.TransferAgent;
import com.onesignal.OneSignal;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;

/** Jobs 15 and 17: push messages and the analytics tracker. */
public class PushAndTrackerTest extends AppTest {

    /**
     * Returns the text shown by the TextView with that id.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void anOpenedPushIsShownAndKeptForTheMessageCenter() {
        // The third argument is null; only the title and body are checked.
        OneSignal.notificationOpened("Backup done", "All files are on the device", null);
        MessageInfoActivity info = launchNext(MessageInfoActivity.class);
        assertEquals("Backup done", text(info, R.id.message_title));
        assertEquals("All files are on the device", text(info, R.id.message_body));

        MessageCenterActivity center = Robolectric.buildActivity(MessageCenterActivity.class).setup().get();
        ListView list = center.findViewById(R.id.message_list);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        MessageInfoActivity again = launchNext(MessageInfoActivity.class);
        assertEquals("All files are on the device", text(again, R.id.message_body));
        // Reopening from the center must not store a second copy, so the count stays at 1.
        assertEquals("a message opened from the center is not kept twice", 1, MessageInfoActivity.loadMessages(app).size());
    }

    @Test
    public void aPushThatReachesTheOpenScreenIsShownAndEachIsKeptOnce() {
        OneSignal.notificationOpened("First", "one", null);
        ActivityController<MessageInfoActivity> info = Robolectric.buildActivity(MessageInfoActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        OneSignal.notificationOpened("Second", "two", null);
        // A second push while the screen is open arrives through onNewIntent and must replace the
        // shown text.
        info.newIntent(shadowOf(app).getNextStartedActivity());
        assertEquals("Second", text(info.get(), R.id.message_title));
        assertEquals("two", text(info.get(), R.id.message_body));
        // After recreate the screen must still show the latest message, "two", not the first one.
        info.recreate();
        assertEquals("two", text(info.get(), R.id.message_body));
        assertEquals(2, MessageInfoActivity.loadMessages(app).size());
    }

    @Test
    public void theTrackerIsMadeOnceAndTheMainScreensSendTheirViews() throws Exception {
        EnShareApplication application = (EnShareApplication) app;
        Tracker tracker = application.getDefaultTracker();
        assertNotNull(tracker);
        // Repeated calls must return the same tracker object.
        assertSame(tracker, application.getDefaultTracker());

        // a dry run logs each hit instead of sending it
        GoogleAnalytics.getInstance(app).setDryRun(true);
        TransferAgent.mUsbPath = new ArrayList<>();
        Robolectric.buildActivity(ExplorerActivity.class).setup();
        Robolectric.buildActivity(DocumentActivity.class).setup();
        // Each screen's name appears in its screenview hit as the cd parameter followed by a
        // comma.
        idleUntil(() -> screenViews().contains("cd=ExplorerActivity,") && screenViews().contains("cd=DocumentActivity,"));
    }

    private static String screenViews() {
        StringBuilder views = new StringBuilder();
        // Keeps only screenview hits, one per line, so that other hit types cannot satisfy the
        // contains checks.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4"))
            if (item.msg.contains("t=screenview")) views.append(item.msg).append('\n');
        return views.toString();
    }
}
