/*
 * Shows the title and text of the current intent and appends new pushes to a JSON array kept in
 * SharedPreferences, which loadMessages reads back for the message center. onCreate and
 * onNewIntent both go through show, and only show decides, by isNew and the pushmessage extra,
 * whether to keep the message.
 */
package com.lorsara.afile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.lorsara.cloud.R;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Shows one push message. A new push (extra pushmessage) is kept for the message center, once:
 * a push that reaches the open screen replaces its message, and a re-created screen keeps nothing
 * (its views keep the message shown).
 */
public class MessageInfoActivity extends AppCompatActivity {

    private static final String PREF_NAME = "PushMessages", PREF_MESSAGES = "messages";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_info);
        // savedInstanceState is null only on a first creation, so a rotation does not keep the
        // message again.
        show(savedInstanceState == null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, show would read the old intent's extras through getIntent.
        setIntent(intent);
        show(true);
    }

    private void show(boolean isNew) {
        String title = getIntent().getStringExtra("title");
        String message = getIntent().getStringExtra("message");
        ((TextView) findViewById(R.id.message_title)).setText(title);
        ((TextView) findViewById(R.id.message_body)).setText(message);
        if (isNew && getIntent().getBooleanExtra("pushmessage", false)) keepMessage(this, title, message);
    }

    private static void keepMessage(Context context, String title, String message) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        JSONArray messages = loadArray(prefs);
        // Each message is stored as a two-item array and a null part becomes "", e.g. title "Hi"
        // with no text appends ["Hi",""].
        messages.put(new JSONArray().put(title == null ? "" : title).put(message == null ? "" : message));
        prefs.edit().putString(PREF_MESSAGES, messages.toString()).apply();
    }

    /**
     * The kept messages, oldest first, each as {title, message}.
     */
    public static ArrayList<String[]> loadMessages(Context context) {
        JSONArray messages = loadArray(context.getSharedPreferences(PREF_NAME, MODE_PRIVATE));
        ArrayList<String[]> result = new ArrayList<>();
        for (int i = 0; i < messages.length(); i++) {
            // Entries that are not arrays are skipped; a missing part reads as "" through
            // optString.
            JSONArray m = messages.optJSONArray(i);
            if (m != null) result.add(new String[]{m.optString(0), m.optString(1)});
        }
        return result;
    }

    private static JSONArray loadArray(SharedPreferences prefs) {
        // No key gives "[]" and so an empty list; unreadable text also gives an empty array, which
        // the next kept message then writes over.
        try {
            return new JSONArray(prefs.getString(PREF_MESSAGES, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
