/*
 * Shows a fingerprint prompt that back press and outside touches cannot close, and reports each
 * outcome to the ScreenLockActivity instance through onAuthenticationDone. onCreateView builds a
 * FingerprintSimpleHelper on the system FingerprintManager. onResume starts listening with the
 * CryptoObject stored by setCryptoObject, and onPause stops listening and reports PAUSED. The
 * helper calls back into the three listener methods, which ignore events while paused. Help and
 * mismatch messages only change the status text, while success or an error reports a final state
 * and dismisses the dialog.
 */
package com.google.demo.utils.fingerprint;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorsara.afile.ScreenLockActivity;
import com.lorsara.cloud.R;

@SuppressLint("NewApi")
@RequiresApi(api = Build.VERSION_CODES.M)
public class FingerprintAuthenticationDialog extends DialogFragment implements
        FingerprintSimpleHelper.FingerprintEventListener {

    private final static String TAG = "FingerprintDialog";
    private static final boolean DEBUG = false;

    private TextView descriptor;
    private Button mCancelButton;
    private FingerprintSimpleHelper mFingerprintHelper;
    private FingerprintManager.CryptoObject mCryptoObject;
    /**
     * Set in onPause and cleared in onResume. Each callback checks it, so an event that arrives
     * after stopListening neither changes the text nor reports a second state.
     */
    private boolean isPaused = false;

    private static final int HELP_VERIFYING     = 1002;
    private static final int ERROR_RETRY_LATER  = 7;
    private static final int ERROR_CANCELED     = 5;
    /**
     * Public because the helper passes it from its no-argument mismatch callback. A platform help
     * code with the same value would be shown as a mismatch.
     */
    public static final int VERIFIED_ERROR      = 9527;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mCryptoObject across configuration changes, since it is set
        // from outside and not saved in the Bundle.
        setRetainInstance(true);
        int style = DialogFragment.STYLE_NORMAL;
        setStyle(style,android.R.style.Theme_Material_Light_Dialog);
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        getDialog().setTitle(getString(R.string.app_name));
        View dialogView =
                inflater.inflate(R.layout.fingerprint_dialog_container, container, false /* attachToRoot */);

        descriptor = (TextView)dialogView.findViewById(R.id.fingerprint_status);
        mCancelButton = (Button)dialogView.findViewById(R.id.cancel_button);
        mCancelButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScreenLockActivity.getInstance().onAuthenticationDone(ScreenLockActivity.FingerprintState.CANCELED);
                dismiss();
            }
        });

        // Create authentication helper
        FingerprintManager fcm =
                ScreenLockActivity.getInstance().getSystemService(FingerprintManager.class);
        mFingerprintHelper = new FingerprintSimpleHelper(fcm, this);

        return dialogView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Cleared before listening so the new request's events are handled. setCryptoObject must
        // be called before the first resume, or the helper is given null.
        isPaused = false;
        // Begin authentication process
        mFingerprintHelper.startListening(mCryptoObject);
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
        mFingerprintHelper.stopListening();        // cancel authentication process
        // Runs on every pause, including the one that follows a dismiss, so the activity also gets
        // PAUSED after any final state sent before that dismiss.
        ScreenLockActivity.getInstance().onAuthenticationDone(ScreenLockActivity.FingerprintState.PAUSED);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Set up authentication dialog
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Together with setCancelable(false) below, neither an outside touch nor back press closes
        // the dialog. That leaves the cancel button, success or an error as the ways out.
        dialog.setCanceledOnTouchOutside(false);

        // ensure user has to click "CANCEL" to drop out the authentication dialog
        setCancelable(false);
        return dialog;
    }

    public void setCryptoObject(FingerprintManager.CryptoObject object) {
        mCryptoObject = object;
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        if (isPaused) return;

        Log.d(TAG, "fingerprint test is passed: " + result.toString() );
        ScreenLockActivity.getInstance().onAuthenticationDone(ScreenLockActivity.FingerprintState.SUCCEEDED);
        dismiss();
    }


    @Override
    public void onAuthenticationFailed(int errMsgId, CharSequence helpString) {
        if (isPaused) return;

        Log.d(TAG, "fingerprint test is failed: " + helpString + " (" + errMsgId + ")");

        // A help code equal to HELP_VERIFYING shows the fixed verifying text in the dark color. A
        // mismatch shows the invalid text in red, and any other code shows the platform's help
        // text as given.
        if (errMsgId == HELP_VERIFYING) {
            descriptor.setTextColor( getResources().getColor( R.color.bg_dark ) );
            descriptor.setText( R.string.fingerprint_verifying );
        } else if ( errMsgId == VERIFIED_ERROR ) {
            descriptor.setTextColor( getResources().getColor( R.color.button_red ) ); // Show error message
            descriptor.setText( R.string.fingerprint_invalid );
        } else {
            descriptor.setTextColor( getResources().getColor( R.color.bg_dark ) );
            descriptor.setText( helpString );
        }
    }

    @Override
    public void onAuthenticationInvalid(int errorCode, CharSequence errString) {
        if (isPaused) return;

        Log.d(TAG,"fingerprint test is invalid: "+errorCode+" ("+errString+")");
        // ERROR_CANCELED maps to ERROR_DISABLED, ERROR_RETRY_LATER maps to ERROR_RETRY_LATER, and
        // any other code maps to ERROR. The dialog is dismissed in every case.
        if ( errorCode == ERROR_CANCELED) {
            ScreenLockActivity.getInstance().onAuthenticationDone(ScreenLockActivity.FingerprintState.ERROR_DISABLED);

        } else if ( errorCode == ERROR_RETRY_LATER ) {
            ScreenLockActivity.getInstance().onAuthenticationDone(ScreenLockActivity.FingerprintState.ERROR_RETRY_LATER);

        } else {
            ScreenLockActivity.getInstance().onAuthenticationDone(ScreenLockActivity.FingerprintState.ERROR);
        }
        dismiss();
    }
}
