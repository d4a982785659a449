/*
 * Browses the device's files by type. onCreate starts one background thread that loads all four
 * type lists into the static arrays and then shows currentType on the UI thread; tab clicks later
 * switch between those arrays without asking the device again. The field shown holds full device
 * paths in the same order as the names in adapter, so every listener turns a row position into a
 * path through it. Searches run StatusThread.search on their own thread and feed the same show
 * method; downloads go to the Enshare folder, one through Status_service or all through
 * Document_OpenFile.
 */
package com.lorsara.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lorsara.Utilities.StatusThread;
import com.lorsara.Utilities.TypeUtil;
import com.lorsara.afile.MainActivity;
import com.lorsara.customui.PopMenu;
import com.lorsara.http.TransferAgent;
import com.lorsara.settings.Config;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The device's files: its documents, music, videos and pictures, one list at a time, and a search
 * by name. A tap opens a file, a long press queues its download, "download all" saves the shown
 * list into the Enshare folder.
 */
public class DocumentActivity extends AppCompatActivity {

    /** The device's lists of each type, one device path an entry; {""} when a list is empty */
    public static String[] Doc_list, Music_list, Video_list, Photo_list;

    /**
     * Order matters: it pairs with the tab ids in onCreate and is the order the lists load in.
     */
    private static final String[] TYPES = {"DOCUMENT", "MUSIC", "VIDEO", "PICTURE"};
    /**
     * Full paths behind the rows, kept in step with adapter by show.
     */
    private final ArrayList<String> shown = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView titleView;
    /**
     * The type shown once loading ends, and the last tab picked.
     */
    private String currentType = "DOCUMENT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document);
        titleView = (TextView) findViewById(R.id.remote_title);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = (ListView) findViewById(R.id.remote_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(position);
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Queues one download of the pressed file into the Enshare folder; returning true
                // marks the long press handled.
                Status_service.addTransfer(DocumentActivity.this, shown.get(position),
                        Config.SD_PATH + MainActivity.FILE_PATH, StatusThread.DOWNLOAD_TYPE);
                Toast.makeText(DocumentActivity.this, R.string.download_queued, Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        // tabs[i] opens TYPES[i].
        int[] tabs = {R.id.tab_doc, R.id.tab_music, R.id.tab_video, R.id.tab_photo};
        for (int i = 0; i < tabs.length; i++) {
            final String type = TYPES[i];
            findViewById(tabs[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showType(type);
                }
            });
        }
        findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(((EditText) findViewById(R.id.search_text)).getText().toString());
            }
        });
        findViewById(R.id.btn_download_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadAll();
            }
        });
        findViewById(R.id.btn_status).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DocumentActivity.this, StatusActivity.class));
            }
        });

        // Stays until the loading thread calls showType, which puts the type name in its place.
        titleView.setText(R.string.remote_loading);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each type's request blocks in turn, so nothing is shown until all four lists are
                // in.
                for (String type : TYPES) setList(type, loadList(type));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showType(currentType);
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((EnShareApplication) getApplication()).stopActivityTransitionTimer();
        Tracker tracker = ((EnShareApplication) getApplication()).getDefaultTracker();
        tracker.setScreenName("DocumentActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((EnShareApplication) getApplication()).startActivityTransitionTimer();
    }

    /**
     * Reads the device's list of a type; where the device has none, it makes one first.
     */
    private static String[] loadList(String type) {
        // A null text means the device has no list yet; with a known disk, the device is asked to
        // make one under "/" plus the first disk path and the text is read again.
        String text = TypeUtil.getFileTypeText(type);
        if (text == null && !TransferAgent.mUsbPath.isEmpty()) {
            TransferAgent.sendRequest(Config.apiIP, "GenerateFileListByType",
                    "{\"UsbPath\" : \"/" + TransferAgent.mUsbPath.get(0) + "\", \"FileType\" : \"" + type + "\"}");
            TransferAgent.waitToResponse();
            text = TypeUtil.getFileTypeText(type);
        }
        // Splits on newlines, e.g. "usb1/a.pdf\nusb1/b.doc" gives two paths; with no list at all
        // the result is {""}, which show skips.
        return text == null ? new String[]{""} : text.split("\n");
    }

    private static void setList(String type, String[] list) {
        // Any type other than the first three lands in Photo_list.
        if (type.equals("DOCUMENT")) Doc_list = list;
        else if (type.equals("MUSIC")) Music_list = list;
        else if (type.equals("VIDEO")) Video_list = list;
        else Photo_list = list;
    }

    private static String[] getList(String type) {
        if (type.equals("DOCUMENT")) return Doc_list;
        if (type.equals("MUSIC")) return Music_list;
        if (type.equals("VIDEO")) return Video_list;
        return Photo_list;
    }

    private void showType(String type) {
        currentType = type;
        String[] list = getList(type);
        titleView.setText(type);
        // A list not yet loaded is null and shows as empty.
        show(list == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(list)));
    }

    private void show(ArrayList<String> paths) {
        // Both lists are cleared together so positions stay matched.
        shown.clear();
        adapter.clear();
        for (String path : paths) {
            // Empty entries, such as the {""} of an empty list, get no row.
            if (path.isEmpty()) continue;
            shown.add(path);
            // Only the part after the last '/' is shown, e.g. "usb1/docs/a.pdf" shows "a.pdf"; a
            // path with no '/' shows whole, since lastIndexOf gives -1.
            adapter.add(path.substring(path.lastIndexOf('/') + 1));
        }
        adapter.notifyDataSetChanged();
    }

    private void open(int position) {
        String path = shown.get(position);
        // The whole shown list and the row's position are passed for the list cases below.
        String[] paths = shown.toArray(new String[0]);
        Document_OpenFile opener = new Document_OpenFile(this);
        switch (TypeUtil.getFiletypeByFilename(path)) {
            case DOC:
                opener.openDoc(path, 0);
                break;
            case VIDEO:
                // Video that TypeUtil.isOnlineVideo accepts opens with the shown list and
                // position; any other opens alone.
                if (TypeUtil.isOnlineVideo(path)) opener.openVideo("Video", paths, position);
                else opener.openVideo(path);
                break;
            case AUDIO:
                // Audio that isOfflineMusic accepts opens with the shown list and position; any
                // other opens alone.
                if (TypeUtil.isOfflineMusic(path)) opener.openMusic("Music", paths, position);
                else opener.openMusic(path);
                break;
            case PHOTO:
                opener.openPhoto(path);
                break;
            default:
                Toast.makeText(this, "file can't open", Toast.LENGTH_LONG).show();
        }
    }

    private void search(final String name) {
        titleView.setText(R.string.remote_searching);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // With no disk known, no search is sent and the result is empty; otherwise the
                // results are copied into a new list.
                final ArrayList<String> found = TransferAgent.mUsbPath.isEmpty()
                        ? new ArrayList<String>() : new ArrayList<>(StatusThread.search(name));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The title names the query the results came from.
                        titleView.setText(getString(R.string.remote_search_result, name));
                        show(found);
                    }
                });
            }
        }).start();
    }

    private void downloadAll() {
        // The handler is set on PopMenu and a later call replaces it; what 1 shows the done
        // message, any other value the failed one.
        PopMenu.mHandler_download = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Toast.makeText(DocumentActivity.this, msg.what == 1 ? R.string.download_done : R.string.download_failed, Toast.LENGTH_SHORT).show();
            }
        };
        Toast.makeText(this, R.string.download_started, Toast.LENGTH_SHORT).show();
        // A copy of shown is passed, so later tab or search changes do not alter the batch.
        new Document_OpenFile(this).multiShareDownload(new ArrayList<>(shown), 2);
    }
}
