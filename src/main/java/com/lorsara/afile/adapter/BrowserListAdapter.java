/*
 * Feeds a RecyclerView with rows built from a list of file paths. Each row shows the name, an icon
 * preview, and either size and date for a file or entry count and date for a folder. It also shows
 * a bookmark heart, or a selection checkbox in multi-select mode. The list can be replaced
 * wholesale or changed with animateTo. animateTo removes, inserts and moves items with
 * fine-grained notify calls. Row holders pass clicks back to the adapter, which calls
 * AdapterView-style listeners. Selection state comes from SelectableAdapter, and select-all
 * changes are reported through OnSelectedAllListener.
 */
package com.lorsara.afile.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsara.afile.database.BookmarksHelper;
import com.lorsara.afile.preview.IconPreview;
import com.lorsara.afile.utils.SimpleUtils;
import com.lorsara.afile.utils.SortUtils;
import com.lorsara.cloud.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class BrowserListAdapter extends SelectableAdapter<RecyclerView.ViewHolder> {

    /**
     * Clicks on both the row root and the bookmark icon go to onItemHolderClick. The clicked
     * view's id lets the listener tell them apart. Long clicks are handled only on the root.
     */
    public static class SimpleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        final RelativeLayout itemRootView;
        final TextView topView;
        final TextView detailView;
        final ImageView icon, bookmarkIcon;
        final ImageView checkbox;

        public BrowserListAdapter mAdapter;

        public SimpleViewHolder(View itemRootView, BrowserListAdapter mAdapter) {
            super(itemRootView);
            this.mAdapter = mAdapter;
            this.itemRootView = (RelativeLayout) itemRootView.findViewById(R.id.rl_explorer_item);
            this.itemRootView.setOnClickListener(this);
            this.itemRootView.setOnLongClickListener(this);
            topView = (TextView) itemRootView.findViewById(R.id.top_view);
            detailView = (TextView) itemRootView.findViewById(R.id.dateview);
            icon = (ImageView) itemRootView.findViewById(R.id.row_image);
            bookmarkIcon = (ImageView) itemRootView.findViewById(R.id.img_bookmark);
            bookmarkIcon.setOnClickListener(this);
            checkbox = (ImageView) itemRootView.findViewById(R.id.row_image_checkbox);
        }

        @Override
        public void onClick(View v) {
            mAdapter.onItemHolderClick(SimpleViewHolder.this, v);
        }

        @Override
        public boolean onLongClick(View v) {
            return mAdapter.onItemHolderLongClick(SimpleViewHolder.this);
        }

    }

    /**
     * File paths, one per row, in display order. Row positions index straight into this list.
     */
    private ArrayList<String> mDataSource;
    private final Activity mActivity;
    private final Resources mResources;
    private SimpleUtils.ExplorerType mExplorerType;
    private BookmarksHelper db;

    private AdapterView.OnItemClickListener onItemClickListener;
    private AdapterView.OnItemLongClickListener onItemLongClickListener;
    private boolean mShowThumbnail = false;
    private boolean mMultiSelectMode = false;

    /**
     * Listen for select all event
     */
    public interface OnSelectedAllListener {
        public void onSelectedAll(boolean allSelected);
    }

    private OnSelectedAllListener onSelectedAllListener = null;

    public BrowserListAdapter(Activity activity, ArrayList<String> mDataSource, SimpleUtils.ExplorerType type) {
        mActivity = activity;
        mResources = mActivity.getResources();
        mExplorerType = type;
        // Thumbnails are flagged on only for the VIDEO, ALBUM and ALL explorer types.
        if (mExplorerType.equals(SimpleUtils.ExplorerType.VIDEO)
                || mExplorerType.equals(SimpleUtils.ExplorerType.ALBUM)
                || mExplorerType.equals(SimpleUtils.ExplorerType.ALL)) {
            mShowThumbnail = true;
        }
        // The constructor copies the caller's list, so later changes to that list do not reach the
        // adapter. A null list gives an empty adapter.
        if (mDataSource != null) {
            this.mDataSource = new ArrayList<>(mDataSource);
        } else {
            this.mDataSource = new ArrayList<>();
        }

        // Bookmark helper, asked once per bound row whether that path is bookmarked.
        db = new BookmarksHelper(activity);
    }

    /**
     * Order matters here. Removals run first, then additions insert at their target index, then
     * moves fix the remaining order. Example: from [a,b,c] to [c,a], removal drops b, giving [a,c]
     * and notifyItemRemoved(1). No additions are needed. The move pass puts a at index 1, giving
     * [c,a] and notifyItemMoved(0,1).
     */
    public void animateTo(ArrayList<String> paths) {
        applyAndAnimateRemovals(paths);
        applyAndAnimateAdditions(paths);
        applyAndAnimateMovedItems(paths);
    }

    private void applyAndAnimateRemovals(ArrayList<String> paths) {
        // Walks backwards, so removing an entry never shifts an index the loop has yet to visit.
        for (int i = mDataSource.size() - 1; i >= 0; i--) {
            final String path = mDataSource.get(i);
            if (!paths.contains(path)) {
                mDataSource.remove(i);
                notifyItemRemoved(i);
            }
        }
    }

    private void applyAndAnimateAdditions(ArrayList<String> paths) {
        for (int i = 0, count = paths.size(); i < count; i++) {
            final String path = paths.get(i);
            if (!mDataSource.contains(path)) {
                // Each new path is inserted at its index in the target list, keeping the earlier
                // entries in target order.
                mDataSource.add(i, path);
                notifyItemInserted(i);
            }
        }
    }

    private void applyAndAnimateMovedItems(ArrayList<String> paths) {
        // Walks target positions from the end. Each path found elsewhere is taken out and
        // reinserted at its target index, and the move is reported.
        for (int toPosition = paths.size() - 1; toPosition >= 0; toPosition--) {
            final String path = paths.get(toPosition);
            final int fromPosition = mDataSource.indexOf(path);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                mDataSource.add(toPosition, mDataSource.remove(fromPosition));
                notifyItemMoved(fromPosition, toPosition);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.item_browserlist, parent, false);
        return new SimpleViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SimpleViewHolder simpleHolder = (SimpleViewHolder) holder;

        // Every bind creates a File and a date format and reads the file system and bookmark
        // database for that row.
        File file = new File(mDataSource.get(position));
        SimpleDateFormat df = new SimpleDateFormat("yyyy-M-d", Locale.US);

        IconPreview.getPhotoPreview(mActivity, file, simpleHolder.icon);

        // Files show their formatted size and date. Anything else is treated as a folder and shows
        // its entry count. A null list(), as for unreadable entries, counts as 0.
        if (file.isFile()) {
            simpleHolder.detailView.setText(SimpleUtils.formatCalculatedSize(file.length()) + ", " + df.format(file.lastModified()));
        } else {
            int count = 0;
            String[] list = file.list();
            if (list != null) {
                count = list.length;
            }
            simpleHolder.detailView.setText(count + " Files, " + df.format(file.lastModified()));
        }
        simpleHolder.topView.setText(file.getName());

        //  If this file is in the Bookmarks database
        if (db.isBookmarkExist(BookmarksHelper.TABLE, mDataSource.get(position))) {
            simpleHolder.bookmarkIcon.setImageResource(R.drawable.btn_heart_h);
        } else {
            simpleHolder.bookmarkIcon.setImageResource(R.drawable.btn_heart_n);
        }

        // In multi-select mode the checkbox reflects isSelected and the bookmark icon is hidden.
        // Outside it, the reverse holds.
        if (mMultiSelectMode) {
            simpleHolder.checkbox.setVisibility(View.VISIBLE);
            simpleHolder.checkbox.setImageResource(isSelected(position) ? R.drawable.btn_list_check : R.drawable.btn_list_uncheck);
            simpleHolder.bookmarkIcon.setVisibility(View.GONE);
        } else {
            simpleHolder.checkbox.setVisibility(View.GONE);
            simpleHolder.bookmarkIcon.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public int getItemCount() {
        return mDataSource.size();
    }

    public void setOnSelectedAllListener(OnSelectedAllListener onSelectedAllListener) {
        this.onSelectedAllListener = onSelectedAllListener;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    private void onItemHolderClick(SimpleViewHolder holder, View v) {
        if (onItemClickListener != null) {
            // The parent argument is always null. The position is the holder's layout position,
            // and the id argument carries the clicked view's id, either the root or the bookmark
            // icon.
            onItemClickListener.onItemClick(null, holder.itemView, holder.getLayoutPosition(), v.getId());
        }
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    private boolean onItemHolderLongClick(SimpleViewHolder holder) {
        if (onItemLongClickListener != null) {
            // The id passed comes from getItemId, which returns the position itself.
            return onItemLongClickListener.onItemLongClick(null, holder.itemView, holder.getLayoutPosition(), holder.getItemId());
        }
        return false;
    }

    /**
     * Replaces the rows with a fresh listing of `path` filtered by the explorer type, sorted with
     * `sortOption` when not empty. It returns the adapter's own list. clear() empties the previous
     * list object, which after addContent or swapItems is the caller's own list.
     */
    public ArrayList<String> addFiles(String path, int sortOption) {
        if (!mDataSource.isEmpty()) {
            mDataSource.clear();
        }
        mDataSource = SimpleUtils.listFiles(path, mActivity, mExplorerType);
        //check if this path isn't empty
        if (!mDataSource.isEmpty()) {
            SortUtils.sortList(mDataSource, path, sortOption);
        }
        notifyDataSetChanged();

        return mDataSource;
    }

    public void addContent(ArrayList<String> files) {
        if (!mDataSource.isEmpty()) {
            mDataSource.clear();
        }
        // Keeps the caller's list by reference, unlike the constructor, so later edits to it
        // change the rows.
        mDataSource = files;
        notifyDataSetChanged();
    }

    public int getPosition(String path) {
        return mDataSource.indexOf(path);
    }

    public ArrayList<String> getContent() {
        // Returns the live list, not a copy.
        return mDataSource;
    }

    public void swapItems(ArrayList<String> data) {
        mDataSource = data;
        notifyDataSetChanged();
    }

    public void updateItemByPosition(int pos) {
        notifyItemChanged(pos);
    }

    public void setMultiSelectMode(boolean mode) {
        // Only sets the flag. Rows show or hide their checkboxes after the caller triggers a
        // rebind.
        mMultiSelectMode = mode;
    }

    public void setToggleSelection(int position, boolean selected) {
        // After the toggle, the listener is told whether the selected count equals the row count.
        // For example, 5 of 5 selected reports true and 4 of 5 reports false.
        toggleSelection(position, selected);
        if (onSelectedAllListener == null) {
            return;
        }
        boolean allSelected = false;
        if(getSelectedItemCount() == mDataSource.size()){
            allSelected = true;
        }
        onSelectedAllListener.onSelectedAll(allSelected);
    }

    public void setSelectedAll(boolean selectedAll) {
        // Ignored outside multi-select mode. Selecting all marks each index and then refreshes
        // every row at once. Deselecting uses clearSelection. Neither path calls
        // onSelectedAllListener.
        if (!mMultiSelectMode) {
            return;
        }
        if (selectedAll) {
            for (int i = 0; i < mDataSource.size(); i++) {
                setSelectedItem(i);
            }
            notifyDataSetChanged();
        } else {
            clearSelection();
        }
    }

    /**
     * The item id is simply the adapter position.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
