/*
 * Holds status file paths in list, filled by addItem and shown as thumbnails in status_item cells,
 * with a SparseBooleanArray of selected positions. Cells report taps and long presses by adapter
 * position to the ClickListener. The host toggles the selection, then passes getSelectedItems to
 * saveFiles, deleteFiles or removeItems. Selection is keyed by position, so every removal clears
 * it instead of shifting it.
 */
package com.brarelix.saveit.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brarelix.saveit.R;
import com.brarelix.saveit.utils.HelperMethods;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Grid of status files (paths) of one type, with a multi-selection by position. A tap or long
 * press on a cell goes to the ClickListener.
 */
public class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {

    public enum AdapterType {IMAGE, VIDEO}

    private final AdapterType type;
    private final ViewHolder.ClickListener clickListener;
    private final ArrayList<String> list = new ArrayList<>();
    private final SparseBooleanArray selectedItems = new SparseBooleanArray();
    /**
     * Optional: toogleEmptyView() does nothing until this is set.
     */
    private TextView emptyView;

    public Adapter(AdapterType type, ViewHolder.ClickListener clickListener) {
        this.type = type;
        this.clickListener = clickListener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public interface ClickListener {
            void onItemClicked(int position);

            boolean onItemLongClicked(int position);
        }

        final ImageView thumbnail;
        final View selectedOverlay;

        ViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            selectedOverlay = itemView.findViewById(R.id.selected_overlay);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.status_item, parent, false);
        ViewHolder holder = new ViewHolder(view);
        // Listeners are set once per holder and read the position at click time, so a recycled
        // cell reports its current position. While its item is being removed, that position is
        // NO_POSITION (-1).
        view.setOnClickListener(v -> clickListener.onItemClicked(holder.getBindingAdapterPosition()));
        view.setOnLongClickListener(v -> clickListener.onItemLongClicked(holder.getBindingAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Glide draws a video's first frame as its thumbnail.
        Glide.with(holder.thumbnail).load(new File(list.get(position))).into(holder.thumbnail);
        // The overlay follows the selection on every bind, which toggleSelection triggers through
        // notifyItemChanged.
        holder.selectedOverlay.setVisibility(isSelected(position) ? View.VISIBLE : View.GONE);
        holder.itemView.setContentDescription(new File(list.get(position)).getName());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /** The paths shown, in grid order; positions index into it. */
    public ArrayList<String> getList() {
        return list;
    }

    /** Called by the loader while the adapter is not yet attached, off the main thread. */
    public void addItem(String path) {
        // Sends no change notification, so the grid shows new paths only on a later full refresh
        // or attach.
        list.add(path);
    }

    public void clear() {
        // The selection is cleared with the list, since its positions would point at nothing.
        list.clear();
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public void setEmptyView(TextView emptyView) {
        this.emptyView = emptyView;
    }

    /** Shows the empty view while the grid has no items. */
    public void toogleEmptyView() {
        if (emptyView != null) emptyView.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public boolean isSelected(int position) {
        // Unselected and out-of-range positions read as false.
        return selectedItems.get(position, false);
    }

    public void toggleSelection(int position) {
        if (isSelected(position)) selectedItems.delete(position);
        else selectedItems.put(position, true);
        notifyItemChanged(position);
    }

    public void clearSelection() {
        // The positions are copied before clearing, so each cell that was selected can still be
        // redrawn.
        List<Integer> selection = getSelectedItems();
        selectedItems.clear();
        for (int position : selection) notifyItemChanged(position);
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /** Selected positions in ascending order. */
    public List<Integer> getSelectedItems() {
        // SparseBooleanArray keeps its keys sorted: selecting 5 and then 2 gives [2, 5].
        List<Integer> items = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) items.add(selectedItems.keyAt(i));
        return items;
    }

    /** Copies the files at these positions to the storage folder (HelperMethods.transfer). */
    public void saveFiles(Context context, List<Integer> positions) {
        HelperMethods helperMethods = new HelperMethods(context);
        try {
            // The first IOException ends the loop. Files copied before it stay copied, and the
            // rest are skipped.
            for (int position : positions) helperMethods.transfer(new File(list.get(position)));
            Toast.makeText(context, positions.size() + " Status(es) Saved :)", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(context, "There was a Problem in Saving the Statuses :(", Toast.LENGTH_SHORT).show();
        }
    }

    /** Deletes the files at these positions and takes them off the grid. */
    public void deleteFiles(Context context, List<Integer> positions) {
        // Removing from the highest position down keeps lower positions valid. For [1, 4],
        // removing 4 first leaves index 1 unchanged, whereas removing 1 first would move 4 to 3.
        List<Integer> descending = new ArrayList<>(positions);
        Collections.sort(descending, Collections.reverseOrder());
        int deleted = 0;
        for (int position : descending) {
            // A file that is not deleted stays in the grid and is not counted.
            if (new File(list.get(position)).delete()) {
                list.remove(position);
                notifyItemRemoved(position);
                deleted++;
            }
        }
        // The selection is cleared rather than shifted, since the removals changed every later
        // position.
        selectedItems.clear();
        toogleEmptyView();
        Toast.makeText(context, deleted + " Status(es) Deleted", Toast.LENGTH_SHORT).show();
    }

    /** deletes the files at these positions; removeItems then takes them off the grid. */
    public void deleteFiles(List<Integer> positions) {
        // Positions may come in any order here, because nothing is removed from the list yet.
        for (int position : positions) new File(list.get(position)).delete();
    }

    /** takes the items at these positions off the grid. */
    public void removeItems(List<Integer> positions) {
        // Descending, for the same reason as in deleteFiles(Context, List).
        List<Integer> descending = new ArrayList<>(positions);
        Collections.sort(descending, Collections.reverseOrder());
        for (int position : descending) {
            list.remove(position);
            notifyItemRemoved(position);
        }
        selectedItems.clear();
    }

    /** shows this empty view while the grid has no items. */
    public void toogleEmptyView(TextView emptyView) {
        // Uses the view it is given and does not store it, unlike the overload that reads the
        // field.
        emptyView.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
