/*
 * Shows the video files found in a fixed status-media folder as a two-column grid, and lets the
 * user open, select, save, share or delete them. onCreateView builds the adapter and starts a
 * LoadStuffs loader on that folder, and refresh() throws both away and builds new ones. A tap
 * opens VideoPlayer unless selection mode is active; a long press starts the contextual action
 * mode, whose callback runs the save, share and delete actions on the adapter's selected
 * positions. The static actionMode field is the shared marker of selection mode, and it is cleared
 * only when the action mode is destroyed.
 */
package com.brarelix.saveit.frags.base;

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
import android.view.animation.LayoutAnimationController;
import android.widget.TextView;
import android.widget.Toast;

import com.brarelix.saveit.R;
import com.brarelix.saveit.act.stock.core.MainActivity;
import com.brarelix.saveit.act.viewers.VideoPlayer;
import com.brarelix.saveit.adapter.Adapter;
import com.brarelix.saveit.loader.LoadStuffs;
import com.brarelix.saveit.ui.GridRecyclerView;
import com.brarelix.saveit.utils.HelperMethods;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BaseVideoFragment extends Fragment implements Adapter.ViewHolder.ClickListener {

    /**
     * Used both as the SharedPreferences file name and as the boolean key inside it that decides
     * whether the delete confirmation is shown.
     */
    private final String sharedPreferenceKey = "show_notice_video";
    /**
     * Fixed path under external storage that every loader started here scans for videos.
     */
    private final String directoryPath =
            Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/WhatsApp/Media/.Statuses/";
    private Adapter myVideoAdapter;
    /**
     * Layout manager state saved before the player opens, so the scroll position can be put back
     * after the reload in onActivityResult.
     */
    private Parcelable gridViewState;
    private LoadStuffs LoadFiles;
    private HelperMethods helperMethods;

    private GridRecyclerView gridView;
    private SwipeRefreshLayout ref;
    private MainActivity mActivity;
    private TextView empty;
    /**
     * Static, so it is shared by every instance of this fragment; non-null means selection mode is
     * active.
     */
    public static ActionMode actionMode;

    /**
     * Takes the activity from MainActivity's static accessor only when none is held yet, but
     * builds a new HelperMethods on each call. onCreate, onCreateView and onResume all call it so
     * mActivity is set before any use.
     */
    public void onFragmentInitialised() {
        if (mActivity == null)
            mActivity = MainActivity.getStaticActivity();

        helperMethods = new HelperMethods(mActivity);
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {

        // Runs before super.onCreate so mActivity is available even if fragment restoration
        // happens during that call.
        onFragmentInitialised();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {


        onFragmentInitialised();
        View view = inflater.inflate(R.layout.recyclerview, container, false);
        gridView = view.findViewById(R.id.recycler_view);
        ref = view.findViewById(R.id.ref);
        empty = view.findViewById(R.id.empty_view);

        //noinspection ResourceAsColor
        ref.setColorSchemeColors(
                ContextCompat.getColor(mActivity, R.color.colorAccent),
                ContextCompat.getColor(mActivity, R.color.colorPrimary)
        );
        // A pull-to-refresh gesture rebuilds the adapter and reloads the folder through refresh().
        ref.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refresh();
                    }
                }
        );

        myVideoAdapter = new Adapter(Adapter.AdapterType.VIDEO, this);

        GridLayoutManager mGridLayoutManager =
                new GridLayoutManager(mActivity, 2);
        gridView.setLayoutManager(mGridLayoutManager);

        LayoutAnimationController animation = AnimationUtils.loadLayoutAnimation(mActivity, R.anim.anim);
        gridView.setLayoutAnimation(animation);

        // The loader receives the refresh spinner, grid, empty view and adapter, so it can fill
        // the grid and show the empty view itself.
        LoadFiles = new LoadStuffs(ref, gridView, empty, myVideoAdapter, directoryPath, false);
        LoadFiles.execute();

        return view;
    }

    /**
     * In selection mode a tap toggles the item, and deselecting the last one ends the mode;
     * otherwise it opens the player on the tapped position with the whole path list.
     */
    @Override
    public void onItemClicked(int position) {
        if (actionMode != null) {
            myVideoAdapter.toggleSelection(position);
            int count = myVideoAdapter.getSelectedItemCount();

            if (count == 0) {
                actionMode.finish();
            } else {

                actionMode.setTitle(String.valueOf(count));
                // Invalidating makes the callback's onPrepareActionMode run again.
                actionMode.invalidate();
            }
        } else {

            gridViewState = gridView.getLayoutManager().onSaveInstanceState();
            Intent mediaIntent = new Intent(mActivity, VideoPlayer.class);
            mediaIntent.putExtra("position", position);
            mediaIntent.putExtra("list", myVideoAdapter.getList());
            // Request code 101 is not checked in onActivityResult; any RESULT_OK from a started
            // activity triggers a reload.
            startActivityForResult(mediaIntent, 101);
            mActivity.overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_enter);
        }
    }

    /**
     * Starts the action mode on the first long press. If this press deselects the only selected
     * item, count is 0 and the mode is finished at once.
     */
    @Override
    public boolean onItemLongClicked(int position) {
        myVideoAdapter.toggleSelection(position);
        int count = myVideoAdapter.getSelectedItemCount();

        if (actionMode == null) {
            actionMode = mActivity.startActionMode(callback);
            actionMode.setTitle(String.valueOf(count));
        } else
            actionMode.setTitle(String.valueOf(count));

        if (count == 0)
            actionMode.finish();

        return true;
    }

    /**
     * Handles the contextual action bar: it swaps the status bar and tab colours while active and
     * puts them back when it ends.
     */
    ActionMode.Callback callback = new ActionMode.Callback() {
        int statusBarColor, tabLayoutColor, actionModeColor, actionModeDarkColor;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.cab, menu);
            return true;
        }

        // Colours are read here and kept in fields because onDestroyActionMode restores the status
        // bar and tab layout from them. Returning false tells the framework the menu was not
        // changed.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            statusBarColor = ContextCompat.getColor(mActivity, R.color.colorPrimaryDark);
            tabLayoutColor = ContextCompat.getColor(mActivity, R.color.colorPrimary);
            actionModeColor = ContextCompat.getColor(mActivity, R.color.actionMode);
            actionModeDarkColor = ContextCompat.getColor(mActivity, R.color.darkActionMode);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                mActivity.getWindow().setStatusBarColor(actionModeDarkColor);
            mActivity.getTabLayout().setBackgroundColor(actionModeColor);
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {

            switch (item.getItemId()) {

                // Toggles select-all. If all items are selected, it clears them and ends the mode.
                // Otherwise it selects only the unselected ones: with 5 items and 2 selected it
                // toggles the other 3 and sets the title to 5.
                case R.id.chk_unchk:
                    if (myVideoAdapter.getItemCount() ==
                            myVideoAdapter.getSelectedItemCount()) {
                        myVideoAdapter.clearSelection();
                        mode.finish();
                    } else {
                        int count = myVideoAdapter.getItemCount();

                        for (int i = 0; i < count; i++)
                            if (!myVideoAdapter.isSelected(i))
                                myVideoAdapter.toggleSelection(i);

                        mode.setTitle(String.valueOf(myVideoAdapter.getSelectedItemCount()));
                    }
                    break;

                case R.id.save:
                    // The selection is passed before mode.finish(), because finishing clears the
                    // adapter's selection in onDestroyActionMode.
                    myVideoAdapter.saveFiles(mActivity, myVideoAdapter.getSelectedItems());
                    Toast.makeText(mActivity, "Saved :)", Toast.LENGTH_SHORT).show();
                    mode.finish();
                    break;

                case R.id.repost:
                    List<Integer> selectedItemPositions = myVideoAdapter.getSelectedItems();
                    // On Android N and later, raw file URIs can't be shared with other apps, so
                    // content URIs from the FileProvider registered under the package name plus
                    // ".provider" are used and read access is granted to the receiver.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        ArrayList<Uri> uriArrayList = new ArrayList<>();

                        for (Integer position : selectedItemPositions) {
                            String imagePathString = myVideoAdapter.getList().get(position);
                            File image = new File(imagePathString);
                            uriArrayList.add(FileProvider.getUriForFile(
                                    mActivity, (mActivity.getPackageName() + ".provider"), image));
                        }

                        Intent shareIntent = new Intent();
                        shareIntent.setType("video/*");
                        // A single item goes out as ACTION_SEND with one stream; two or more use
                        // ACTION_SEND_MULTIPLE with the whole list.
                        if (uriArrayList.size() == 1) {
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uriArrayList.get(0));
                        } else {
                            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriArrayList);
                        }
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(shareIntent);

                    } else {

                        ArrayList<Uri> uriArrayList = new ArrayList<>();

                        for (Integer position : selectedItemPositions) {
                            String imagePathString = myVideoAdapter.getList().get(position);
                            File image = new File(imagePathString);
                            Uri uri = Uri.parse("file://" + image.getAbsolutePath());
                            uriArrayList.add(uri);
                        }


                        Intent shareIntent = new Intent();
                        shareIntent.setType("video/*");
                        if (uriArrayList.size() == 1) {
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uriArrayList.get(0));
                        } else {
                            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriArrayList);
                        }
                        startActivity(Intent.createChooser(shareIntent, "Share Image(s) Via"));
                    }
                    break;

                case R.id.delete:

                    View notice = mActivity.getLayoutInflater().inflate(R.layout.multi_delete_notice, null);
                    final TextView noticeText = notice.findViewById(R.id.notice_text);
                    final AppCompatCheckBox cb = notice.findViewById(R.id.notice_checkbox);
                    // The checkbox starts unchecked on each delete, so skipping future
                    // confirmations needs an explicit tick every time.
                    cb.setChecked(false);

                    cb.setTextColor(noticeText.getCurrentTextColor());

                    final SharedPreferences warning = mActivity.getSharedPreferences(sharedPreferenceKey,
                            Context.MODE_PRIVATE);

                    // Defaults to true, so the confirmation is shown until the user ticks the
                    // checkbox and confirms once.
                    if (warning.getBoolean(sharedPreferenceKey, true)) {
                        // Not cancelable, so the dialog ends only through Yes or Nope, and both
                        // finish the action mode.
                        new AlertDialog.Builder(mActivity)
                                .setView(notice)
                                .setCancelable(false)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (cb.isChecked())
                                            warning.edit().putBoolean(sharedPreferenceKey, false).apply();

                                        // Files are deleted first, then the same selected
                                        // positions are removed from the list, then the empty view
                                        // is toggled to match what is left.
                                        myVideoAdapter.deleteFiles(myVideoAdapter.getSelectedItems());
                                        myVideoAdapter.removeItems(myVideoAdapter.getSelectedItems());
                                        myVideoAdapter.toogleEmptyView(empty);

                                        Toast.makeText(mActivity, "Done! :)", Toast.LENGTH_SHORT).show();
                                        mode.finish();

                                    }
                                })
                                .setNegativeButton("Nope", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        mode.finish();
                                    }
                                })
                                .create()
                                .show();
                    } else {

                        // Same delete sequence as the dialog's Yes button, run directly once the
                        // notice has been turned off.
                        myVideoAdapter.deleteFiles(myVideoAdapter.getSelectedItems());
                        myVideoAdapter.removeItems(myVideoAdapter.getSelectedItems());
                        myVideoAdapter.toogleEmptyView(empty);

                        Toast.makeText(mActivity, "Done! :)", Toast.LENGTH_SHORT).show();
                        mode.finish();
                    }

                    break;
            }

            return true;
        }

        // Runs on every way out of selection mode (finish, back, pause, refresh), so clearing the
        // selection, restoring colours and nulling the static field here keeps all of those paths
        // the same.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            myVideoAdapter.clearSelection();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                mActivity.getWindow().setStatusBarColor(statusBarColor);
            mActivity.getTabLayout().setBackgroundColor(tabLayoutColor);
            actionMode = null;
        }
    };

    /**
     * Ends any selection mode first, then cancels the running loader before a new adapter and
     * loader replace the old ones, so the old loader is stopped before the new one starts filling
     * the grid.
     */
    public void refresh() {


        if (actionMode != null)
            actionMode.finish();

        if (myVideoAdapter.getSelectedItemCount() == 0)
            myVideoAdapter.clearSelection();

        LoadFiles.cancel(true);

        myVideoAdapter = new Adapter(Adapter.AdapterType.VIDEO, this);
        LoadFiles = new LoadStuffs(ref, gridView, empty, myVideoAdapter, directoryPath, false);
        LoadFiles.execute();
        // Stops the pull-to-refresh spinner as soon as the new load has been started.
        ref.setRefreshing(false);
    }

    @Override
    public void onPause() {

        // Finishing here restores the normal status bar and tab colours before the fragment leaves
        // the screen.
        if (actionMode != null)
            actionMode.finish();
        super.onPause();
    }

    @Override
    public void onResume() {
        onFragmentInitialised();
        super.onResume();

        // Without the required permissions, the user is sent to the splash screen instead of
        // staying on the grid.
        if (!helperMethods.arePermsGranted())
            helperMethods.navigateToSplash();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful return from the player reloads the folder and then restores the scroll
        // position saved when the item was tapped.
        if (resultCode == Activity.RESULT_OK) {
            refresh();

            gridView.getLayoutManager().onRestoreInstanceState(gridViewState);
        }
    }

}
