/*
 * Shows a switch that turns the app's PIN screen lock on or off, plus a row for changing the PIN.
 * The stored state is read through ScreenLockActivity's static helpers on create. Some switch
 * changes need a PIN to be created or checked first. In those cases the switch is put back to
 * `enabled` and ScreenLockActivity is started for a result. onActivityResult then applies the new
 * state. `forceChecked` keeps that programmatic switch change from being handled again by the
 * listener.
 */
package com.lorsara.afile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorsara.cloud.R;

/**
 * ScreenLockConfigActivity
 * <p/>
 * For setting screen lock of  application
 */
public class ScreenLockConfigActivity extends AppCompatActivity implements
        View.OnClickListener {
    private static final String TAG = "ScreenLockConfig";
    private static final boolean DEBUG = false;

    /**
     * Request codes that tell onActivityResult which screen returned: 100 when a PIN was being
     * set, 101 when the PIN was checked before turning the lock off.
     */
    private static final int ACT_CONFIG_SCREENLOCK = 100;
    private static final int ACT_VERIFY_SCREENLOCK = 101;

    private SwitchCompat toggle;
    private RelativeLayout option;
    private RelativeLayout detail;
    private ImageView gonext;

    /**
     * Last committed lock state. The listener returns the switch to this value while a
     * ScreenLockActivity result is still pending.
     */
    private boolean enabled;
    /**
     * Set only in onActivityResult, just before its setChecked call, and cleared by the listener
     * on its next run.
     */
    private boolean forceChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_screen_lock_config);

        toggle = (SwitchCompat) findViewById(R.id.toggle);
        option = (RelativeLayout) findViewById(R.id.lock_option);
        detail = (RelativeLayout) findViewById(R.id.lock_detail);
        gonext = (ImageView) findViewById(R.id.change);
        gonext.setOnClickListener(this);

        // `displayLockOption` shows the option panel when the lock is on and the detail panel when
        // it is off.
        enabled = ScreenLockActivity.getPinEnable(ScreenLockConfigActivity.this);
        toggle.setChecked(enabled);
        displayLockOption(enabled);

        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                // Set just before each programmatic setChecked made outside this listener, so the
                // listener ignores that call. CompoundButton fires the listener only when the state
                // really changes, and not again while it runs it, so the setChecked calls made in
                // here do not set the flag: it would stay set and swallow the user's next toggle.
                if (forceChecked) {
                    forceChecked = false;
                    return;
                }

                // A PIN counts as set up when loadPin returns a non-null value.
                boolean setup = ScreenLockActivity.loadPin(ScreenLockConfigActivity.this) != null;

                if (isChecked) {
                    // Turning the lock on without a stored PIN does not commit anything here. The
                    // switch goes back to off, and only an OK result from edit mode turns it on.
                    if(!setup) {
                        toggle.setChecked(enabled);

                        Intent intent = new Intent(ScreenLockConfigActivity.this, ScreenLockActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("editmode", true);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, ACT_CONFIG_SCREENLOCK);
                        return;
                    }
                    // A PIN already exists, so enabling only stores the flag and asks for no new
                    // PIN.
                    ScreenLockActivity.savePinEnable(ScreenLockConfigActivity.this, true);
                } else {
                    // Turning the lock off while a PIN exists needs the PIN checked first. The
                    // switch stays on until check mode returns OK.
                    if (setup) {
                        toggle.setChecked(enabled);

                        Intent intent = new Intent(ScreenLockConfigActivity.this, ScreenLockActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("checkmode", true);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, ACT_VERIFY_SCREENLOCK);
                        return;
                    } else {
                        // No PIN is stored, so turning the lock off only clears the stored PIN
                        // data.
                        ScreenLockActivity.clearPin(ScreenLockConfigActivity.this);
                    }
                }

                // Reached only for changes committed directly in the listener, never for ones
                // waiting on a result.
                displayLockOption(isChecked);
                enabled = isChecked;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back press and the back key both just finish this screen through goExit.
        goExit();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goExit();
            // Returning true consumes the back key, so the superclass never sees it.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void goExit() {
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The change row always opens edit mode, whatever the current lock state. The result is
        // handled like the setup path.
        if (id == R.id.change) {
            Intent intent = new Intent(ScreenLockConfigActivity.this, ScreenLockActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("editmode", true);
            intent.putExtras(bundle);
            startActivityForResult(intent, ACT_CONFIG_SCREENLOCK);
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        if (req == ACT_CONFIG_SCREENLOCK) {
            if (res == RESULT_OK) {
                // When the lock was already on, an OK result only replaced the PIN, so the switch
                // and panels stay as they are.
                if(!enabled) {
                    forceChecked = true;
                    toggle.setChecked(true);
                    displayLockOption(true);
                    enabled = true;
                }
            }
        } else if (req == ACT_VERIFY_SCREENLOCK) {
            if (res == RESULT_OK) {
                // The PIN was verified. The switch is forced off without retriggering the check
                // flow, and then the stored PIN is cleared.
                forceChecked = true;
                toggle.setChecked(false);
                displayLockOption(false);
                enabled = false;
                ScreenLockActivity.clearPin(ScreenLockConfigActivity.this);
            }
        } else {
            // Request codes other than 100 and 101 go to the superclass.
            super.onActivityResult(req, res, data);
        }
    }

    /**
     * `true` shows the option panel and hides the detail panel; `false` does the reverse.
     */
    private void displayLockOption(boolean display) {
        if(display) {
            option.setVisibility(View.VISIBLE);
            detail.setVisibility(View.GONE);
        } else {
            option.setVisibility(View.GONE);
            detail.setVisibility(View.VISIBLE);
        }
    }
}
