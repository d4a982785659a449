/*
 * Tests the PIN screen lock. ScreenLockConfigActivity's switch opens ScreenLockActivity for a
 * result, to set, check or clear a PIN. ScreenLockActivity also runs on its own, in "editmode" and
 * in "checkmode", shows a fingerprint prompt once a finger is enrolled, and is expected again when
 * MainActivity comes back from the background. The state these share is the "ScreenLockPin4"
 * preferences, which hold the PIN as digits joined by "=" under "LockPins" and a "LockEnable"
 * flag. Each activity is built on its own, so every result is passed back to the config screen by
 * hand with receiveResult.
 */
package com.lorsara.afile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.google.demo.utils.fingerprint.FingerprintAuthenticationDialog;
import com.lorsara.AppTest;
import com.lorsara.cloud.R;
import com.lorsara.stubs.DeviceKeyStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;

public class LockTest extends AppTest {

    /**
     * The array is indexed by digit value, so DIGITS[d] is the key for the digit d.
     */
    private static final int[] DIGITS = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4,
            R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9};

    private static void enter(Activity lock, int... pin) {
        for (int d : pin) lock.findViewById(DIGITS[d]).performClick();
        // The taps run back to back. The idle afterwards lets any main-looper work the pad posted
        // with a delay of up to 200 ms run before the test looks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private void savePin(String pin) {
        // commit() writes at once, so a loadPin or activity that runs right after sees the saved
        // PIN.
        app.getSharedPreferences("ScreenLockPin4", Context.MODE_PRIVATE).edit()
                .putString("LockPins", pin).putBoolean("LockEnable", true).commit();
    }

    private static String subtitle(Activity lock) {
        return ((TextView) lock.findViewById(R.id.lock_subtitle)).getText().toString();
    }

    @Test
    public void switchOnSetsPinTwiceThenItUnlocks() {
        ScreenLockConfigActivity config = Robolectric.buildActivity(ScreenLockConfigActivity.class).setup().get();
        SwitchCompat toggle = config.findViewById(R.id.toggle);
        toggle.setChecked(true);
        // Turning the switch on opens the PIN editor for a result. A cancelled result puts the
        // switch back off.
        Intent editor = shadowOf(config).getNextStartedActivityForResult().intent;
        shadowOf(config).receiveResult(editor, Activity.RESULT_CANCELED, null);
        assertFalse(toggle.isChecked());
        toggle.setChecked(true);
        assertFalse("put back until a PIN is set", toggle.isChecked());
        editor = shadowOf(config).getNextStartedActivityForResult().intent;
        ScreenLockActivity lock = Robolectric.buildActivity(ScreenLockActivity.class, editor).setup().get();
        // The first entry, 1234, is kept. The mismatched confirmation 1235 only shows the error,
        // and the next 1234 then matches the first entry and ends the screen with RESULT_OK.
        enter(lock, 1, 2, 3, 4);
        enter(lock, 1, 2, 3, 5);
        assertEquals(app.getString(R.string.lock_pass_error), subtitle(lock));
        assertFalse(lock.isFinishing());
        enter(lock, 1, 2, 3, 4);
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        shadowOf(config).receiveResult(editor, Activity.RESULT_OK, null);
        // The switch shows on only after the OK result reaches the config screen.
        assertTrue(toggle.isChecked());
        assertArrayEquals(new int[]{1, 2, 3, 4}, ScreenLockActivity.loadPin(app));

        // Built with no extras, the screen is a plain unlock, and the saved PIN opens it.
        ScreenLockActivity unlock = Robolectric.buildActivity(ScreenLockActivity.class).setup().get();
        enter(unlock, 1, 2, 3, 4);
        assertTrue(unlock.isFinishing());
    }

    @Test
    public void switchOnWithAPinStoredButTheLockOffTurnsTheLockOn() {
        savePin("1=2=3=4");
        ScreenLockActivity.savePinEnable(app, false);
        ScreenLockConfigActivity config = Robolectric.buildActivity(ScreenLockConfigActivity.class).setup().get();
        ((SwitchCompat) config.findViewById(R.id.toggle)).setChecked(true);
        // A freshly built config screen reads the switch from storage. Its being on shows that
        // switching on saved "LockEnable" without going through the editor, since a PIN was
        // already stored.
        config = Robolectric.buildActivity(ScreenLockConfigActivity.class).setup().get();
        assertTrue(((SwitchCompat) config.findViewById(R.id.toggle)).isChecked());
    }

    @Test
    public void aFifthDigitTappedQuicklyDoesNotSpoilTheNewPin() {
        Intent edit = new Intent(app, ScreenLockActivity.class).putExtra("editmode", true);
        ScreenLockActivity lock = Robolectric.buildActivity(ScreenLockActivity.class, edit).setup().get();
        // The fifth tap comes right after the fourth, before any delayed work from the fourth has
        // run. The next four digits are still expected to finish the screen and to become the
        // saved PIN.
        enter(lock, 1, 2, 3, 4, 5);
        enter(lock, 1, 2, 3, 5);
        assertTrue(lock.isFinishing());
        assertArrayEquals(new int[]{1, 2, 3, 5}, ScreenLockActivity.loadPin(app));
    }

    @Test
    public void wrongPinClearsTheDotsAndSaysSo() {
        savePin("1=2=3=4");
        ScreenLockActivity lock = Robolectric.buildActivity(ScreenLockActivity.class).setup().get();
        enter(lock, 9, 9, 9, 9);
        assertFalse(lock.isFinishing());
        assertEquals(app.getString(R.string.lock_pass_error), subtitle(lock));
        // After a wrong PIN the first dot is back to the empty-circle drawable.
        assertEquals(R.drawable.lock_passcode_circle,
                shadowOf(lock.findViewById(R.id.lock_tag1).getBackground()).getCreatedFromResId());
    }

    @Test
    public void changeAsksForTheOldPinFirst() {
        savePin("1=2=3=4");
        Intent edit = new Intent(app, ScreenLockActivity.class).putExtra("editmode", true);
        ScreenLockActivity lock = Robolectric.buildActivity(ScreenLockActivity.class, edit).setup().get();
        // With a PIN stored, edit mode first asks for the old PIN: 4321 is refused, 1234 is
        // accepted, and 5678 entered twice becomes the new PIN.
        enter(lock, 4, 3, 2, 1);
        assertEquals(app.getString(R.string.lock_pass_error), subtitle(lock));
        enter(lock, 1, 2, 3, 4);
        enter(lock, 5, 6, 7, 8);
        enter(lock, 5, 6, 7, 8);
        assertTrue(lock.isFinishing());
        assertArrayEquals(new int[]{5, 6, 7, 8}, ScreenLockActivity.loadPin(app));
    }

    @Test
    public void switchOffVerifiesThePinBeforeClearingIt() {
        savePin("1=2=3=4");
        ScreenLockConfigActivity config = Robolectric.buildActivity(ScreenLockConfigActivity.class).setup().get();
        SwitchCompat toggle = config.findViewById(R.id.toggle);
        // Switching off snaps back on and opens the lock in "checkmode" for a result, so the PIN
        // has to be proven before it is removed.
        toggle.setChecked(false);
        assertTrue("put back until verified", toggle.isChecked());
        Intent check = shadowOf(config).getNextStartedActivityForResult().intent;
        assertTrue(check.getBooleanExtra("checkmode", false));

        ScreenLockActivity lock = Robolectric.buildActivity(ScreenLockActivity.class, check).setup().get();
        lock.findViewById(R.id.btn_cancel).performClick();
        assertTrue("cancel in check mode only leaves", lock.isFinishing());
        shadowOf(config).receiveResult(check, Activity.RESULT_CANCELED, null);
        // A cancelled check leaves the PIN in place, and a new attempt to switch off asks for the
        // check again.
        assertArrayEquals(new int[]{1, 2, 3, 4}, ScreenLockActivity.loadPin(app));
        toggle.setChecked(false);
        assertTrue(toggle.isChecked());
        check = shadowOf(config).getNextStartedActivityForResult().intent;

        lock = Robolectric.buildActivity(ScreenLockActivity.class, check).setup().get();
        enter(lock, 1, 2, 3, 4);
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        // Only an OK result turns the switch off, and the test expects both the PIN and
        // "LockEnable" to be cleared then.
        shadowOf(config).receiveResult(check, Activity.RESULT_OK, null);
        assertFalse(toggle.isChecked());
        assertNull(ScreenLockActivity.loadPin(app));
        assertFalse(ScreenLockActivity.getPinEnable(app));
    }

    @Test
    public void cancelOutsideEditAndCheckClosesTheAppWithoutArmingTheLock() {
        savePin("1=2=3=4");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ScreenLockActivity lock = Robolectric.buildActivity(ScreenLockActivity.class).setup().get();
        lock.findViewById(R.id.btn_cancel).performClick();
        assertTrue(lock.isFinishing());
        // Dropping the activities started so far means that only a start caused by the resume
        // below can be seen.
        shadowOf(app).clearNextStartedActivities();
        goToBackground();
        main.pause().stop();
        main.restart().start().resume();
        // After a cancel in the plain unlock, coming back from the background is expected to start
        // no lock screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private void goToBackground() {
        // Gives Robolectric's ActivityManager a process list in which the app's own process is
        // cached. Any check of whether the app is in the foreground then sees it as in the
        // background.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo();
        background.processName = app.getPackageName();
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(background));
    }

    @Test
    public void loadPinReadsOnlyFourNumbers() {
        // loadPin needs exactly four "="-separated numbers: "1=2=3" has three parts and "1=x=3=4"
        // has a letter, so both give null. Zeros are fine.
        savePin("1=2=3");
        assertNull(ScreenLockActivity.loadPin(app));
        savePin("1=x=3=4");
        assertNull(ScreenLockActivity.loadPin(app));
        savePin("0=9=0=9");
        assertArrayEquals(new int[]{0, 9, 0, 9}, ScreenLockActivity.loadPin(app));
    }

    private ShadowFingerprintManager enrolledFinger() {
        // Sets up a device on which fingerprints can be used: DeviceKeyStore installed, the
        // permission granted, a secure keyguard, hardware detected and one enrolled finger.
        DeviceKeyStore.install();
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        return fingerprints;
    }

    @Test
    public void fingerprintMatchUnlocks() {
        savePin("1=2=3=4");
        ShadowFingerprintManager fingerprints = enrolledFinger();
        ScreenLockActivity lock = Robolectric.buildActivity(ScreenLockActivity.class).setup().get();
        assertNotNull(prompt(lock));
        // Success goes to the pending authentication callback. The idle lets the activity act on
        // it and finish.
        fingerprints.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lock.isFinishing());
    }

    private static FingerprintAuthenticationDialog prompt(ScreenLockActivity lock) {
        // The prompt is a fragment added through the fragment manager, so the looper is idled
        // before it is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (FingerprintAuthenticationDialog) lock.getFragmentManager().findFragmentByTag("FingerprintAuthenticationDialog");
    }

    @Test
    public void fingerprintCancelLeavesThePinPad() {
        savePin("1=2=3=4");
        enrolledFinger();
        ScreenLockActivity lock = Robolectric.buildActivity(ScreenLockActivity.class).setup().get();
        prompt(lock).getView().findViewById(R.id.cancel_button).performClick();
        // Cancel closes the prompt and leaves the PIN pad in use.
        assertNull(prompt(lock));
        assertFalse(lock.isFinishing());
        enter(lock, 1, 2, 3, 4);
        assertTrue(lock.isFinishing());
    }

    @Test
    public void theCancelErrorOfAPausedPromptLeavesTheNextPromptWorking() {
        savePin("1=2=3=4");
        ShadowFingerprintManager fingerprints = enrolledFinger();
        ActivityController<ScreenLockActivity> lock = Robolectric.buildActivity(ScreenLockActivity.class).setup();
        prompt(lock.get());
        // Pausing and then resuming makes a second prompt request while the first one is
        // cancelled.
        lock.pause().resume();
        assertNotNull(prompt(lock.get()));
        // the platform hands the paused request's cancel error to the newest request's callback
        FingerprintManager.AuthenticationCallback newest =
                ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
        newest.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_CANCELED, "Fingerprint operation canceled.");
        // Even after the cancel error, the prompt is expected to stay up, and a later success
        // still unlocks.
        assertNotNull(prompt(lock.get()));
        fingerprints.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lock.get().isFinishing());
    }

    @Test
    public void fingerprintErrorShowsTheErrorDialog() {
        savePin("1=2=3=4");
        enrolledFinger();
        ScreenLockActivity lock = Robolectric.buildActivity(ScreenLockActivity.class).setup().get();
        // Calls the dialog's error path directly. The latest dialog is expected to show
        // fingerprint_test_failed, and the lock stays open.
        prompt(lock).onAuthenticationInvalid(1, "hardware unavailable");
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tv_msg);
        assertEquals(app.getString(R.string.fingerprint_test_failed), message.getText().toString());
        assertFalse(lock.isFinishing());
    }

    @Test
    public void returningFromTheBackgroundAsksForThePin() {
        savePin("1=2=3=4");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(app).clearNextStartedActivities();
        goToBackground();
        main.pause().stop();
        main.restart().start().resume();
        // Unlike the cancel case above, a saved PIN and a return from the background are expected
        // to start ScreenLockActivity next.
        launchNext(ScreenLockActivity.class);
    }
}
