/*
 * Shows the image files found in a fixed status folder on external storage in a two-column grid. A
 * tap opens the image viewer, and a long press starts a contextual selection mode whose menu
 * shares, saves or deletes the selected files, or selects or clears them all. Loading is handed to
 * a LoadStuffs instance that is given the adapter and views, and refresh() replaces both the
 * adapter and the loader. The static actionMode is the shared switch: non-null means selection
 * mode is active, and onDestroyActionMode sets it back to null. onFragmentInitialised runs in
 * onCreate, onCreateView and onResume so that mActivity, snackbar and helperMethods are set before
 * use.
 */
package com.brarelix.saveit.frags.business;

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
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.brarelix.saveit.R;
import com.brarelix.saveit.act.stock.BusinessActivity;
import com.brarelix.saveit.act.viewers.ImageViewer;
import com.brarelix.saveit.adapter.Adapter;
import com.brarelix.saveit.loader.LoadStuffs;
import com.brarelix.saveit.ui.GridRecyclerView;
import com.brarelix.saveit.utils.HelperMethods;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BusinessImageListFragment extends Fragment implements Adapter.ViewHolder.ClickListener {
    
    /**
     * Static, so every instance of this fragment shares one value; it is null whenever no
     * selection mode is open, and the click handlers branch on that.
     */
    public static ActionMode actionMode;
    private GridRecyclerView gridView;
    private SwipeRefreshLayout ref;
    private TextView empty;
    private Adapter myAdapter;
    private BusinessActivity mActivity;

    /**
     * Holds the grid's scroll state, captured just before the viewer opens and restored in
     * onActivityResult after the reload.
     */
    private Parcelable gridViewState;
    private LoadStuffs LoadFiles;

    private Snackbar snackbar;
    private HelperMethods helperMethods;
    /**
     * Used both as the SharedPreferences file name and as the boolean key in it; a missing value
     * reads as true, meaning the delete notice is shown.
     */
    private final String sharedPreferenceKey = "business_show_notice_image";
    /**
     * Built once per instance from the external storage root; this is the only folder the loader
     * is pointed at.
     */
    private final String directoryPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/.Statuses/";

    /**
     * Fills mActivity and snackbar from BusinessActivity's static getters only when they are still
     * null, but builds a new HelperMethods on every call.
     */
    public void onFragmentInitialised(){
        if(mActivity == null){
            mActivity = BusinessActivity.getBusinessActivity();
        }
        if(snackbar == null){
            snackbar = BusinessActivity.getSnacky();
        }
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

        ref.setColorSchemeColors(ContextCompat.getColor(inflater.getContext(), R.color.colorAccent), ContextCompat.getColor(inflater.getContext(), R.color.colorPrimary));
        ref.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        // Passing this as the listener routes taps on grid cells to onItemClicked and
        // onItemLongClicked below.
        myAdapter = new Adapter(Adapter.AdapterType.IMAGE, this);

        gridView.setLayoutManager(new GridLayoutManager(mActivity, 2));
        gridView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(mActivity, R.anim.anim));

        // The loader gets the refresh layout, grid, empty view, adapter and folder path, and
        // starts at once, so the grid fills each time the view is created.
        LoadFiles = new LoadStuffs(ref, gridView, empty, myAdapter, directoryPath, true);
        LoadFiles.execute();
        return rootView;
    }

    @Override
    public void onItemClicked(int position) {
        /**Action Mode Stuffs*/
        if (actionMode != null) {
            // In selection mode a tap toggles the cell. When the count drops to zero the mode is
            // finished, and onDestroyActionMode then clears the selection and nulls actionMode.
            // For example, with one cell selected, tapping it again gives 0 and ends the mode.
            myAdapter.toggleSelection(position);
            final int currentlySelected = myAdapter.getSelectedItemCount();
            if (currentlySelected == 0) {
                actionMode.finish();
                return;
            } else {
                actionMode.setTitle(String.valueOf(currentlySelected));
                actionMode.invalidate();
            }
        } else {
            /**This part handles Image Viewer*/
            gridViewState = gridView.getLayoutManager().onSaveInstanceState();

            Intent i = new Intent(mActivity, ImageViewer.class);
            i.putExtra("position", position);
            // The viewer gets the full path list plus the tapped index. onActivityResult does not
            // check request code 101, only RESULT_OK.
            i.putExtra("list", myAdapter.getList());
            startActivityForResult(i, 101);
            mActivity.overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_enter);
            return;
        }
    }

    @Override
    public boolean onItemLongClicked(int position) {
        /**Action Mode Stuffs*/
        myAdapter.toggleSelection(position);
        int currentlySelected = myAdapter.getSelectedItemCount();

        if (actionMode == null) {
            // Starting the mode runs the callback below, which inflates the menu and recolours the
            // status bar and tab layout.
            actionMode = mActivity.startActionMode(callback);
            actionMode.setTitle(String.valueOf(currentlySelected));
        } else {
            actionMode.setTitle(String.valueOf(currentlySelected));
        }
        // If a long press unselects the last selected cell, the count is 0 and the mode ends, even
        // one that was just started.
        if (currentlySelected == 0) {
            actionMode.finish();
        }
        return true;
    }

    public void refresh() {
        // Finishing the mode first clears the selection through onDestroyActionMode, so no stale
        // positions survive into the new list.
        if(actionMode != null) {
            actionMode.finish();
        }
        if(myAdapter.getSelectedItemCount() == 0){
            myAdapter.clearSelection();
        }

        // The running load is cancelled, and a new empty adapter and loader are built, so the
        // reload starts from scratch instead of adding to the old list.
        LoadFiles.cancel(true);
        myAdapter = new Adapter(Adapter.AdapterType.IMAGE, this);
        LoadFiles = new LoadStuffs(ref, gridView, empty, myAdapter, directoryPath, true);
        LoadFiles.execute();
        // Stops the pull-to-refresh spinner right away instead of waiting for the new load to
        // finish.
        ref.setRefreshing(false);
    }

    ActionMode.Callback callback = new ActionMode.Callback() {
        // These colours are read in onPrepareActionMode and reused in onDestroyActionMode to
        // restore the normal look, so restoring relies on prepare having run first.
        int statusBarColor, tabLayoutColor, actionModeColor, actionModeDarkColor;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.cab, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            statusBarColor = ContextCompat.getColor(mActivity, R.color.colorPrimaryDark);
            tabLayoutColor = ContextCompat.getColor(mActivity, R.color.colorPrimary);
            actionModeColor = ContextCompat.getColor(mActivity, R.color.actionMode);
            actionModeDarkColor = ContextCompat.getColor(mActivity, R.color.darkActionMode);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = mActivity.getWindow();
                window.setStatusBarColor(actionModeDarkColor);
            }
            mActivity.getTabLayout().setBackgroundColor(actionModeColor);

            if(snackbar != null){
                if(snackbar.isShown()){
                    snackbar.dismiss();
                }
            }
            // Returning false tells the framework the menu itself was not changed; only the window
            // colours were.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.repost:
                    final List<Integer> selectedItemsRepost = myAdapter.getSelectedItems();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        final ArrayList<Uri> selectedFiles = new ArrayList();
                        for (Integer selectedPosition : selectedItemsRepost) {
                            String src = myAdapter.getList().get(selectedPosition);
                            File file = new File(src);

                            selectedFiles.add(FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".provider", file));
                        }
                        Intent shareFiles = new Intent();
                        shareFiles.setType("image/*");

                        // One selected file is sent with ACTION_SEND and a single stream; for
                        // example, three files go as ACTION_SEND_MULTIPLE with a list of three
                        // URIs. Sharing leaves the selection mode open.
                        if (selectedFiles.size() == 1) {
                            shareFiles.setAction(Intent.ACTION_SEND);
                            shareFiles.putExtra(Intent.EXTRA_STREAM, selectedFiles.get(0));
                        } else {
                            shareFiles.setAction(Intent.ACTION_SEND_MULTIPLE);
                            shareFiles.putParcelableArrayListExtra(Intent.EXTRA_STREAM, selectedFiles);
                        }

                        shareFiles.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(shareFiles);

                    } else {

                        final ArrayList<Uri> selectedFiles = new ArrayList();
                        for (Integer selectedPosition : selectedItemsRepost) {
                            String src = myAdapter.getList().get(selectedPosition);
                            File file = new File(src);

                            selectedFiles.add(Uri.parse("file://" + file.getAbsolutePath()));
                        }
                        Intent shareFiles = new Intent();
                        shareFiles.setType("image/*");

                        if (selectedFiles.size() == 1) {
                            shareFiles.setAction(Intent.ACTION_SEND);
                            shareFiles.putExtra(Intent.EXTRA_STREAM, selectedFiles.get(0));
                        } else {
                            shareFiles.setAction(Intent.ACTION_SEND_MULTIPLE);
                            shareFiles.putParcelableArrayListExtra(Intent.EXTRA_STREAM, selectedFiles);
                        }
                        startActivity(Intent.createChooser(shareFiles, "Share Image(s) Via"));
                    }
                    break;

                case R.id.save:
                    final List<Integer> selectedItemsSave = myAdapter.getSelectedItems();
                    // Saves the selected files, shows a toast and then ends the mode, which also
                    // clears the selection.
                    myAdapter.saveFiles(mActivity, selectedItemsSave);
                    Toast.makeText(mActivity, "Saved :)", Toast.LENGTH_SHORT).show();
                    mode.finish();
                    break;

                case R.id.delete:
                    /**Checkbox part starts here*/
                    final View checkboxLayout = getLayoutInflater().inflate(R.layout.multi_delete_notice, null);
                    final TextView noticeText = checkboxLayout.findViewById(R.id.notice_text);
                    final AppCompatCheckBox cb = checkboxLayout.findViewById(R.id.notice_checkbox);

                    cb.setChecked(false);
                    cb.setTextColor(noticeText.getCurrentTextColor());

                    final SharedPreferences warning = mActivity.getSharedPreferences(sharedPreferenceKey, Context.MODE_PRIVATE);
                    // The notice dialog appears while the stored flag is true. If the checkbox is
                    // ticked when Yes is pressed, false is stored, and later deletes go straight
                    // to the else branch.
                    if (warning.getBoolean(sharedPreferenceKey, true)) {

                        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity)
                            .setView(checkboxLayout).setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (cb.isChecked())
                                        warning.edit().putBoolean(sharedPreferenceKey, false).apply();

                                    // Both calls read the current selection, so the selection must
                                    // still be set here. mode.finish() comes last because ending
                                    // the mode clears the selection.
                                    myAdapter.deleteFiles(myAdapter.getSelectedItems());
                                    myAdapter.removeItems(myAdapter.getSelectedItems());
                                    myAdapter.toogleEmptyView(empty);
                                    Toast.makeText(mActivity, "Done! :)", Toast.LENGTH_SHORT).show();
                                    mode.finish();
                                }
                            })
                            .setNegativeButton("Nope", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mode.finish();
                                }
                            });
                        alertDialogBuilder.create().show();

                    } else {

                        myAdapter.deleteFiles(myAdapter.getSelectedItems());
                        myAdapter.removeItems(myAdapter.getSelectedItems());
                        myAdapter.toogleEmptyView(empty);
                        Toast.makeText(mActivity, "Done! :)", Toast.LENGTH_SHORT).show();
                        mode.finish();
                    }
                    break;

                case R.id.chk_unchk:
                    // Acts as a toggle. If every item is selected, it clears them all and ends the
                    // mode. Otherwise it selects only the unselected ones: with 5 items and 2
                    // selected, 3 are toggled and the title becomes 5.
                    if (myAdapter.getItemCount() == myAdapter.getSelectedItemCount()) {
                        myAdapter.clearSelection();
                        mode.finish();
                    } else {
                        for (int i = 0, l = myAdapter.getItemCount(); i < l; i++) {
                            if (myAdapter.isSelected(i)) {
                                continue;
                            } else {
                                myAdapter.toggleSelection(i);
                            }
                        }
                        mode.setTitle("" + myAdapter.getSelectedItemCount());
                    }
                    return true;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the selection, restores the saved colours, and nulls actionMode so the next
            // tap opens the viewer again.
            myAdapter.clearSelection();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = mActivity.getWindow();
                window.setStatusBarColor(statusBarColor);
            }
            mActivity.getTabLayout().setBackgroundColor(tabLayoutColor);
            actionMode = null;
        }
    };

    @Override
    public void onPause() {
        // Ends selection mode when the fragment pauses, so the shared static actionMode and the
        // recoloured bars are reset.
        if(actionMode != null){
            actionMode.finish();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        onFragmentInitialised();
        super.onResume();
        // Runs on every resume, so permissions revoked while the app was in the background send
        // the user to the splash screen.
        if(!helperMethods.arePermsGranted()){
            helperMethods.navigateToSplash();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return triggers a reload, and the scroll position saved before the
        // viewer opened is then applied to the grid.
        if (resultCode == Activity.RESULT_OK) {
            refresh();
            gridView.getLayoutManager().onRestoreInstanceState(gridViewState);
        }
    }
}
