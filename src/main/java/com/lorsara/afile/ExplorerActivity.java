/*
 * Shows the files of one type from the Enshare folder and lets them be opened, bookmarked,
 * filtered by name and uploaded. onCreate fills the adapter once and keeps allFiles as the
 * unfiltered source, so each filter pass rebuilds the shown list from it instead of from what is
 * on screen. The multiSelect flag is shared by the tap listener, the long-press listener,
 * onBackPressed and setMultiSelect, and decides whether a tap selects or opens. Uploads read
 * selected positions against the adapter's current content, so they follow whatever the filter is
 * showing.
 */
package com.lorsara.afile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lorsara.Utilities.StatusThread;
import com.lorsara.Utilities.TypeUtil;
import com.lorsara.afile.adapter.BrowserListAdapter;
import com.lorsara.afile.database.BookmarksHelper;
import com.lorsara.afile.utils.SimpleUtils.ExplorerType;
import com.lorsara.afile.utils.SortUtils;
import com.lorsara.cloud.Document_OpenFile;
import com.lorsara.cloud.EnShareApplication;
import com.lorsara.cloud.R;
import com.lorsara.cloud.Status_service;
import com.lorsara.settings.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The collection page: the files of one type in the Enshare folder, where shares and downloads
 * land. A tap opens a file, the heart bookmarks it, a long press starts multi-select, from which
 * the selection can be uploaded to the device.
 */
public class ExplorerActivity extends AppCompatActivity {

    private BrowserListAdapter adapter;
    /**
     * Every path listed at creation; filter searches this, never the adapter's list, so clearing
     * the filter brings all files back.
     */
    private ArrayList<String> allFiles;
    private BookmarksHelper bookmarks;
    private CheckBox selectAll;
    private View multiSelectBar;
    /**
     * True while rows are being selected; only setMultiSelect changes it.
     */
    private boolean multiSelect = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explorer);
        // Without the extra, the page lists every file of the folder.
        ExplorerType type = (ExplorerType) getIntent().getSerializableExtra("intent_extra_explorer_type");
        if (type == null) type = ExplorerType.ALL;
        bookmarks = new BookmarksHelper(this);

        adapter = new BrowserListAdapter(this, null, type);
        // addFiles hands out the adapter's own list, which animateTo edits, so a copy is kept
        allFiles = new ArrayList<>(adapter.addFiles(Config.SD_PATH + MainActivity.FILE_PATH, SortUtils.SORT_NAME));
        RecyclerView list = (RecyclerView) findViewById(R.id.explorer_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = adapter.getContent().get(position);
                // A call whose id is the bookmark icon's view id toggles the bookmark in either
                // mode; other taps flip the row's selection in multi-select mode and open the file
                // otherwise.
                if (id == R.id.img_bookmark) toggleBookmark(path, position);
                else if (multiSelect) adapter.setToggleSelection(position, !adapter.isSelected(position));
                else openFile(path);
            }
        });
        adapter.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press enters multi-select only the first time, and it always selects,
                // never deselects, the pressed row.
                if (!multiSelect) setMultiSelect(true);
                adapter.setToggleSelection(position, true);
                return true;
            }
        });

        multiSelectBar = findViewById(R.id.multi_select_bar);
        selectAll = (CheckBox) findViewById(R.id.select_all);
        selectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box's checked state after the click is applied to every row.
                adapter.setSelectedAll(selectAll.isChecked());
            }
        });
        adapter.setOnSelectedAllListener(new BrowserListAdapter.OnSelectedAllListener() {
            @Override
            public void onSelectedAll(boolean allSelected) {
                // Keeps the box in step when the adapter reports that the selection became, or
                // stopped being, complete.
                selectAll.setChecked(allSelected);
            }
        });
        findViewById(R.id.btn_upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadSelection();
            }
        });

        ((EditText) findViewById(R.id.filter)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit; empty text matches every name, since any string contains the
                // empty one.
                filter(s.toString());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Tracker tracker = ((EnShareApplication) getApplication()).getDefaultTracker();
        tracker.setScreenName("ExplorerActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onBackPressed() {
        // Back first leaves multi-select and drops the selection; only outside it does the page
        // close.
        if (multiSelect) setMultiSelect(false);
        else super.onBackPressed();
    }

    /**
     * Matches the query against the file name only, ignoring case, e.g. query "rep" keeps
     * "/sd/files/Report.pdf" and drops "/sd/rep/notes.txt", since the folder part is not searched.
     */
    private void filter(String text) {
        String query = text.toLowerCase(Locale.getDefault());
        ArrayList<String> shown = new ArrayList<>();
        for (String path : allFiles) {
            if (new File(path).getName().toLowerCase(Locale.getDefault()).contains(query)) shown.add(path);
        }
        // the selection is kept by position, so it is moved with the files that stay shown
        ArrayList<String> checked = new ArrayList<>();
        for (int position : adapter.getSelectedItems()) checked.add(adapter.getContent().get(position));
        adapter.animateTo(shown);
        adapter.clearSelection();
        // A selected file that the new filter hides loses its selection; one still shown is
        // reselected at its new position.
        for (String path : checked) if (shown.contains(path)) adapter.setSelectedItem(adapter.getPosition(path));
    }

    private void toggleBookmark(String path, int position) {
        // Adds or removes by path, then redraws only that row so its heart shows the new state.
        if (bookmarks.isBookmarkExist(BookmarksHelper.TABLE, path)) bookmarks.removeBookmark(path);
        else bookmarks.addBookmark(path);
        adapter.updateItemByPosition(position);
    }

    private void openFile(String path) {
        Document_OpenFile opener = new Document_OpenFile(this);
        // the collection_open methods drop the first character of the path they are given
        switch (TypeUtil.getFiletypeByFilename(path)) {
            case DOC:
                opener.collection_openDoc(path, 0);
                break;
            case VIDEO:
                opener.collection_openVideo("/" + path);
                break;
            case AUDIO:
                opener.collection_openMusic("/" + path);
                break;
            case PHOTO:
                // A picture goes to any app that can view images, as a file Uri.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(path)), "image/*");
                startActivity(intent);
                break;
            default:
                Toast.makeText(this, "file can't open", Toast.LENGTH_LONG).show();
        }
    }

    private void setMultiSelect(boolean on) {
        multiSelect = on;
        adapter.setMultiSelectMode(on);
        // Leaving the mode clears the selection; entering keeps it, so the long press can select
        // its row right after.
        if (!on) adapter.clearSelection();
        // The select-all box starts unchecked in both directions.
        selectAll.setChecked(false);
        multiSelectBar.setVisibility(on ? View.VISIBLE : View.GONE);
        // Redraws every row after the mode change.
        adapter.notifyDataSetChanged();
    }

    /**
     * Queues the selected files as uploads to the device's first disk.
     */
    private void uploadSelection() {
        // Selected positions index the content the adapter shows now, which after a filter is a
        // subset of allFiles.
        ArrayList<String> content = adapter.getContent();
        Config.general_uploading = true;
        for (int position : adapter.getSelectedItems()) {
            // Each selected file is queued with no download folder, as an upload.
            Status_service.addTransfer(this, content.get(position), null, StatusThread.UPLOAD_TYPE);
        }
        Toast.makeText(this, R.string.upload_queued, Toast.LENGTH_SHORT).show();
        // Leaving multi-select also clears the selection that was just queued.
        setMultiSelect(false);
    }
}
