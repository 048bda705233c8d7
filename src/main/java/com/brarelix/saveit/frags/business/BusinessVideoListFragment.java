/*
 * Shows the video files found in a fixed external-storage status folder as a two-column grid, and
 * lets the user open, select, save, share or delete them. onCreateView wires the grid,
 * pull-to-refresh and a LoadStuffs loader that fills an Adapter. A tap opens VideoPlayer; a long
 * press starts a contextual action mode whose callback works on the adapter's selected positions.
 * The static actionMode field holds the live action mode: onItemClicked, refresh and onPause check
 * it, and onDestroyActionMode resets it to null. A RESULT_OK from the player reloads the list and
 * restores the saved scroll position.
 */
package com.brarelix.saveit.frags.business;

import android.annotation.SuppressLint;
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.brarelix.saveit.R;
import com.brarelix.saveit.act.stock.BusinessActivity;
import com.brarelix.saveit.act.viewers.VideoPlayer;
import com.brarelix.saveit.adapter.Adapter;
import com.brarelix.saveit.loader.LoadStuffs;
import com.brarelix.saveit.ui.GridRecyclerView;
import com.brarelix.saveit.utils.HelperMethods;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BusinessVideoListFragment extends Fragment implements Adapter.ViewHolder.ClickListener {

    /**
     * Folder scanned by every LoadStuffs this fragment creates; the path is built once per
     * instance from the external storage root.
     */
    private final String directoryPath = Environment.getExternalStorageDirectory().getAbsolutePath() +
            "/WhatsApp Business/Media/.Statuses/";
    /**
     * Used both as the SharedPreferences file name and as the boolean key inside it that decides
     * whether the delete confirmation dialog appears.
     */
    private final String sharedPreferenceKey = "business_show_notice_video";

    private BusinessActivity mActivity;
    private HelperMethods helperMethods;

    private LoadStuffs LoadFiles;
    private Snackbar snackbar;
    private TextView empty;
    private GridRecyclerView gridView;
    private SwipeRefreshLayout ref;
    private Adapter myVideoAdapter;
    /**
     * Static, so the current action mode is shared by every instance of this fragment; null means
     * no selection mode is active.
     */
    public static ActionMode actionMode;

    /**
     * Grid scroll state captured just before VideoPlayer opens, restored in onActivityResult after
     * a reload.
     */
    private Parcelable gridViewState;

    /**
     * Called from onCreate, onCreateView and onResume so mActivity and snackbar are filled before
     * use; it takes them from BusinessActivity's static getters only while they are still null.
     * helperMethods is rebuilt on every call.
     */
    public void onFragmentInitialised() {
        if (mActivity == null) mActivity = BusinessActivity.getBusinessActivity();
        if (snackbar == null) snackbar = BusinessActivity.getSnacky();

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
        View view = inflater.inflate(R.layout.recyclerview, container, false);

        gridView = view.findViewById(R.id.recycler_view);
        ref = view.findViewById(R.id.ref);
        empty = view.findViewById(R.id.empty_view);

        ref.setColorSchemeColors(ContextCompat.getColor(mActivity, R.color.colorAccent), ContextCompat.getColor(mActivity, R.color.colorPrimary));
        ref.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        myVideoAdapter = new Adapter(Adapter.AdapterType.VIDEO, this);

        gridView.setLayoutManager(new GridLayoutManager(mActivity, 2));
        gridView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(mActivity, R.anim.anim));

        // The loader gets the refresh layout, grid, empty view and adapter, so it can fill the
        // list and update those views itself.
        LoadFiles = new LoadStuffs(ref, gridView, empty, myVideoAdapter, directoryPath, false);
        LoadFiles.execute();

        return view;
    }

    @Override
    public void onItemClicked(int position) {
        // In selection mode a tap toggles the item instead of opening it; deselecting the last
        // item closes the mode, and onDestroyActionMode then clears state.
        if (actionMode != null) {
            myVideoAdapter.toggleSelection(position);
            int count = myVideoAdapter.getSelectedItemCount();

            if (count == 0) {
                actionMode.finish();
            } else {
                actionMode.setTitle(String.valueOf(count));
                // invalidate makes the callback's onPrepareActionMode run again, reapplying the
                // action-mode colours.
                actionMode.invalidate();
            }
        } else {
            gridViewState = gridView.getLayoutManager().onSaveInstanceState();

            Intent intent = new Intent(mActivity, VideoPlayer.class);
            // VideoPlayer receives the tapped index plus the adapter's whole path list, so it can
            // page through the videos.
            intent.putExtra("position", position);//Current video position
            intent.putExtra("list", myVideoAdapter.getList());//List containing the video paths
            // Request code 101 is not checked on return; any RESULT_OK triggers a reload.
            startActivityForResult(intent, 101);
            mActivity.overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_enter);
        }
    }

    @Override
    public boolean onItemLongClicked(int position) {
        // Example: with nothing selected, a long press on item 3 gives count 1, starts the action
        // mode titled "1"; a second long press on item 3 drops count to 0 and finishes the mode.
        myVideoAdapter.toggleSelection(position);
        int count = myVideoAdapter.getSelectedItemCount();

        if (actionMode == null) {
            actionMode = mActivity.startActionMode(callback);
            actionMode.setTitle(String.valueOf(count));
        } else {
            actionMode.setTitle(String.valueOf(count));
        }

        if (count == 0) {
            actionMode.finish();
        }
        return true;
    }

    public void refresh() {
        // Leaving selection mode first restores the bar colours and resets actionMode before the
        // adapter is replaced.
        if (actionMode != null) actionMode.finish();
        if (myVideoAdapter.getSelectedItemCount() == 0) myVideoAdapter.clearSelection();

        // The running load is cancelled so it cannot write into the adapter that is about to be
        // discarded.
        LoadFiles.cancel(true);

        // A fresh adapter and loader are created; the old loader is not started again.
        myVideoAdapter = new Adapter(Adapter.AdapterType.VIDEO, this);
        LoadFiles = new LoadStuffs(ref, gridView, empty, myVideoAdapter, directoryPath, false);
        LoadFiles.execute();
        // The spinner is hidden right after the new load is started, not when it completes.
        ref.setRefreshing(false);
    }

    public void onPause() {
        // Finishing the action mode here restores the status bar and tab colours and drops the
        // selection before the fragment leaves the screen.
        if (actionMode != null) actionMode.finish();
        super.onPause();
    }

    @Override
    public void onResume() {
        onFragmentInitialised();
        super.onResume();
        // If the needed permissions were revoked while away, the user is sent to the splash screen
        // instead of seeing the list.
        if (!helperMethods.arePermsGranted()) {
            helperMethods.navigateToSplash();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // The list is reloaded because the player may have changed the files; the scroll state
            // saved before the player opened is then handed back to the layout manager.
            refresh();
            //noinspection ConstantConditions
            gridView.getLayoutManager().onRestoreInstanceState(gridViewState);
        }
    }

    ActionMode.Callback callback = new ActionMode.Callback() {
        // The normal colours, read from resources in onPrepareActionMode, are kept so
        // onDestroyActionMode can put them back.
        int statusBarColor;
        int tabLayoutColor;

        int actionModeColor;
        int actionModeDarkColor;

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.cab, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // These colours are re-read on every prepare, which runs when the mode starts and on
            // each invalidate.
            statusBarColor = ContextCompat.getColor(mActivity, R.color.colorPrimaryDark);
            tabLayoutColor = ContextCompat.getColor(mActivity, R.color.colorPrimary);

            actionModeColor = ContextCompat.getColor(mActivity, R.color.actionMode);
            actionModeDarkColor = ContextCompat.getColor(mActivity, R.color.darkActionMode);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mActivity.getWindow().setStatusBarColor(actionModeDarkColor);
            }
            mActivity.getTabLayout().setBackgroundColor(actionModeColor);

            // An open snackbar is dismissed so it does not overlap the contextual bar.
            if (snackbar != null && snackbar.isShown()) snackbar.dismiss();

            // False tells the framework the menu itself was not changed here.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.chk_unchk:
                    // Toggle-all: when everything is selected the selection is cleared and the
                    // mode closed; otherwise every unselected item is toggled on. Example: 5 items
                    // with 2 selected toggles the other 3 and sets the title to "5".
                    if (myVideoAdapter.getItemCount() == myVideoAdapter.getSelectedItemCount()) {
                        myVideoAdapter.clearSelection();
                        mode.finish();
                    } else {
                        for (int i = 0, size = myVideoAdapter.getItemCount(); i < size; i++) {
                            if (!myVideoAdapter.isSelected(i)) {
                                myVideoAdapter.toggleSelection(i);
                            }
                        }
                        mode.setTitle(String.valueOf(myVideoAdapter.getSelectedItemCount()));
                    }
                    return true;
                case R.id.save:
                    // Selected positions are passed to the adapter, which does the copying;
                    // closing the mode afterwards clears the selection.
                    myVideoAdapter.saveFiles(mActivity, myVideoAdapter.getSelectedItems());
                    Toast.makeText(mActivity, "Saved :)", Toast.LENGTH_SHORT).show();
                    mode.finish();
                    break;
                case R.id.repost:
                    List<Integer> selection = myVideoAdapter.getSelectedItems();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        ArrayList<Uri> urisFiles = new ArrayList<>();

                        for (Integer position : selection) {
                            // Each selected position indexes into the adapter's path list to find
                            // the file to share.
                            String imagePath = myVideoAdapter.getList().get(position);
                            File file = new File(imagePath);

                            // The authority must match the provider declared for the app: the
                            // package name plus ".provider".
                            Uri uri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".provider", file);
                            urisFiles.add(uri);
                        }

                        Intent intent = new Intent();
                        intent.setType("video/*");

                        // One file is sent with ACTION_SEND and a single stream; two or more use
                        // ACTION_SEND_MULTIPLE with a list.
                        if (urisFiles.size() == 1) {
                            intent.setAction(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_STREAM, urisFiles.get(0));
                        } else {
                            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, urisFiles);
                        }
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                    } else {
                        ArrayList<Uri> urisFiles = new ArrayList<>();

                        for (Integer position : selection) {
                            String imagePath = myVideoAdapter.getList().get(position);
                            urisFiles.add(Uri.parse("file://" + new File(imagePath).getAbsolutePath()));
                        }

                        Intent intent = new Intent();
                        intent.setType("video/*");

                        if (urisFiles.size() == 1) {
                            intent.setAction(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_STREAM, urisFiles.get(0));
                        } else {
                            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, urisFiles);
                        }
                        // Unlike the N+ branch, this one shows a chooser.
                        startActivity(Intent.createChooser(intent, "Share Image(s) Via"));
                    }
                    break;
                case R.id.delete:
                    @SuppressLint("InflateParams")
                    View checkBoxView = mActivity.getLayoutInflater().inflate(R.layout.multi_delete_notice, null);
                    TextView noticeText = checkBoxView.findViewById(R.id.notice_text);

                    final AppCompatCheckBox cb = checkBoxView.findViewById(R.id.notice_checkbox);
                    cb.setChecked(false);
                    cb.setTextColor(noticeText.getCurrentTextColor());

                    // The notice defaults to shown; it is turned off only when the box is ticked
                    // and "Yes" is pressed.
                    final SharedPreferences warning = mActivity.getSharedPreferences(sharedPreferenceKey, Context.MODE_PRIVATE);
                    final boolean shouldShowDialog = warning.getBoolean(sharedPreferenceKey, true);

                    if (shouldShowDialog) {
                        // The dialog cannot be dismissed by tapping outside, so the user must
                        // choose Yes or Nope, and both close the action mode.
                        new AlertDialog.Builder(mActivity).setView(checkBoxView).setCancelable(false)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        if (cb.isChecked()) {
                                            warning.edit().putBoolean(sharedPreferenceKey, false).apply();
                                        }
                                        // Files are deleted from storage first, then the same
                                        // selected positions are removed from the adapter, and the
                                        // empty view is updated if nothing is left.
                                        myVideoAdapter.deleteFiles(myVideoAdapter.getSelectedItems());
                                        myVideoAdapter.removeItems(myVideoAdapter.getSelectedItems());
                                        myVideoAdapter.toogleEmptyView(empty);

                                        Toast.makeText(mActivity, "Done! :)", Toast.LENGTH_SHORT).show();
                                        mode.finish();
                                    }
                                }).setNegativeButton("Nope", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mode.finish();
                                }
                            }).create().show();
                    } else {
                        // With the notice turned off, deletion runs immediately with the same
                        // steps as the dialog's Yes button.
                        myVideoAdapter.deleteFiles(myVideoAdapter.getSelectedItems());
                        myVideoAdapter.removeItems(myVideoAdapter.getSelectedItems());
                        myVideoAdapter.toogleEmptyView(empty);

                        Toast.makeText(mActivity, "Done! :)", Toast.LENGTH_SHORT).show();
                        mode.finish();
                    }
                    break;
                default:
                    break;
            }
            return true;
        }

        public void onDestroyActionMode(ActionMode mode) {
            // Runs on every exit from the mode, whether from finish() or the back button, so the
            // selection is always dropped here.
            myVideoAdapter.clearSelection();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mActivity.getWindow().setStatusBarColor(statusBarColor);
            }
            mActivity.getTabLayout().setBackgroundColor(tabLayoutColor);

            // Resetting the shared field lets the next long press start a new action mode.
            actionMode = null;
        }
    };
}
