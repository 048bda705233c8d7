/*
 * Lists files from one fixed external-storage folder in a two-column grid through a VIDEO-type
 * Adapter, which a LoadStuffs task fills along with the refresh spinner and empty view. A tap
 * opens VideoPlayer with the whole path list and the tapped position. A long press starts a
 * contextual action mode in which taps toggle selection and menu items select all, save, share or
 * delete the selected files. The static actionMode field decides which of the two tap behaviours
 * applies: it is set when the mode starts and nulled in onDestroyActionMode. When the player
 * returns RESULT_OK, the list reloads and the scroll position saved before launch is restored.
 */
package com.brarelix.saveit.frags.ps;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.GridLayoutManager;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.brarelix.saveit.R;
import com.brarelix.saveit.act.stock.PsActivity;
import com.brarelix.saveit.act.viewers.VideoPlayer;
import com.brarelix.saveit.adapter.Adapter;
import com.brarelix.saveit.loader.LoadStuffs;
import com.brarelix.saveit.ui.GridRecyclerView;
import com.brarelix.saveit.utils.HelperMethods;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PsVideoListFragment extends Fragment implements Adapter.ViewHolder.ClickListener {

    /**
     * Host activity, used for context, colours, the window and the tab layout; filled lazily by
     * onFragmentInitialised.
     */
    private PsActivity mActivity;

    /**
     * Layout-manager state captured just before the player is opened and restored in
     * onActivityResult after a reload.
     */
    private Parcelable gridViewState;
    private SwipeRefreshLayout ref;
    private TextView empty;
    /**
     * Static, so it is shared by every instance of this fragment; non-null means selection mode is
     * active and taps toggle items instead of opening the player.
     */
    public static ActionMode actionMode;
    /**
     * The current loader; refresh cancels it and replaces it with a new one.
     */
    private LoadStuffs LoadFiles;
    private final String directoryPath;
    private Adapter myVideoAdapter;
    private GridRecyclerView gridView;

    private HelperMethods helperMethods;

    /**
     * Used both as the SharedPreferences file name and as the boolean key inside it; the stored
     * value is true, or absent, while the delete confirmation should still be shown.
     */
    private final String sharedPreferenceKey = "ps_show_notice_video";

    //PS Directory
    public PsVideoListFragment() {
        // Built once from the external storage root, so every load and refresh reads the same
        // folder.
        directoryPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/parallel_intl/0/WhatsApp/Media/.Statuses";
    }

    /**
     * Called from onCreate, onCreateView and onResume so helperMethods exists whichever runs
     * first; mActivity is fetched only while null, but helperMethods is rebuilt on every call.
     */
    public void onFragmentInitialised() {
        if (mActivity == null) mActivity = PsActivity.getPsActivity();
        helperMethods = new HelperMethods(mActivity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so mActivity is available to later callbacks.
        onFragmentInitialised();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        onFragmentInitialised();

        View view = inflater.inflate(R.layout.recyclerview, container, false);

        gridView = view.findViewById(R.id.recycler_view);

        ref = view.findViewById(R.id.ref);
        empty = view.findViewById(R.id.empty_view);

        ref.setColorSchemeColors(ContextCompat.getColor(mActivity, R.color.colorAccent),
                ContextCompat.getColor(mActivity, R.color.colorPrimary));
        ref.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        // Passing this as the click listener routes item taps back to onItemClicked and
        // onItemLongClicked.
        myVideoAdapter = new Adapter(Adapter.AdapterType.VIDEO, this);
        gridView.setLayoutManager(new GridLayoutManager(mActivity, 2));
        gridView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(mActivity, R.anim.anim));

        // The loader receives the spinner, grid, empty view, adapter and folder; it is started
        // here and cancelled in refresh.
        LoadFiles = new LoadStuffs(ref, gridView, empty, myVideoAdapter, directoryPath, false);
        LoadFiles.execute();

        return view;

    }

    @Override
    public void onItemClicked(int position) {
        // In selection mode a tap only toggles the item; e.g. with one item selected, tapping it
        // again gives a count of 0 and finishes the mode, whose onDestroyActionMode clears the
        // selection.
        if (actionMode != null) {
            myVideoAdapter.toggleSelection(position);
            final int myCount = myVideoAdapter.getSelectedItemCount();
            if (myCount == 0) actionMode.finish();
            else {
                actionMode.setTitle(String.valueOf(myCount));
                // Invalidating calls onPrepareActionMode again, which re-applies the action-mode
                // colours.
                actionMode.invalidate();
            }
        } else {
            // Saved before leaving so the grid can return to the same scroll position.
            gridViewState = gridView.getLayoutManager().onSaveInstanceState();

            Intent intent = new Intent(mActivity, VideoPlayer.class);
            intent.putExtra("position", position);
            intent.putExtra("list", myVideoAdapter.getList());
            // onActivityResult checks only the result code, not this request code.
            startActivityForResult(intent, 101);

            mActivity.overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_enter);
        }
    }

    @Override
    public boolean onItemLongClicked(int position) {
        // The toggle happens before the mode starts so the first title already counts this item,
        // e.g. "1" on the first long press; long-pressing the only selected item drops the count
        // to 0 and ends the mode.
        myVideoAdapter.toggleSelection(position);
        final int myCount = myVideoAdapter.getSelectedItemCount();
        if (actionMode == null) {
            actionMode = mActivity.startActionMode(callback);
            actionMode.setTitle(String.valueOf(myCount));
        } else {
            actionMode.setTitle(String.valueOf(myCount));
        }
        if (myCount == 0) actionMode.finish();
        return true;
    }

    public void refresh() {
        // Finishing the mode first clears the selection and restores the colours before the data
        // is replaced.
        if (actionMode != null) actionMode.finish();

        if (myVideoAdapter.getSelectedItemCount() == 0)
            myVideoAdapter.clearSelection();

        // The old task is cancelled and a fresh adapter and loader are built with the same views
        // and folder, so items and selection start from empty.
        LoadFiles.cancel(true);
        myVideoAdapter = new Adapter(Adapter.AdapterType.VIDEO, PsVideoListFragment.this);
        LoadFiles = new LoadStuffs(ref, gridView, empty, myVideoAdapter, directoryPath, false);
        LoadFiles.execute();
        // The spinner is stopped right away rather than waiting for the new load.
        ref.setRefreshing(false);
    }

    ActionMode.Callback callback = new ActionMode.Callback() {

        // Filled in onPrepareActionMode, which runs before onDestroyActionMode, so the normal
        // colours are known by the time they are restored.
        int statusBarColor, tabLayoutColor, actionModeColor, actionModeDarkColor;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Returning true lets the mode start with the cab menu.
            mode.getMenuInflater().inflate(R.menu.cab, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            statusBarColor = ContextCompat.getColor(mActivity, R.color.colorPrimaryDark);
            tabLayoutColor = ContextCompat.getColor(mActivity, R.color.colorPrimary);
            actionModeColor = ContextCompat.getColor(mActivity, R.color.actionMode);
            actionModeDarkColor = ContextCompat.getColor(mActivity, R.color.darkActionMode);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                mActivity.getWindow().setStatusBarColor(actionModeDarkColor);

            mActivity.getTabLayout().setBackgroundColor(actionModeColor);

            // False tells the framework the menu itself was not changed; only the colours were.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {

                case R.id.chk_unchk:

                    // Works as a toggle: if all items are selected, clear and end the mode;
                    // otherwise select each unselected item, e.g. 5 items with 2 selected toggles
                    // the other 3 and sets the title to 5.
                    if (myVideoAdapter.getItemCount() == myVideoAdapter.getSelectedItemCount()) {
                        myVideoAdapter.clearSelection();
                        mode.finish();
                    } else {
                        int itemCount = myVideoAdapter.getItemCount();
                        for (int x = 0; x < itemCount; x++) {
                            if (!myVideoAdapter.isSelected(x))
                                myVideoAdapter.toggleSelection(x);
                        }
                        mode.setTitle(String.valueOf(myVideoAdapter.getSelectedItemCount()));
                    }
                    break;

                case R.id.save:
                    // Finishing the mode after saving clears the selection through
                    // onDestroyActionMode.
                    myVideoAdapter.saveFiles(mActivity, myVideoAdapter.getSelectedItems());
                    Toast.makeText(mActivity, "Saved :)", Toast.LENGTH_SHORT).show();
                    mode.finish();
                    break;

                case R.id.repost:

                    // Selected positions index into the adapter's path list to find each file.
                    List<Integer> selPos = myVideoAdapter.getSelectedItems();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        ArrayList<Uri> sharedUris = new ArrayList<>();
                        for (final int pos : selPos) {
                            String filePath = myVideoAdapter.getList().get(pos);
                            File file = new File(filePath);
                            Uri uri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".provider", file);
                            sharedUris.add(uri);
                        }

                        Intent share = new Intent();
                        share.setType("video/*");

                        // One file uses ACTION_SEND with a single stream; two or more use
                        // ACTION_SEND_MULTIPLE with the list.
                        if (sharedUris.size() == 1) {
                            share.setAction(Intent.ACTION_SEND);
                            share.putExtra(Intent.EXTRA_STREAM, sharedUris.get(0));
                        } else {
                            share.setAction(Intent.ACTION_SEND_MULTIPLE);
                            share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, sharedUris);
                        }
                        // Lets the receiving app read the content URIs.
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        // This branch starts the share intent directly, without a chooser.
                        startActivity(share);

                    } else {
                        ArrayList<Uri> sharedUris = new ArrayList<>();
                        for (final int pos : selPos) {
                            String filePath = myVideoAdapter.getList().get(pos);
                            File currentFile = new File(filePath);
                            Uri uri = Uri.parse("file://" + currentFile.getAbsolutePath());
                            sharedUris.add(uri);
                        }

                        Intent share = new Intent();
                        share.setType("video/*");

                        if (sharedUris.size() == 1) {
                            share.setAction(Intent.ACTION_SEND);
                            share.putExtra(Intent.EXTRA_STREAM, sharedUris.get(0));
                        } else {
                            share.setAction(Intent.ACTION_SEND_MULTIPLE);
                            share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, sharedUris);
                        }
                        startActivity(Intent.createChooser(share, "Share Image(s) Via"));
                    }
                    break;

                case R.id.delete:

                    View multiDelete = mActivity.getLayoutInflater().inflate(R.layout.multi_delete_notice, null, false);
                    final TextView noticeText = multiDelete.findViewById(R.id.notice_text);
                    final AppCompatCheckBox checkBox = multiDelete.findViewById(R.id.notice_checkbox);
                    // The box starts unticked every time the notice is built.
                    checkBox.setChecked(false);
                    checkBox.setTextColor(noticeText.getCurrentTextColor());
                    final SharedPreferences warning = mActivity.getSharedPreferences(sharedPreferenceKey, Context.MODE_PRIVATE);

                    // The default true means the notice shows until the user ticks the box and
                    // confirms with Yes.
                    if (warning.getBoolean(sharedPreferenceKey, true)) {
                        AlertDialog.Builder mDeleteNotice = new AlertDialog.Builder(mActivity)
                                .setView(multiDelete)
                                .setCancelable(false)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // The choice is saved only when Yes is pressed with the
                                        // box ticked.
                                        if (checkBox.isChecked()) warning.edit().putBoolean(sharedPreferenceKey, false).apply();
                                        myVideoAdapter.deleteFiles(myVideoAdapter.getSelectedItems());
                                        myVideoAdapter.removeItems(myVideoAdapter.getSelectedItems());
                                        // Shows or hides the empty view to match what remains
                                        // after removal.
                                        myVideoAdapter.toogleEmptyView(empty);
                                        Toast.makeText(mActivity, "Done! :)", Toast.LENGTH_SHORT).show();
                                        mode.finish();
                                    }
                                })
                                .setNegativeButton("Nope", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Declining ends the mode and clears the selection; no
                                        // file is deleted.
                                        mode.finish();
                                    }
                                });
                        mDeleteNotice.create().show();
                    } else {
                        // With the notice turned off, deletion runs immediately with the same
                        // steps as the Yes button.
                        myVideoAdapter.deleteFiles(myVideoAdapter.getSelectedItems());
                        myVideoAdapter.removeItems(myVideoAdapter.getSelectedItems());
                        myVideoAdapter.toogleEmptyView(empty);
                        Toast.makeText(mActivity, "Done! :)", Toast.LENGTH_SHORT).show();
                        mode.finish();
                    }

                    break;
            }
            // Returns true for every item id, including ones no case matches.
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the selection, restores the saved colours and nulls the static field, so taps
            // open the player again.
            myVideoAdapter.clearSelection();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                mActivity.getWindow().setStatusBarColor(statusBarColor);

            mActivity.getTabLayout().setBackgroundColor(tabLayoutColor);

            actionMode = null;
        }
    };

    @Override
    public void onPause() {
        // Leaving the screen ends selection mode so its colours and selection do not persist.
        if (actionMode != null) actionMode.finish();
        super.onPause();
    }

    @Override
    public void onResume() {
        onFragmentInitialised();
        super.onResume();

        // Permissions are checked on every resume; without them the user is sent to the splash
        // screen.
        if (!helperMethods.arePermsGranted()) {
            helperMethods.navigateToSplash();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            // Reloads only when the player reports RESULT_OK, then restores the scroll position
            // saved in onItemClicked.
            refresh();
            gridView.getLayoutManager().onRestoreInstanceState(gridViewState);
        }
    }
}
