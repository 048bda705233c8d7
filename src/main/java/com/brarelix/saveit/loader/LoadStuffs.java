/*
 * Lists one directory on a background thread, sorts it newest first, and adds the images or the
 * videos to an adapter, then attaches that adapter to the grid. The first constructor starts the
 * task itself when given a non-empty path; the second leaves execute() to the caller. onPreExecute
 * empties the adapter and shows the spinner, doInBackground filters the files and adds their
 * paths, and onPostExecute sets the adapter, runs the layout animation, updates the empty view and
 * hides the spinner.
 */
package com.brarelix.saveit.loader;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brarelix.saveit.adapter.Adapter;
import com.brarelix.saveit.ui.GridRecyclerView;
import com.brarelix.saveit.utils.HelperMethods;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.comparator.LastModifiedFileComparator;

/**
 * The task holds views in fields, which this lint suppression covers.
 */
@SuppressLint("StaticFieldLeak")
public class LoadStuffs extends AsyncTask<Void, String, Void> {

    private final SwipeRefreshLayout srl;
    private final GridRecyclerView recyclerView;
    private final Adapter myTaskAdapter;
    private final String directoryPath;
    private final Adapter.AdapterType type;

    public LoadStuffs(SwipeRefreshLayout srl,
                      GridRecyclerView recyclerView,
                      TextView emptyView,
                      Adapter adapter,
                      String mPath,
                      Adapter.AdapterType statusType) {

        this.srl = srl;
        this.recyclerView = recyclerView;
        this.myTaskAdapter = adapter;
        this.directoryPath = mPath;
        this.type = statusType;

        // Both constructors attach the empty view before any loading starts.
        myTaskAdapter.setEmptyView(emptyView);

        // A null or empty path never executes, so this task leaves the grid's adapter unchanged. A
        // whitespace-only path does execute, and doInBackground then treats it as having no
        // directory.
        if (directoryPath != null && !directoryPath.isEmpty()) {
            this.execute();
        }
    }

    /** Images when isImage, else videos; the caller runs execute(). */
    public LoadStuffs(SwipeRefreshLayout srl,
                      GridRecyclerView recyclerView,
                      TextView emptyView,
                      Adapter adapter,
                      String mPath,
                      boolean isImage) {

        this.srl = srl;
        this.recyclerView = recyclerView;
        this.myTaskAdapter = adapter;
        this.directoryPath = mPath;
        this.type = isImage ? Adapter.AdapterType.IMAGE : Adapter.AdapterType.VIDEO;

        myTaskAdapter.setEmptyView(emptyView);
    }

    @Override
    protected void onPreExecute() {
        // Clears the adapter on the UI thread before the background thread adds to it.
        myTaskAdapter.clear();
        srl.setRefreshing(true);
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... nothing) {
        File mDir = null;
        if (directoryPath != null && !directoryPath.trim().isEmpty())
            mDir = new File(directoryPath);
        File[] mFiles = null;
        // listFiles gives null when the path is not a readable directory; the task then returns
        // early, and onPostExecute still attaches an empty adapter.
        if (mDir != null) mFiles = mDir.listFiles();
        if (mFiles != null && mFiles.length >= 1) {
            try {
                // LASTMODIFIED_REVERSE puts the newest file first. If sorting throws, the files
                // keep the order listFiles returned.
                Arrays.sort(mFiles, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
            } catch (Exception ignored) {
            }
        }

        if (mFiles == null || mFiles.length == 0) return null;

        // A type other than IMAGE or VIDEO adds nothing.
        for (File file : mFiles) {
            if (type == Adapter.AdapterType.IMAGE) {
                if (HelperMethods.isImage(file)) {
                    // Items are added off the UI thread, while the adapter is not yet attached to
                    // the grid.
                    myTaskAdapter.addItem(file.getAbsolutePath());
                }
            } else if (type == Adapter.AdapterType.VIDEO) {
                if (HelperMethods.isVideo(file)) {
                    myTaskAdapter.addItem(file.getAbsolutePath());
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void nothing) {
        super.onPostExecute(nothing);
        // The adapter is attached only here, after all items have been added.
        recyclerView.setAdapter(myTaskAdapter);
        recyclerView.scheduleLayoutAnimation();
        myTaskAdapter.toogleEmptyView();

        // The fragment may already have turned the spinner off right after execute, hence the
        // check.
        if (srl.isRefreshing()) {
            srl.setRefreshing(false);
        }
    }
}
