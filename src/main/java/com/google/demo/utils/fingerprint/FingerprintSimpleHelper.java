package com.google.demo.utils.fingerprint;

import android.annotation.SuppressLint;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.support.annotation.RequiresApi;

@SuppressLint("NewApi")
@RequiresApi(api = Build.VERSION_CODES.M)
public class FingerprintSimpleHelper extends FingerprintManager.AuthenticationCallback {

    private CancellationSignal mCancellationSignal;

    // Static, since the platform may hand the cancel error to the newest request's callback,
    // which after a quick pause and resume belongs to a new helper.
    private static boolean mSelfCancelled;
    private final FingerprintManager mFingerprintManager;
    private final FingerprintEventListener mCallback;

    interface FingerprintEventListener {
        void onAuthenticationFailed(int errMsgId, CharSequence helpString);
        void onAuthenticationInvalid(int errorCode, CharSequence errString);
        void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result);
    }

    FingerprintSimpleHelper(FingerprintManager fingerprintManager, FingerprintEventListener callback) {
        mFingerprintManager = fingerprintManager;
        mCallback = callback;
    }

    public void startListening(FingerprintManager.CryptoObject cryptoObject) {

        // A cancelled CancellationSignal cannot be reused, so each start creates a new one.
        mCancellationSignal = new CancellationSignal();
        // A null handler delivers callbacks on the main looper.
        mFingerprintManager.authenticate(cryptoObject,
                mCancellationSignal, 0 /* flags */, this, null);
    }

    public void stopListening() {
        if (mCancellationSignal != null) {
            // Marks the cancel as self-made so the cancel error it triggers, whenever it arrives,
            // is not forwarded. Clearing the signal makes a second call a no-op.
            mSelfCancelled = true;
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errCode, CharSequence errString) {
        if (mSelfCancelled && errCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
            mSelfCancelled = false;
            return;
        }
        mCallback.onAuthenticationInvalid(errCode, errString);
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        // Help hints are forwarded as failures with the platform's help id.
        mCallback.onAuthenticationFailed(helpMsgId, helpString);
    }

    @Override
    public void onAuthenticationFailed() {
        // A non-match uses VERIFIED_ERROR with a fixed message.
        mCallback.onAuthenticationFailed(FingerprintAuthenticationDialog.VERIFIED_ERROR, "Fingerprint verification failed!");
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        mCallback.onAuthenticationSucceeded(result);
    }
}
