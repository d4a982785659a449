/*
 * Stores selected positions in a SparseBooleanArray that holds only true entries, so its size is
 * the selection count and its keys are the selected positions. Selection follows positions, not
 * items, so callers must remap it when the list changes.
 */
package com.lorsara.afile.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;

import java.util.ArrayList;

/**
 * Keeps which positions of a RecyclerView are selected.
 */
public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final SparseBooleanArray selectedItems = new SparseBooleanArray();

    public boolean isSelected(int position) {
        return selectedItems.get(position, false);
    }

    public void toggleSelection(int position, boolean selected) {
        if (selected) selectedItems.put(position, true);
        else selectedItems.delete(position);
        notifyItemChanged(position);
    }

    /**
     * Unlike toggleSelection, this does not redraw the row.
     */
    public void setSelectedItem(int position) {
        selectedItems.put(position, true);
    }

    public void clearSelection() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    public ArrayList<Integer> getSelectedItems() {
        ArrayList<Integer> items = new ArrayList<>(selectedItems.size());
        // keyAt walks keys in ascending order, so positions come out sorted.
        for (int i = 0; i < selectedItems.size(); i++) items.add(selectedItems.keyAt(i));
        return items;
    }
}
