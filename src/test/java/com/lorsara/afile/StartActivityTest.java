/*
 * Covers the splash routes and the intro under Robolectric. Each case seeds state first: TinyDB's
 * PREF_INTRO_STARTED flag and the lock settings in the ScreenLockPin4 preferences. It then runs
 * the splash until it finishes and follows the started activities with launchNext to check the
 * route taken. The first start goes to the intro and then to main, a later start goes straight to
 * main, and main carries askpin only when the lock is on.
 */
package com.lorsara.afile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lorsara.AppTest;
import com.lorsara.afile.database.TinyDB;
import com.lorsara.settings.Config;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 1 and 2: the splash, its routes, and the intro. */
public class StartActivityTest extends AppTest {

    private StartActivity splash(Intent intent) throws Exception {
        final StartActivity start = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        // Waits until the splash finishes itself, so its next activity has already been started.
        idleUntil(() -> start.isFinishing());
        return start;
    }

    @Test
    public void firstStartShowsTheSplashThenTheIntroWhoseSkipOpensMain() throws Exception {
        splash(null);
        // The splash is expected to store the screen size in Config before it finishes.
        assertTrue(Config.vWidth > 0 && Config.vHeight > 0);
        IntroActivity intro = launchNext(IntroActivity.class);
        // Idles the main looper so the tutorial's views, including its skip button, exist before
        // the click.
        shadowOf(Looper.getMainLooper()).idle();
        intro.findViewById(com.cleveroad.slidingtutorial.R.id.tvSkip).performClick();
        // Skipping must store the intro-started flag, so that later starts go straight to main.
        assertTrue(new TinyDB(app).getBoolean("PREF_INTRO_STARTED"));
        assertTrue(intro.isFinishing());
        MainActivity main = launchNext(MainActivity.class);
        assertFalse(main.getIntent().hasExtra("askpin"));
    }

    @Test
    public void laterStartWithTheLockOnOpensMainWhichAsksForThePin() throws Exception {
        new TinyDB(app).putBoolean("PREF_INTRO_STARTED", true);
        // Writes a stored pin and the enabled flag straight into the lock's preferences; commit
        // makes the write finish before the splash runs.
        app.getSharedPreferences("ScreenLockPin4", Context.MODE_PRIVATE).edit()
                .putString("LockPins", "1=2=3=4").putBoolean("LockEnable", true).commit();
        splash(null);
        MainActivity main = launchNext(MainActivity.class);
        assertTrue(main.getIntent().getBooleanExtra("askpin", false));
        launchNext(ScreenLockActivity.class);
    }

    @Test
    public void askpinWithoutAStoredPinTurnsTheLockOff() throws Exception {
        new TinyDB(app).putBoolean("PREF_INTRO_STARTED", true);
        // The lock is on but no pin is stored.
        ScreenLockActivity.savePinEnable(app, true);
        splash(null);
        launchNext(MainActivity.class);
        assertFalse(ScreenLockActivity.getPinEnable(app));
        // With no stored pin, main must start no pin screen.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void introFromMainSkipsWithoutAskingForThePin() throws Exception {
        ScreenLockActivity.savePinEnable(app, true);
        // main_intro marks the intro as opened from the main screen, so its skip must not ask for
        // the pin.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class,
                new Intent(app, IntroActivity.class).putExtra("main_intro", true)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        intro.findViewById(com.cleveroad.slidingtutorial.R.id.tvSkip).performClick();
        assertFalse(launchNext(MainActivity.class).getIntent().hasExtra("askpin"));
    }
}
