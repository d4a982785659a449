/*
 * A four-digit PIN lock screen that runs in one of three modes read from intent extras: unlock
 * (the default), check (sets RESULT_OK on success) or edit (verify the old PIN, then enter a new
 * one and confirm it). Keypad clicks go to setNumber, which fills nn one slot at a time and
 * redraws the four dots through refreshFocus. On the fourth digit it compares the entry with the
 * stored PIN or the first new entry and posts the next step 150 ms later. The PIN is kept in
 * private SharedPreferences as digits joined by "=", read by loadPin and written by savePin. When
 * a PIN exists and the device supports it, onResume opens a fingerprint dialog backed by an
 * Android keystore AES key, and its outcome comes back through onAuthenticationDone.
 */
package com.lorsara.afile;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.demo.utils.fingerprint.FingerprintAuthenticationDialog;
import com.lorsara.cloud.EnShareApplication;
import com.lorsara.cloud.R;
import com.lorsara.settings.Config;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class ScreenLockActivity extends AppCompatActivity implements View.OnClickListener {
	private static final String TAG = "ScreenLock";
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points to this instance, so
	 * destroying an older instance can't wipe a newer one's reference.
	 */
	private static ScreenLockActivity mThis = null;
	
	/**
	 * Returns null when no lock screen instance is alive.
	 */
	public static ScreenLockActivity getInstance() {
		return mThis;
	}

	/**
	 * Outcomes reported to onAuthenticationDone; CANCELED has no case there, so it changes
	 * nothing.
	 */
	public enum FingerprintState{
		SUCCEEDED,
		ERROR,
		ERROR_RETRY_LATER,
		ERROR_DISABLED,
		CANCELED,
		PAUSED
	}
	//fingerprint section
	private static final String PROVIDER_NAME = "AndroidKeyStore";
	/**
	 * Alias of the AES key: generateKey writes it and getCipher reads it back.
	 */
	private static final String KEY_NAME = "default_key";
	/**
	 * Ignored once new-PIN entry has begun (isEdit1 or isEdit2), so a late result can't clear the
	 * digits of the new PIN. In edit mode, success skips the old-PIN step and goes straight to
	 * new-PIN entry; otherwise it finishes the same way a correct PIN does. PAUSED dismisses the
	 * dialog so the next onResume can open a fresh one. ERROR_DISABLED keeps the dialog but marks
	 * fingerprint as unusable.
	 */
	public void onAuthenticationDone( FingerprintState state ) {
		if( isEdit1 || isEdit2 ) {
			Log.e(TAG, "no authentication in edit mode!");
			return;
		}
		switch ( state ) {
			case SUCCEEDED:
				fingerprintPassed = true;
				if( isEdit ) {
					isEdit1 = true;
					clearPin4(nn);
					focus = 0;
					refreshFocus();
					title.setText(getString(R.string.lock_config_pin));
					subtitle.setText(R.string.lock_config_pin_detail);
				}
				else {
					if( isCheck ) setResult(RESULT_OK);
					finish();
				}
				break;
			case PAUSED:
				stopFingerprintAuthentication(false);
				break;
			case ERROR_DISABLED:
				stopFingerprintAuthentication(true);
				break;
			case ERROR_RETRY_LATER:
			case ERROR:
				showFingerprintError();
				break;
		}
	}
	/** Layout */
	private TextView[] btns10 = new TextView[10];
	private TextView btnC;
	private ImageView btnD;
	private TextView title, subtitle;
	/**
	 * The four dots that show how many digits have been typed.
	 */
	private ImageView[] tags = new ImageView[4];

	/** status */
	private boolean isEdit = false;
	/**
	 * isEdit1 means the old PIN passed, or no PIN existed, and a new PIN is being typed; isEdit2
	 * means the first new entry is saved in nn2 and the confirmation is being typed.
	 */
	private boolean isEdit1 = false;
	private boolean isEdit2 = false;
	/**
	 * In check mode a correct PIN sets RESULT_OK, and cancel only closes this screen.
	 */
	private boolean isCheck = false;
	private static final int TOTAL_FOCUS = 4;
	/**
	 * Number of digits entered, from 0 to TOTAL_FOCUS, and also the index of the next slot to
	 * fill.
	 */
	private int focus = 0;

	/** PIN */
	private static final String PREF_NAME = "ScreenLockPin4", PREF_PIN4 = "LockPins", PREF_ENABLE = "LockEnable";
	/**
	 * nn holds the digits typed so far, nn2 the first entry of a new PIN during confirmation, and
	 * ans4 the stored PIN, which is null when none is saved or it can't be parsed.
	 */
	private int nn[] = new int[4];
	private int nn2[] = new int[4];
	private int ans4[];
	/**
	 * Kept so startFingerprintAuthentication can dismiss a stale error dialog.
	 */
	private Dialog errorDialog = null;
	
	// fingerprint
	private boolean hasFingerprint = false;
	/**
	 * fingerprintFailed is set when key or cipher setup fails, and it stops onResume from trying
	 * again; fingerprintPassed stops a retry after success.
	 */
	private boolean fingerprintFailed = false;
	private boolean fingerprintPassed = false;
	/**
	 * When set, the next start attempt shows the error dialog instead of a scan.
	 */
	private boolean fingerprintDisabled = false;
	private FingerprintAuthenticationDialog fingerprintDialog = null;

	@Override
	protected void onDestroy() {
		if( mThis == this ) mThis = null;
		super.onDestroy();
	} // onDestroy
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mThis = this;
		setContentView(R.layout.activity_screen_lock);
		Bundle arg = getIntent().getExtras();
		if (arg != null) {
			isEdit = arg.getBoolean("editmode", false);
			isCheck = arg.getBoolean("checkmode", false);
		}
		initButtons();
		title = (TextView) findViewById(R.id.lock_title);
		subtitle = (TextView) findViewById(R.id.lock_subtitle);
		// A null result means there is no PIN. In edit mode that leads straight to new-PIN entry;
		// in the other modes onResume then clears the prefs and finishes.
		ans4 = loadPin(this);
		if( ans4 != null ) {
			if( isCheck  || isEdit ) subtitle.setText(getString(R.string.lock_enter_old_pin_detail));
			// test fingerprint
			hasFingerprint = hasConfigFingerprint();
			if( Config.DEBUG ) Log.d(TAG, "fingerprint test is " + (hasFingerprint ? "enabled" : "disabled") );
		}
		else if( isEdit ) {
			isEdit1 = true;
			title.setText(getString(R.string.lock_config_pin));
			subtitle.setText(R.string.lock_config_pin_detail);
		}
		tags[0] = (ImageView) findViewById(R.id.lock_tag1);
		tags[1] = (ImageView) findViewById(R.id.lock_tag2);
		tags[2] = (ImageView) findViewById(R.id.lock_tag3);
		tags[3] = (ImageView) findViewById(R.id.lock_tag4);
		// Posting defers the first dot redraw until the title view's queue runs, after onCreate
		// returns.
		title.post( new Runnable() {
			@Override
			public void run() {
				refreshFocus();
			}
		});
	} // onCreate

	private void initButtons() {
		btns10[1] = (TextView) findViewById(R.id.btn1);
		btns10[2] = (TextView) findViewById(R.id.btn2);
		btns10[3] = (TextView) findViewById(R.id.btn3);
		btns10[4] = (TextView) findViewById(R.id.btn4);
		btns10[5] = (TextView) findViewById(R.id.btn5);
		btns10[6] = (TextView) findViewById(R.id.btn6);
		btns10[7] = (TextView) findViewById(R.id.btn7);
		btns10[8] = (TextView) findViewById(R.id.btn8);
		btns10[9] = (TextView) findViewById(R.id.btn9);
		btns10[0] = (TextView) findViewById(R.id.btn0);
		btnC = (TextView) findViewById(R.id.btn_cancel);
		btnD = (ImageView) findViewById(R.id.btn_del);
		for( int i = 0 ; i < btns10.length ; i++ ) {
			btns10[i].setOnClickListener(this);
		}
		btnC.setOnClickListener(this);
		btnD.setOnClickListener(this);
	} // initButtons

	@Override
	protected void onResume() {
		super.onResume();
		// Outside new-PIN entry there is nothing to check against, so the prefs file, enable flag
		// included, is wiped and the screen closes.
		if( ans4 == null && ! isEdit1 && ! isEdit2 ) {
			Log.e(TAG, "cannot load PIN!");
			clearPin(this);
			finish();
			return;
		}
		// Checked on every resume; startFingerprintAuthentication itself returns early while a
		// dialog is already open.
		if( hasFingerprint && !fingerprintPassed && !fingerprintFailed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) startFingerprintAuthentication();
	}

	@Override
	public void onBackPressed() {
		goExit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is handled the same way as onBackPressed.
		if( keyCode == KeyEvent.KEYCODE_BACK ) {
			goExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn0:
			setNumber(0);
			break;
		case R.id.btn1:
			setNumber(1);
			break;
		case R.id.btn2:
			setNumber(2);
			break;
		case R.id.btn3:
			setNumber(3);
			break;
		case R.id.btn4:
			setNumber(4);
			break;
		case R.id.btn5:
			setNumber(5);
			break;
		case R.id.btn6:
			setNumber(6);
			break;
		case R.id.btn7:
			setNumber(7);
			break;
		case R.id.btn8:
			setNumber(8);
			break;
		case R.id.btn9:
			setNumber(9);
			break;
		case R.id.btn_cancel:
			goExit();
			break;
		case R.id.btn_del:
			// Delete only lowers focus; the old digit stays in nn until a new one overwrites it.
			if( focus > 0 ) {
				focus--;
				refreshFocus();
			}
			break;
		}
	}

	/**
	 * Writes the digit to slot focus and then advances. Example: focus 2, digit 7 gives nn[2] = 7
	 * and focus 3, so three dots are filled. At focus 4 another digit overwrites nn[3] and the
	 * check runs again. Each result is posted 150 ms later, so the fourth dot stays drawn before
	 * the screen resets or closes.
	 */
	private void setNumber(int ans) {
		if( Config.DEBUG ) Log.d(TAG, "set number [" + focus + "]: " + ans );
		nn[focus == TOTAL_FOCUS ? focus - 1 : focus] = ans;
		if( focus < TOTAL_FOCUS ) focus++;
		refreshFocus();
		if( focus == TOTAL_FOCUS ) {
			if( isEdit ) {
				if( ! isEdit1 ) {
					// Edit step one checks the old PIN; ans4 is non-null here, because onCreate
					// sets isEdit1 when no PIN was loaded.
					final boolean ok = correctPin(ans4);
					showOK(ok);
					if( ok ) {
						title.postDelayed(new Runnable() {
							@Override
							public void run() {
								isEdit1 = true;
								clearPin4(nn);
								focus = 0;
								refreshFocus();
								title.setText(getString(R.string.lock_config_pin));
								subtitle.setText(R.string.lock_config_pin_detail);
							}
						}, 150);
					}
					else title.postDelayed( new Runnable() {
						@Override
						public void run() {
							clearPin4(nn);
							focus = 0;
							refreshFocus();
							subtitle.setText(getString(R.string.lock_pass_error));
						}
					}, 150);
				}
				else if( ! isEdit2 ) {
					title.postDelayed(new Runnable() {
						@Override
						public void run() {
							// The first entry of the new PIN moves to nn2, and nn is refilled with
							// -1, so the confirmation step starts from empty slots. A fifth digit
							// within the delay posts this twice; only the first one moves it.
							if( isEdit2 ) return;
							isEdit2 = true;
							focus = 0;
							for( int i = 0 ; i < nn.length ; i++ ) {
								nn2[i] = nn[i];
								nn[i] = -1;
							}
							title.setText(getString(R.string.lock_config_pin2));
							subtitle.setText(getString(R.string.lock_config_pin2_detail));
							refreshFocus();
						}
					}, 150);
				}
				else {
					// Edit step three: nn holds the confirmation and nn2 the first entry. savePin
					// runs at once; only the finish is delayed.
					final boolean ok2 = correctPin(nn2);
					showOK(ok2);
					if( ok2 ) {
						savePin();
						title.postDelayed(new Runnable() {
							@Override
							public void run() {
								setResult(RESULT_OK);
								finish();
							}
						}, 150);
					}
					else title.postDelayed( new Runnable() {
						@Override
						public void run() {
							clearPin4(nn);
							focus = 0;
							refreshFocus();
							subtitle.setText(getString(R.string.lock_pass_error));
						}
					}, 150);
				}
			}
			else {
				// Unlock and check modes compare the entry with the stored PIN.
				final boolean ok = correctPin(ans4);
				showOK(ok);
				if( ok ) {
					title.postDelayed(new Runnable() {
						@Override
						public void run() {
							if( isCheck ) setResult(RESULT_OK);
							finish();
						}
					}, 150);
				}
				else title.postDelayed( new Runnable() {
					@Override
					public void run() {
						clearPin4(nn);
						focus = 0;
						refreshFocus();
						subtitle.setText(getString(R.string.lock_pass_error));
					}
				}, 150);
			}
		}
	} // setNumber

	/**
	 * Compares all four slots of nn with ans, and null counts as a mismatch. It reads ans[0..3],
	 * which loadPin always provides when it returns an array.
	 */
	private boolean correctPin(int[] ans) {
		if( ans == null ) return false;
		for( int i = 0 ; i < nn.length ; i++ ) {
			if( nn[i] != ans[i] ) return false;
		}
		return true;
	}

	/**
	 * Slots below focus are drawn filled and the rest empty, so focus 0 clears all four and focus
	 * 4 fills them all.
	 */
	private void refreshFocus() {
		if( Config.DEBUG ) Log.d(TAG, "refresh focus: " + focus);
		for( int i = 0 ; i < TOTAL_FOCUS ; i++ ) {
			if( i >= focus ) tags[i].setBackgroundResource(R.drawable.lock_passcode_circle);
			else tags[i].setBackgroundResource(R.drawable.lock_passcode_circle_selected);
		}
	}

	/**
	 * In edit or check mode the caller gets the default RESULT_CANCELED. In unlock mode closeApp
	 * runs instead of just closing this screen.
	 */
	private void goExit() {
		if( isEdit || isCheck ) finish();
		else EnShareApplication.closeApp(this);
	}

	/**
	 * Only logs and shows a toast in debug builds; otherwise it does nothing.
	 */
	private void showOK(boolean isOK) {
		if( Config.DEBUG ) {
			Log.d(TAG, "your answer (" + showPin(nn) + ") is " + (isOK ? "OK" : "NG"));
			if( ! isOK ) Toast.makeText(this, "Error!", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Example: {1,2,3,4} becomes "1,2,3,4".
	 */
	private String showPin(int[] nn) {
		String ans = "";
		for( int i = 0 ; i < nn.length ; i++ ) ans += (i > 0 ? "," : "") + nn[i];
		return ans;
	}

	// static methods
	public static boolean getPinEnable(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(PREF_ENABLE, false);
	}
	
	public static void savePinEnable(Context ctx, boolean isEnable) {
		SharedPreferences.Editor editor = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
		editor.putBoolean(PREF_ENABLE, isEnable);
		editor.commit();
	}
	
	/**
	 * Parses "d=d=d=d". Example: "1=2=3=4" gives {1,2,3,4}, "1=2=3" gives null because it has
	 * three parts, and "1=a=3=4" gives null through the NumberFormatException. Digits aren't
	 * range-checked here.
	 */
	public static int[] loadPin(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		String pin4s = settings.getString(PREF_PIN4, null);
		if( pin4s != null ) {
			String[] what =  pin4s.split("=");
			if( what.length != TOTAL_FOCUS ) return null;
			int[] pin4n = new int[TOTAL_FOCUS];
			try {
				for( int i = 0 ; i < what.length ; i++ )
					pin4n[i] = Integer.parseInt(what[i]);
			} catch(NumberFormatException e) {
				return null;
			}
			return pin4n;
		}
		else return null;
	}
	
	/**
	 * Removes every key in this prefs file, both the PIN and the enable flag.
	 */
	public static void clearPin(Context ctx) {
		SharedPreferences.Editor editor = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();
	}
	
	/**
	 * Builds the stored form from nn, e.g. {0,5,0,9} becomes "0=5=0=9", and sets the enable flag
	 * in the same commit. Returns false without writing if any slot is outside 0..9.
	 */
	private boolean savePin() {
		if( ! validPin() ) return false;
		String pin4s = nn[0] + "";
		for( int i = 1 ; i < nn.length ; i++ )
			pin4s += "=" + nn[i];
		SharedPreferences.Editor editor = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(PREF_PIN4, pin4s);
		editor.putBoolean(PREF_ENABLE, true);
		editor.commit();
		return true;
	} // savePin
	
	/**
	 * Rejects the -1 that clearPin4 leaves in empty slots.
	 */
	private boolean validPin() {
		for( int i = 0 ; i < nn.length ; i++ ) {
			if( nn[i] < 0 || nn[i] > 9 ) return false;
		}
		return true;
	}
	
	/**
	 * -1 marks an empty slot, and no keypad digit can produce it.
	 */
	private void clearPin4(int[] pin) {
		for( int i = 0 ; i < pin.length ; i++ ) pin[i] = -1;
	}

	/**
	 * Builds a new non-cancelable dialog on each call and keeps it in errorDialog; only its OK
	 * button dismisses it.
	 */
	private void showFingerprintError() {
		errorDialog = new Dialog(this, R.style.My_Dialog);		
		errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		errorDialog.setContentView(R.layout.alert_dialog1);
		errorDialog.setCanceledOnTouchOutside(false);
		errorDialog.setCancelable(false);
		TextView tv = (TextView) errorDialog.findViewById(R.id.message);
		tv.setText(getString(R.string.app_name));
		tv = (TextView) errorDialog.findViewById(R.id.dialog_tv_msg);
		tv.setText(getString(R.string.fingerprint_test_failed));
		Button btn = (Button) errorDialog.findViewById(R.id.dialog_btn_ok);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( errorDialog != null ) errorDialog.dismiss();
			}
		});
		errorDialog.show();
	}

	/**
	 * Every condition must hold: API level 23 or higher, USE_FINGERPRINT granted, a secure
	 * keyguard, fingerprint hardware and at least one enrolled print. onCreate reads the result
	 * only once.
	 */
	private boolean hasConfigFingerprint()
	{
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) return false;
		if( ActivityCompat.checkSelfPermission(this, android.Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED ) return false;
		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		if( ! keyguardManager.isKeyguardSecure() ) {
			return false;
		}
		FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
		// Check for fingerprint hardware and at least one enrolled fingerprint
		if( ! fingerprintManager.isHardwareDetected() ) return false;
		if( ! fingerprintManager.hasEnrolledFingerprints() ) return false;
		return true;
	}

	/**
	 * A hardware error only sets fingerprintDisabled and leaves the dialog as it is. Otherwise the
	 * dialog is dismissed and cleared on the UI thread, and the inner null check guards against
	 * two queued runs.
	 */
	private void stopFingerprintAuthentication( boolean isHardwareError ) {
		if( fingerprintDialog != null ) {
			if( isHardwareError ) fingerprintDisabled = true;
			else {
				runOnUiThread( new Runnable() {
					@Override
					public void run() {
						if( fingerprintDialog != null ) {
							fingerprintDisabled = false;
							fingerprintDialog.dismiss();
							fingerprintDialog = null;
						}
					}
				});
			}
		}
	}

	@SuppressLint("NewApi")
	@RequiresApi(api = Build.VERSION_CODES.M)
	private void startFingerprintAuthentication() {
		// At most one dialog is open at a time. A failure in key generation, or a null cipher,
		// sets fingerprintFailed, which nothing in this class resets, so fingerprint isn't offered
		// again by this instance.
		if( fingerprintDialog != null ) return;
		if( fingerprintDisabled ) {
			showFingerprintError();
			return;
		}
		if( errorDialog != null ) {
			errorDialog.dismiss();
			errorDialog = null;
		}
		KeyStore keyStore = null;
		FingerprintManager.CryptoObject cryptoObject = null;
		try {
			keyStore = generateKey();
		} catch (Exception e) {
			fingerprintFailed = true;
		}
		if( ! fingerprintFailed ) {
			Cipher cipher = getCipher(keyStore);
			if (cipher == null) fingerprintFailed = true;
			else cryptoObject = new FingerprintManager.CryptoObject(cipher);
		}
		if( ! fingerprintFailed ) {
			fingerprintDialog = new FingerprintAuthenticationDialog();
			fingerprintDialog.setCryptoObject(cryptoObject);
			fingerprintDialog.show(getFragmentManager(), "FingerprintAuthenticationDialog");
		}
	}

	/**
	 * Creates an AES/CBC/PKCS7 key under KEY_NAME that requires user authentication, so the
	 * keystore won't let a cipher built on it do any work until a fingerprint matches. It logs and
	 * rethrows any setup exception, and the caller treats that as a failure.
	 */
	@SuppressLint("NewApi")
	@RequiresApi(api = Build.VERSION_CODES.M)
	private KeyStore generateKey() throws Exception {
		//Obtain a reference to the KeyStore using the standard Android keystore container identifier (AndroidKeystore)
		try {
            KeyStore keyStore = KeyStore.getInstance(PROVIDER_NAME);
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER_NAME);
            // A keystore from this provider must be loaded, with null parameters, before any other
            // use.
            keyStore.load(null);
            KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(KEY_NAME, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build();
            keyGenerator.init(keyGenParameterSpec);
            keyGenerator.generateKey();
            return keyStore;
        } catch (KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException | CertificateException | IOException exc) {
            exc.printStackTrace();
            throw exc;
        }
	}

	@SuppressLint("NewApi")
	@RequiresApi(api = Build.VERSION_CODES.M)
	public Cipher getCipher(KeyStore keyStore) {
		Cipher cipher;
		try {
			cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
					+ KeyProperties.BLOCK_MODE_CBC + "/"
					+ KeyProperties.ENCRYPTION_PADDING_PKCS7);
		} catch (NoSuchAlgorithmException |
				NoSuchPaddingException e) {
			return null;
		}
		try {
			keyStore.load(null);
			SecretKey key = (SecretKey)keyStore.getKey(KEY_NAME, null);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return cipher;
		} catch (KeyPermanentlyInvalidatedException e) {
			return null;
		} catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
				|NoSuchAlgorithmException | InvalidKeyException e) {
			return null;
		}
	}
} // ScreenLockActivity
