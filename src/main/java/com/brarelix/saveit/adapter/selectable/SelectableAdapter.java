/*
 * Subclasses supply views and items and read the selection through isSelected while binding.
 * toggleSelection and clearSelection change the set and call notifyItemChanged, so the rows they
 * touch rebind.
 */
package com.brarelix.saveit.adapter.selectable;

import android.util.SparseBooleanArray;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * A RecyclerView adapter that remembers which positions are selected; each change redraws the
 * positions it touched. Java, so Kotlin callers may use both getSelectedItems() and selectedItems.
 */
public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final SparseBooleanArray selectedItems = new SparseBooleanArray();

    public boolean isSelected(int position) {
        // Positions that were never toggled read as false.
        return selectedItems.get(position, false);
    }

    public void toggleSelection(int position) {
        if (selectedItems.get(position, false)) selectedItems.delete(position);
        else selectedItems.put(position, true);
        notifyItemChanged(position);
    }

    public void clearSelection() {
        // Copied first, since clearing would leave nothing to redraw.
        ArrayList<Integer> selection = getSelectedItems();
        selectedItems.clear();
        for (Integer position : selection) notifyItemChanged(position);
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /** The selected positions, lowest first. */
    public ArrayList<Integer> getSelectedItems() {
        ArrayList<Integer> items = new ArrayList<>(selectedItems.size());
        // keyAt walks the keys in ascending order, so selecting 7 and then 3 yields [3, 7].
        for (int i = 0; i < selectedItems.size(); i++) items.add(selectedItems.keyAt(i));
        return items;
    }
}
