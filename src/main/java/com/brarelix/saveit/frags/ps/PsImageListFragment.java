/*
 * Shows image files from a fixed status-media directory on external storage in a two-column grid.
 * A tap opens the viewer, and a long press starts a contextual action mode for picking several
 * images to save, delete or share. onCreateView binds the views and starts a LoadStuffs task over
 * directoryPath with a new Adapter, and refresh replaces both. The static actionMode is the shared
 * switch: click handlers branch on whether it is null, and onDestroyActionMode resets it. Each
 * lifecycle entry calls onFragmentInitialised before mActivity or helperMethods are used.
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
import com.brarelix.saveit.act.viewers.ImageViewer;
import com.brarelix.saveit.adapter.Adapter;
import com.brarelix.saveit.loader.LoadStuffs;
import com.brarelix.saveit.ui.GridRecyclerView;
import com.brarelix.saveit.utils.HelperMethods;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PsImageListFragment extends Fragment implements Adapter.ViewHolder.ClickListener {

    private GridRecyclerView gridView;
    private SwipeRefreshLayout ref;
    /**
     * Replaced by a new instance on every refresh, so the action-mode callback and click handlers
     * always read whichever adapter is current.
     */
    private Adapter myAdapter;
    /**
     * The task currently bound to the adapter; refresh cancels it before creating a replacement.
     */
    private LoadStuffs LoadFiles;
    private TextView empty;

    /**
     * Static, so it is shared by every instance of this fragment; non-null from the first long
     * press until onDestroyActionMode sets it back to null.
     */
    public static ActionMode actionMode;
    /**
     * Taken from PsActivity.getPsActivity() rather than getActivity(), and used for every context,
     * window and tab-layout call below.
     */
    private PsActivity mActivity;

    //To track the RecyclerView's state
    private Parcelable gridViewState;

    //Pref Key
    private final String sharedPreferenceKey = "ps_show_notice_image";
    /**
     * Built once at field initialisation from the external storage root plus a fixed relative
     * path, and passed to every LoadStuffs task.
     */
    private final String directoryPath = Environment.getExternalStorageDirectory().
            getAbsolutePath() + "/parallel_intl/0/WhatsApp/Media/.Statuses";
    private HelperMethods helperMethods;

    /** Fragment Initialisation Happens Here **/
    public void onFragmentInitialised() {
        // The activity is fetched only when still null, but helperMethods is rebuilt on every
        // call, which happens from onCreate, onCreateView and onResume.
        if (mActivity == null) mActivity = PsActivity.getPsActivity();
        helperMethods = new HelperMethods(mActivity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so mActivity is already set when the rest of the lifecycle
        // starts.
        onFragmentInitialised();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        onFragmentInitialised();

        View view = inflater.inflate(R.layout.recyclerview, container, false);

        gridView = view.findViewById(R.id.recycler_view);
        ref = view.findViewById(R.id.ref);
        empty = view.findViewById(R.id.empty_view);

        ref.setColorSchemeColors(ContextCompat.getColor(inflater.getContext(), R.color.colorAccent),
                ContextCompat.getColor(inflater.getContext(), R.color.colorPrimary));

        ref.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        //Recycler View Initialised
        myAdapter = new Adapter(Adapter.AdapterType.IMAGE, this);
        // Two columns per row.
        gridView.setLayoutManager(new GridLayoutManager(mActivity, 2));
        gridView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(mActivity, R.anim.anim));

        // The task receives the refresh layout, grid, empty view, adapter, directory path and a
        // true flag; it is started right away, so the grid fills each time the view is created.
        LoadFiles = new LoadStuffs(ref, gridView, empty, myAdapter, directoryPath, true);
        LoadFiles.execute();

        return view;
    }

    @Override
    public void onItemClicked(int position) {
        // In selection mode a tap only toggles the item; reaching zero selected finishes the mode,
        // while invalidate() re-runs onPrepareActionMode to reapply the colours.
        if (actionMode != null) {
            myAdapter.toggleSelection(position);
            int selectedCount = myAdapter.getSelectedItemCount();
            if (selectedCount == 0) {
                actionMode.finish();
            } else {
                actionMode.setTitle(String.valueOf(selectedCount));
                actionMode.invalidate();
            }

        } else { //Open The Image in the viewer
            // Saved here so onActivityResult can put the grid back at the same scroll position
            // after reloading.
            gridViewState = gridView.getLayoutManager().onSaveInstanceState();

            Intent openImage = new Intent(mActivity, ImageViewer.class);
            openImage.putExtra("position", position);
            openImage.putExtra("list", myAdapter.getList());
            // onActivityResult does not check this request code, only RESULT_OK.
            startActivityForResult(openImage, 101);
            mActivity.overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_enter);
        }
    }

    @Override
    public boolean onItemLongClicked(int position) {
        // The toggle runs before the count is read, so the first long press gives a count of 1; a
        // long press on the only selected item drops it to 0 and finishes the mode below.
        myAdapter.toggleSelection(position);
        int selectedCount = myAdapter.getSelectedItemCount();
        if (actionMode == null) {
            // startActionMode calls onCreateActionMode and onPrepareActionMode on the callback,
            // which inflate the menu and switch the bar colours.
            actionMode = mActivity.startActionMode(callback);
            actionMode.setTitle(String.valueOf(selectedCount));
        } else {
            actionMode.setTitle(String.valueOf(selectedCount));
        }
        if (selectedCount == 0) actionMode.finish();
        return true;
    }

    // Refresh List
    public void refresh() {
        if (actionMode != null) actionMode.finish();
        if (myAdapter.getSelectedItemCount() == 0) myAdapter.clearSelection();
        // The old task is cancelled, then a fresh adapter and task are built instead of reusing
        // either.
        LoadFiles.cancel(true);
        myAdapter = new Adapter(Adapter.AdapterType.IMAGE, this);
        LoadFiles = new LoadStuffs(ref, gridView, empty, myAdapter, directoryPath, true);
        LoadFiles.execute();
        // The spinner is stopped at once, without waiting for the new task.
        ref.setRefreshing(false);
    }

    @Override
    public void onPause() {
        // Ending selection mode here restores the status bar and tab colours before the fragment
        // leaves the screen.
        if (actionMode != null) actionMode.finish();
        super.onPause();
    }


    @Override
    public void onResume() {
        onFragmentInitialised();
        super.onResume();

        // Permissions are checked on every resume; if they are missing, the user is sent to the
        // splash screen.
        if (!helperMethods.arePermsGranted())
            helperMethods.navigateToSplash();
    }

    //Refresh data when the viewer returns RESULT_OK
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The list is reloaded first, and then the scroll state saved
        // before opening the viewer is restored.
        if(resultCode == Activity.RESULT_OK) {
            refresh();
            gridView.getLayoutManager().onRestoreInstanceState(gridViewState);
        }
    }

    //Action Mode
    ActionMode.Callback callback = new ActionMode.Callback() {

        // Filled in onPrepareActionMode and read in onDestroyActionMode to restore the normal
        // colours.
        int statusBarColor, tabLayoutColor;
        int actionModeColor, actionModeDarkColor;

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.cab, menu);
            return true;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // Read again on each prepare, including every invalidate() from onItemClicked.
            statusBarColor = ContextCompat.getColor(mActivity, R.color.colorPrimaryDark);
            tabLayoutColor = ContextCompat.getColor(mActivity, R.color.colorPrimary);
            actionModeColor = ContextCompat.getColor(mActivity, R.color.actionMode);
            actionModeDarkColor = ContextCompat.getColor(mActivity, R.color.darkActionMode);

            //Change Status Bar Color
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                mActivity.getWindow().setStatusBarColor(actionModeDarkColor);
            mActivity.getTabLayout().setBackgroundColor(actionModeColor);
            // Returning false tells the framework the menu itself was not changed.
            return false;
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            View layout;

            switch (item.getItemId()) {
                case R.id.chk_unchk:
                    // Works as a select-all toggle: with 5 items and 2 selected, the loop toggles
                    // only the 3 unselected ones and the title becomes "5"; if all 5 were already
                    // selected, the selection is cleared and the mode ends.
                    if (myAdapter.getItemCount() == myAdapter.getSelectedItemCount()) {
                        myAdapter.clearSelection();
                        mode.finish();
                    } else {
                        for (int i = 0; i < myAdapter.getItemCount(); i++) {
                            if (!myAdapter.isSelected(i)) myAdapter.toggleSelection(i);
                        }
                        mode.setTitle(String.valueOf(myAdapter.getSelectedItemCount()));
                    }
                    return true;

                case R.id.save:
                    // The mode finishes only after saving, because finishing clears the selection
                    // that getSelectedItems reads.
                    myAdapter.saveFiles(mActivity, myAdapter.getSelectedItems());
                    Toast.makeText(mActivity, "Saved :)", Toast.LENGTH_SHORT).show();
                    mode.finish();
                    break;

                case R.id.delete:
                    // Inflated with a null parent because the layout becomes the dialog's content
                    // view.
                    layout = getLayoutInflater().inflate(R.layout.multi_delete_notice, null);

                    final TextView noticeText = layout.findViewById(R.id.notice_text);
                    final AppCompatCheckBox checkBox = layout.findViewById(R.id.notice_checkbox);

                    checkBox.setChecked(false);
                    checkBox.setTextColor(noticeText.getCurrentTextColor());

                    final SharedPreferences warning =
                            mActivity.getSharedPreferences(sharedPreferenceKey, Context.MODE_PRIVATE);

                    // The same string names both the preference file and the key; it defaults to
                    // true, so the dialog keeps appearing until the box is ticked and Yes is
                    // pressed.
                    boolean showWarning = warning.getBoolean(sharedPreferenceKey, true);
                    if (showWarning) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder
                                .setView(layout)
                                .setCancelable(false)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (checkBox.isChecked())
                                            warning.edit().putBoolean(sharedPreferenceKey, false).apply();
                                        // deleteFiles and removeItems both read getSelectedItems,
                                        // so they must run before mode.finish(), which clears the
                                        // selection through onDestroyActionMode.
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
                                        // Cancelling only ends the mode; no files are touched.
                                        mode.finish();
                                    }
                                }).create().show();
                    } else {
                        // Same delete sequence as the dialog's Yes button, run directly once the
                        // warning has been turned off.
                        myAdapter.deleteFiles(myAdapter.getSelectedItems());
                        myAdapter.removeItems(myAdapter.getSelectedItems());
                        myAdapter.toogleEmptyView(empty);
                        Toast.makeText(mActivity, "Done! :)", Toast.LENGTH_SHORT).show();
                        mode.finish();
                    }
                    break;

                case R.id.repost:
                    List<Integer> selected = myAdapter.getSelectedItems();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        ArrayList<Uri> images = new ArrayList<>();
                        for (Integer position : selected) {
                            String path = myAdapter.getList().get(position);
                            File file = new File(path);
                            Uri uri = FileProvider.getUriForFile(mActivity,
                                    mActivity.getPackageName() + ".provider", file);
                            images.add(uri);
                        }
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        // One image is sent with ACTION_SEND and a single stream extra; two or
                        // more use ACTION_SEND_MULTIPLE with the whole list.
                        if (images.size() == 1) {
                            intent.setAction(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_STREAM, images.get(0));
                        } else {
                            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, images);
                        }
                        // Lets the receiving app read the provider URIs. This branch starts the
                        // intent directly, whereas the older branch wraps it in a chooser.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                    } else {
                        ArrayList<Uri> images = new ArrayList<>();
                        for (Integer i : selected) {
                            String image = myAdapter.getList().get(i);
                            File shareable = new File(image);
                            Uri toUri = Uri.parse("file://" + shareable.getAbsolutePath());
                            images.add(toUri);
                        }
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        if(images.size() == 1) {
                            intent.setAction(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_STREAM, images.get(0));
                        } else {
                            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, images);
                        }
                        startActivity(Intent.createChooser(intent, "Share Image(s) Via"));
                    }
                    break;
            }
            // Returns true for every item id, including ids the switch does not handle.
            return true;
        }

        // Deselect all & restore status bar and tab layout colors
        public void onDestroyActionMode(ActionMode mode) {
            // Setting actionMode back to null is what lets onItemClicked open the viewer again and
            // onItemLongClicked start a new mode.
            myAdapter.clearSelection();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                mActivity.getWindow().setStatusBarColor(statusBarColor);
            mActivity.getTabLayout().setBackgroundColor(tabLayoutColor);
            actionMode = null;
        }
    };

}
