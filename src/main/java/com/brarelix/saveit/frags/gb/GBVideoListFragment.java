/*
 * Lists video files from a hidden statuses folder on external storage in a two-column grid and
 * lets the user open, select, save, share or delete them. onCreateView builds the grid and hands
 * the views, a VIDEO Adapter and the folder path to LoadStuffs, which is executed to fill the
 * list; refresh repeats that with a fresh adapter and loader. A tap opens VideoPlayer with the
 * whole path list, or toggles selection while the static actionMode is active; a long tap starts
 * that mode. The callback recolors the status bar and tab layout while the mode runs and, on exit,
 * restores them, clears the selection and sets actionMode back to null.
 */
package com.brarelix.saveit.frags.gb;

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
import com.google.android.material.snackbar.Snackbar;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.brarelix.saveit.R;
import com.brarelix.saveit.act.stock.GBActivity;
import com.brarelix.saveit.act.viewers.VideoPlayer;
import com.brarelix.saveit.adapter.Adapter;
import com.brarelix.saveit.loader.LoadStuffs;
import com.brarelix.saveit.ui.GridRecyclerView;
import com.brarelix.saveit.utils.HelperMethods;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/* View for Videos */

public class GBVideoListFragment extends Fragment implements Adapter.ViewHolder.ClickListener {

    /**
     * Serves both as the SharedPreferences file name and as the boolean key inside it; true or
     * absent means delete asks for confirmation first.
     */
    private final String sharedPreferenceKey = "gb_show_notice_video";
    /**
     * Built from the external storage root when the instance is created; the trailing slash is
     * kept in the path passed to LoadStuffs.
     */
    private final String directoryPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/GBWhatsApp/Media/.Statuses/";
    /**
     * Static, so it is shared by every instance of this fragment; null means selection mode is
     * off. Clicks, refresh and onPause read it, and onDestroyActionMode resets it.
     */
    public static ActionMode actionMode;

    private SwipeRefreshLayout ref;
    private TextView empty;
    private GridRecyclerView gridView;
    /**
     * Replaced on every refresh after the running one is cancelled.
     */
    private LoadStuffs LoadFiles;
    private HelperMethods helperMethods;
    /**
     * Holds the path list and the selection; indexes from getSelectedItems are looked up in
     * getList() when sharing.
     */
    private Adapter myVideoAdapter;
    private GBActivity mActivity;
    private Snackbar snackbar;
    /**
     * Grid scroll state captured just before the player opens, reapplied in onActivityResult.
     */
    private Parcelable gridViewState;

    public GBVideoListFragment() {
    }

    /**
     * Called from onCreate, onCreateView and onResume; mActivity and snackbar are fetched from
     * GBActivity's static getters only while still null, but helperMethods is rebuilt on every
     * call.
     */
    public void onFragmentInitialised() {
        if (mActivity == null) mActivity = GBActivity.getGBActivity();
        if (snackbar == null) snackbar = GBActivity.getSnacky();
        helperMethods = new HelperMethods(mActivity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        onFragmentInitialised();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        onFragmentInitialised();
        View rootView = inflater.inflate(R.layout.recyclerview, container, false);

        gridView = rootView.findViewById(R.id.recycler_view);
        ref = rootView.findViewById(R.id.ref);
        empty = rootView.findViewById(R.id.empty_view);

        ref.setColorSchemeColors(ContextCompat.getColor(mActivity, R.color.colorAccent), ContextCompat.getColor(mActivity, R.color.colorPrimary));
        ref.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        // The fragment itself is passed as the click listener, so taps reach onItemClicked and
        // onItemLongClicked.
        myVideoAdapter = new Adapter(Adapter.AdapterType.VIDEO, this);
        gridView.setLayoutManager(new GridLayoutManager(mActivity, 2));
        gridView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(mActivity, R.anim.anim));
        // The loader gets the refresh layout, grid, empty view and adapter so it can fill them;
        // execute starts it.
        LoadFiles = new LoadStuffs(ref, gridView, empty, myVideoAdapter, directoryPath, false);
        LoadFiles.execute();

        return rootView;
    }

