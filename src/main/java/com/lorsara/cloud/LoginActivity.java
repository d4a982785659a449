/*
 * Fills the login form either from the extras or from the saved login. It then checks the
 * credentials against the device on a worker thread and reports the result on the UI thread. Only
 * a login that succeeds is written back to preferences, so the form's next default is the last
 * good login, and only then does DocumentActivity open. A static reference to the live instance
 * lets isAlive answer from anywhere.
 */
package com.lorsara.cloud;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsara.afile.LoginProcess;

/**
 * Logs in to the storage device with its address, a user and a password; EventMesh hands all
 * three in as extras, and the login then starts at once; else the form shows the saved login. A
 * good login is saved and opens the device's files.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Set in onCreate and cleared in onDestroy; it holds only the newest instance.
     */
    private static LoginActivity mThis;
    private EditText ipText, userText, passText;
    private TextView statusText;

    /**
     * True while an instance exists that has not begun finishing.
     */
    public static boolean isAlive() {
        return mThis != null && !mThis.isFinishing();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mThis = this;
        setContentView(R.layout.activity_login);
        ipText = (EditText) findViewById(R.id.login_ip);
        userText = (EditText) findViewById(R.id.login_user);
        passText = (EditText) findViewById(R.id.login_password);
        statusText = (TextView) findViewById(R.id.login_status);
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean("isFromEnMesh", false)) {
            ipText.setText(extras.getString("strIp"));
            userText.setText(extras.getString("strUser"));
            passText.setText(extras.getString("strPass"));
            login();
        } else {
            SharedPreferences saved = getSharedPreferences(LoginProcess.PREF_NAME, MODE_PRIVATE);
            ipText.setText(saved.getString(LoginProcess.PREF_IP, ""));
            userText.setText(saved.getString(LoginProcess.PREF_USER, ""));
            passText.setText(saved.getString(LoginProcess.PREF_PASS, ""));
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the reference only if it still points here, so an older instance destroyed after
        // a newer one was created does not erase the newer one.
        if (mThis == this) mThis = null;
        super.onDestroy();
    }

    private void login() {
        // The fields are read here on the UI thread because the worker thread must not touch the
        // views. Only the address is trimmed, so spaces in the user or password are kept.
        final String ip = ipText.getText().toString().trim();
        final String user = userText.getText().toString();
        final String pass = passText.getText().toString();
        statusText.setText(R.string.login_running);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // An empty address fails at once without calling LoginProcess.login. The call
                // itself may block on the network, which is why it runs off the UI thread.
                final boolean ok = !ip.isEmpty() && LoginProcess.login(ip, user, pass);
                // Views can only be changed on the UI thread, so the result is posted back here.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            statusText.setText("");
                            LoginProcess.saveLogin(LoginActivity.this, ip, user, pass);
                            startActivity(new Intent(LoginActivity.this, DocumentActivity.class));
                        } else {
                            statusText.setText(R.string.login_failed);
                            Toast.makeText(LoginActivity.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }
}
