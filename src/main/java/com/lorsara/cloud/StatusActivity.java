/*
 * Lists the queued transfers above the saved history in one ListView, reading static lists that
 * Status_service and its worker thread also change. Changes to the four parallel running lists and
 * getView's reads hold EditModeUtility.waitForUpdatePositionLock, so one index names the same
 * transfer in each. The history is stored as a JSON array of [name, icon] pairs under one
 * preferences key. The static save methods write it through the context kept in Context, and
 * loadHistory reads it when the screen is created.
 */
package com.lorsara.cloud;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsara.Utilities.EditModeUtility;
import com.lorsara.Utilities.StatusThread;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Map;

/**
 * The transfers screen: the running transfers with their progress, then the history of finished
 * ones, which is kept in preferences across restarts. A long press takes a transfer out of the
 * queue.
 */
public class StatusActivity extends Activity {

    private static final String PREF_NAME = "TransferHistory", PREF_HISTORY = "history";

    /** The queued transfers; running_status_type, running_status_show and
     *  Status_service.threadIDs are parallel to it */
    public static ArrayList<Map<String, Object>> running_status = new ArrayList<>();
    /** Each entry's icon: "0" download, "1" upload, "3" failed */
    public static ArrayList<String> running_status_type = new ArrayList<>();
    public static ArrayList<String> running_status_show = new ArrayList<>();
    public static ArrayList<String> history_status = new ArrayList<>();
    public static ArrayList<String> history_status_type = new ArrayList<>();
    public static BaseAdapter status_Adapter;
    public static boolean isInStatusActivity = false;
    /**
     * This is the application context, not an activity, so the static save methods can reach
     * preferences after this screen is gone. It is set here only if nothing set it first.
     */
    public static android.content.Context Context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);
        if (Context == null) Context = getApplicationContext();
        // The history must be loaded before the adapter is attached, since getCount adds its size.
        loadHistory();
        status_Adapter = new StatusAdapter();
        ListView list = (ListView) findViewById(R.id.status_list);
        list.setAdapter(status_Adapter);
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return removeTransfer(position);
            }
        });
    }

    /**
     * Takes a queued or running transfer out of the four parallel lists; the running one's worker
     * stops its transfer and goes on with the next entry. The history stays as it is.
     */
    private static boolean removeTransfer(int position) {
        // The lock keeps the worker and addTransfer from shifting the lists between the size check
        // and the four removals.
        synchronized (EditModeUtility.waitForUpdatePositionLock) {
            // Positions at or past the running count are history rows. Returning false leaves the
            // long press unhandled and the history untouched.
            if (position >= running_status.size()) return false;
            StatusThread worker = Status_service.worker;
            // Only the entry the live worker is on gets removeFlag; removing any other entry just
            // drops it from the queue.
            if (worker != null && worker.isAlive() && worker.position == position) worker.removeFlag = true;
            running_status.remove(position);
            running_status_type.remove(position);
            running_status_show.remove(position);
            Status_service.threadIDs.remove(position);
        }
        // This runs on the UI thread from the long-press listener, after the lock is released.
        status_Adapter.notifyDataSetChanged();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((EnShareApplication) getApplication()).stopActivityTransitionTimer();
        // Other code can read this flag to know the list is on screen.
        isInStatusActivity = true;
        // The lists may have changed while the screen was paused, so the rows are rebuilt.
        status_Adapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        isInStatusActivity = false;
        super.onPause();
        ((EnShareApplication) getApplication()).startActivityTransitionTimer();
    }

    /** Appends a finished transfer to the saved history. */
    public static void saveTheFileHistoryAfterFinishStatus(String filename, String icon) {
        saveEntry(filename, icon, false);
    }

    /** Puts a failed transfer at the head of the saved history. */
    public static void saveFile(String filename, String icon) {
        saveEntry(filename, icon, true);
    }

    /**
     * Synchronized so that two saves can't both read the old array and lose one entry. The array
     * is rebuilt so the entry can go first or last. With [["a","0"]] stored, saveFile("b","3")
     * stores [["b","3"],["a","0"]], while saveTheFileHistoryAfterFinishStatus("b","1") stores
     * [["a","0"],["b","1"]].
     */
    private static synchronized void saveEntry(String filename, String icon, boolean atHead) {
        SharedPreferences prefs = Context.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE);
        try {
            JSONArray old = new JSONArray(prefs.getString(PREF_HISTORY, "[]"));
            JSONArray history = new JSONArray();
            JSONArray entry = new JSONArray().put(filename).put(icon);
            if (atHead) history.put(entry);
            for (int i = 0; i < old.length(); i++) history.put(old.get(i));
            if (!atHead) history.put(entry);
            prefs.edit().putString(PREF_HISTORY, history.toString()).apply();
        } catch (JSONException e) {
            // If the stored text can't be parsed, the history is dropped rather than written over.
            prefs.edit().remove(PREF_HISTORY).apply();
        }
    }

    private void loadHistory() {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        ArrayList<String> names = new ArrayList<>(), icons = new ArrayList<>();
        try {
            // A missing key reads as "[]", which gives an empty history.
            JSONArray history = new JSONArray(prefs.getString(PREF_HISTORY, "[]"));
            for (int i = 0; i < history.length(); i++) {
                names.add(history.getJSONArray(i).getString(0));
                icons.add(history.getJSONArray(i).getString(1));
            }
        } catch (JSONException e) {
            // On bad data, the lists already in memory stay as they were.
            return;
        }
        // Fresh lists are swapped in under the lock, so getView never sees names and icons of
        // different lengths.
        synchronized (EditModeUtility.waitForUpdatePositionLock) {
            history_status = names;
            history_status_type = icons;
        }
    }

    private class StatusAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Running rows come first, then history rows. For example, with 2 running and 3
            // history entries there are 5 rows, and row 3 is history entry 1.
            return running_status.size() + history_status.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView
                    : LayoutInflater.from(StatusActivity.this).inflate(android.R.layout.simple_list_item_2, parent, false);
            TextView name = (TextView) row.findViewById(android.R.id.text1);
            TextView state = (TextView) row.findViewById(android.R.id.text2);
            synchronized (EditModeUtility.waitForUpdatePositionLock) {
                if (position < running_status.size()) {
                    Map<String, Object> entry = running_status.get(position);
                    // totalFileSize starts at -1 in addTransfer, so the percentage shows 0 until a
                    // size is known; with 512 of 2048 bytes it shows 25. The product is taken in
                    // long so that large file sizes fit.
                    long current = (Long) entry.get("currentFileSize"), total = (Long) entry.get("totalFileSize");
                    name.setText(running_status_show.get(position));
                    // Type 0 is a download; any other type is shown as an upload.
                    int label = (Integer) entry.get("type") == 0 ? R.string.status_downloading : R.string.status_uploading;
                    state.setText(getString(label, total > 0 ? (int) (current * 100 / total) : 0));
                } else if (position - running_status.size() < history_status.size()) {
                    int i = position - running_status.size();
                    name.setText(history_status.get(i));
                    String icon = history_status_type.get(i);
                    // Failed entries are found by EditModeUtility.ICON_FAILED, "1" is an upload,
                    // and any other icon is a download.
                    state.setText(icon.equals(EditModeUtility.ICON_FAILED) ? R.string.status_failed
                            : icon.equals("1") ? R.string.status_uploaded : R.string.status_downloaded);
                }
            }
            return row;
        }
    }
}