    @Override
    public void onItemClicked(int position) {
        // While selection mode is active, a tap edits the selection instead of opening the player.
        if (actionMode != null) {
            myVideoAdapter.toggleSelection(position);
            int selectedCount = myVideoAdapter.getSelectedItemCount();
            // Deselecting the last item finishes the mode, and onDestroyActionMode then resets
            // colors and the static field.
            if (selectedCount == 0) {
                actionMode.finish();
            } else {
                actionMode.setTitle(String.valueOf(myVideoAdapter.getSelectedItemCount()));
                // invalidate makes the framework call onPrepareActionMode again.
                actionMode.invalidate();
            }
        } else {
            // Saved before leaving so the same scroll position can be restored when the player
            // returns.
            gridViewState = gridView.getLayoutManager().onSaveInstanceState();
            Intent intent = new Intent(mActivity, VideoPlayer.class);
            intent.putExtra("position", position);
            intent.putExtra("list", myVideoAdapter.getList());
            // onActivityResult ignores the request code 101; any RESULT_OK reloads the list.
            startActivityForResult(intent, 101);
            mActivity.overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_enter);
        }
    }

    @Override
    public boolean onItemLongClicked(int position) {
        // The toggle runs before the mode exists, so the first long press selects one item and the
        // title reads "1"; a second long press on that same item drops the count to 0 and finishes
        // the mode.
        myVideoAdapter.toggleSelection(position);
        int selectedItemCount = myVideoAdapter.getSelectedItemCount();
        if (actionMode == null) {
            actionMode = mActivity.startActionMode(callback);
            actionMode.setTitle(String.valueOf(selectedItemCount));
        } else {
            actionMode.setTitle(String.valueOf(selectedItemCount));
        }
        if (selectedItemCount == 0) {
            actionMode.finish();
        }
        return true;
    }

    /**
     * Drives the contextual action bar: menu inflation, recoloring, the save, share, delete and
     * select-all actions, and cleanup on exit.
     */
    ActionMode.Callback callback = new ActionMode.Callback() {

        int actionModeDarkColor;
        int actionModeColor;
        int statusBarColor;
        int tabLayoutColor;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.cab, menu);
            return true;
        }

        // Colors are read here so statusBarColor and tabLayoutColor are set before
        // onDestroyActionMode restores them; returning false tells the framework the menu was not
        // changed. Any visible snackbar is dismissed.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            statusBarColor = ContextCompat.getColor(mActivity, R.color.colorPrimaryDark);
            tabLayoutColor = ContextCompat.getColor(mActivity, R.color.colorPrimary);
            actionModeColor = ContextCompat.getColor(mActivity, R.color.actionMode);
            actionModeDarkColor = ContextCompat.getColor(mActivity, R.color.darkActionMode);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mActivity.getWindow().setStatusBarColor(actionModeDarkColor);
            }
            mActivity.getTabLayout().setBackgroundColor(actionModeColor);
            if (snackbar != null && snackbar.isShown()) {
                snackbar.dismiss();
            }
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.save:
                    // Finishing the mode after saving clears the selection through
                    // onDestroyActionMode.
                    myVideoAdapter.saveFiles(mActivity, myVideoAdapter.getSelectedItems());
                    Toast.makeText(mActivity, "Saved :)", Toast.LENGTH_SHORT).show();
                    mode.finish();
                    break;

                case R.id.repost:
                    List<Integer> list = myVideoAdapter.getSelectedItems();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        List<Uri> files = new ArrayList<>();
                        for (int i : list) {
                            File file = new File(myVideoAdapter.getList().get(i));
                            Uri contentUri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".provider", file);
                            files.add(contentUri);
                        }
                        Intent shareIntent = new Intent();
                        shareIntent.setType("video/*");
                        // One file uses ACTION_SEND with a single stream; more use
                        // ACTION_SEND_MULTIPLE with a list.
                        if (files.size() == 1) {
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, files.get(0));
                        } else {
                            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                            // The cast holds because files was created as an ArrayList.
                            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<? extends Parcelable>) files);
                        }
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(shareIntent);

                    } else {
                        ArrayList<Uri> imageUris = new ArrayList<>();
                        for (int i : list) {
                            String media = myVideoAdapter.getList().get(i);
                            File file = new File(media);
                            imageUris.add(Uri.parse("file://" + file.getAbsolutePath()));
                        }
                        Intent shareIntent = new Intent();
                        shareIntent.setType("video/*");
                        if (imageUris.size() == 1) {
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUris.get(0));
                        } else {
                            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                        }
                        Intent chooser = Intent.createChooser(shareIntent, "Share Image(s) Via");
                        startActivity(chooser);
                    }
                    break;

                case R.id.delete:
                    final View view = mActivity.getLayoutInflater().inflate(R.layout.multi_delete_notice, null);
                    final TextView noticeText = view.findViewById(R.id.notice_text);
                    final AppCompatCheckBox checkBox = view.findViewById(R.id.notice_checkbox);
                    checkBox.setChecked(false);
                    checkBox.setTextColor(noticeText.getCurrentTextColor());
                    // The notice flag is read afresh each time delete is chosen.
                    final SharedPreferences warning = mActivity.getSharedPreferences(sharedPreferenceKey, Context.MODE_PRIVATE);
                    final boolean isFirstTime = warning.getBoolean(sharedPreferenceKey, true);
                    // A non-cancelable dialog is shown only while the flag is true; otherwise
                    // deletion runs at once in the else branch.
                    if (isFirstTime) {
                        AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
                                .setView(view)
                                .setCancelable(false)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Set warning to "false" if checked
                                        if (checkBox.isChecked()) warning.edit().putBoolean(sharedPreferenceKey, false).apply();
                                        // mode.finish comes last in this sequence because
                                        // onDestroyActionMode clears the selection that these
                                        // calls read.
                                        myVideoAdapter.deleteFiles(myVideoAdapter.getSelectedItems());
                                        myVideoAdapter.removeItems(myVideoAdapter.getSelectedItems());
                                        myVideoAdapter.toogleEmptyView(empty);
                                        Toast.makeText(mActivity, "Done! :)", Toast.LENGTH_SHORT).show();
                                        mode.finish();
                                    }
                                })
                                .setNegativeButton("Nope", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Declining only leaves selection mode; no file is
                                        // touched.
                                        mode.finish();
                                    }
                                })
                                .create();
                        alertDialog.show();
                    } else {
                        myVideoAdapter.deleteFiles(myVideoAdapter.getSelectedItems());
                        myVideoAdapter.removeItems(myVideoAdapter.getSelectedItems());
                        myVideoAdapter.toogleEmptyView(empty);
                        Toast.makeText(mActivity, "Done! :)", Toast.LENGTH_SHORT).show();
                        mode.finish();
                    }
                    break;

                case R.id.chk_unchk:
                    // Acts as a toggle: if every item is already selected it clears all and exits;
                    // otherwise it selects only the unselected ones, since toggling a selected
                    // item would deselect it. Example: 5 items with 2 selected toggles the other 3
                    // and sets the title to "5".
                    if (myVideoAdapter.getItemCount() == myVideoAdapter.getSelectedItemCount()) {
                        myVideoAdapter.clearSelection();
                        mode.finish();
                    } else {
                        int itemCount = myVideoAdapter.getItemCount();
                        for (int i = 0; i < itemCount; i++) {
                            if (!myVideoAdapter.isSelected(i))
                                myVideoAdapter.toggleSelection(i);
                        }
                        mode.setTitle(String.valueOf(myVideoAdapter.getSelectedItemCount()));
                    }
                    break;
            }
            return true;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Restores the colors captured in onPrepareActionMode and nulls the static field so
            // the next long press starts a new mode.
            myVideoAdapter.clearSelection();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                mActivity.getWindow().setStatusBarColor(statusBarColor);
            mActivity.getTabLayout().setBackgroundColor(tabLayoutColor);
            actionMode = null;
        }
    };

    /**
     * Reloads from scratch: any open mode is finished first so the selection and colors are reset,
     * then the running loader is cancelled before a new adapter and loader are built for the same
     * grid.
     */
    public void refresh() {
        if (actionMode != null) {
            actionMode.finish();
        }
        if (myVideoAdapter.getSelectedItemCount() == 0) {
            myVideoAdapter.clearSelection();
        }
        LoadFiles.cancel(true);
        myVideoAdapter = new Adapter(Adapter.AdapterType.VIDEO, this);
        LoadFiles = new LoadStuffs(ref, gridView, empty, myVideoAdapter, directoryPath, false);
        LoadFiles.execute();
        // The spinner is stopped straight away rather than when loading completes.
        ref.setRefreshing(false);
    }

    @Override
    public void onPause() {
        // Ending the mode when the fragment pauses restores the recolored bars and clears the
        // selection.
        if (actionMode != null) {
            actionMode.finish();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        onFragmentInitialised();
        super.onResume();
        // Checked on every resume; without the needed permissions the user is sent to the splash
        // screen.
        if (!helperMethods.arePermsGranted()) {
            helperMethods.navigateToSplash();
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The list is reloaded and the saved scroll state is applied right away to the grid's
        // layout manager.
        if (resultCode == Activity.RESULT_OK) {
            refresh();
            gridView.getLayoutManager().onRestoreInstanceState(gridViewState);
        }
    }

}
