/*
 * Shows the image files from a fixed status folder on external storage in a two-column grid,
 * filled by a LoadStuffs task into an Adapter. A tap opens ImageViewer, and a long press starts a
 * contextual action mode for saving, sharing, deleting or selecting all. The static actionMode
 * field is the shared switch: while it is non-null, taps toggle selection instead of opening the
 * viewer, and onDestroyActionMode clears it. refresh() cancels the current loader and rebuilds the
 * adapter and loader. It runs on swipe and when the viewer returns RESULT_OK, after which the
 * scroll position saved before launching is restored.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.brarelix.saveit.R;
import com.brarelix.saveit.act.stock.GBActivity;
import com.brarelix.saveit.act.viewers.ImageViewer;
import com.brarelix.saveit.adapter.Adapter;
import com.brarelix.saveit.loader.LoadStuffs;
import com.brarelix.saveit.ui.GridRecyclerView;
import com.brarelix.saveit.utils.HelperMethods;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GBImageListFragment extends Fragment implements Adapter.ViewHolder.ClickListener {
    private GBActivity mActivity;
    private GridRecyclerView gridView;
    private LoadStuffs LoadFiles;
    private TextView empty;
    /**
     * Layout manager state captured just before ImageViewer is opened, so the scroll position can
     * be put back in onActivityResult.
     */
    private Parcelable gridViewState;
    private SwipeRefreshLayout ref;
    private Adapter myAdapter;
    /**
     * Static, so one action mode is shared by every instance of this fragment; null means
     * selection mode is off.
     */
    public static ActionMode actionMode;
    private HelperMethods helperMethods;
    private Snackbar snackbar;

    /**
     * Used both as the SharedPreferences file name and as the boolean key inside it; true means
     * the delete confirmation dialog is shown.
     */
    private final String sharedPreferenceKey = "gb_show_notice_image";
    /**
     * Built once per instance from the external storage root when the fragment object is
     * constructed.
     */
    private final String directoryPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/GBWhatsApp/Media/.Statuses/";

    /**
     * Called from onCreate, onCreateView and onResume. The activity and snackbar come from static
     * getters on GBActivity and are filled only while null, but helperMethods is recreated on
     * every call.
     */
    public void onFragmentInitialised() {
        if (mActivity == null) mActivity = GBActivity.getGBActivity();
        if (snackbar == null) snackbar = GBActivity.getSnacky();
        helperMethods = new HelperMethods(mActivity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the activity reference is set before any framework
        // callback uses it.
        onFragmentInitialised();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        onFragmentInitialised();
        View v = inflater.inflate(R.layout.recyclerview, container, false);
        gridView = v.findViewById(R.id.recycler_view);
        ref = v.findViewById(R.id.ref);
        empty = v.findViewById(R.id.empty_view);

        ref.setColorSchemeColors(ContextCompat.getColor(inflater.getContext(), R.color.colorAccent),
                ContextCompat.getColor(inflater.getContext(), R.color.colorPrimary));
        ref.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        //This will be for Images :)
        myAdapter = new Adapter(Adapter.AdapterType.IMAGE, this);
        gridView.setLayoutManager(new GridLayoutManager(mActivity, 2));
        gridView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(mActivity, R.anim.anim));
        LoadFiles = new LoadStuffs(ref, gridView, empty, myAdapter, directoryPath, true);
        LoadFiles.execute();

        return v;
    }

    @Override
    public void onItemClicked(int position) {
        // In selection mode a tap toggles the item. A count of zero finishes the mode, whose
        // onDestroyActionMode clears the selection and nulls actionMode.
        if (actionMode != null) {
            myAdapter.toggleSelection(position);
            int count = myAdapter.getSelectedItemCount();
            if (count == 0) actionMode.finish();
            else {
                actionMode.setTitle(String.valueOf(count));
                // Invalidating makes the framework call onPrepareActionMode again, which
                // re-applies the action mode colors.
                actionMode.invalidate();
            }
        } else {
            // Scroll Pos saved. Transitioning to the ImageViewer :>
            gridViewState = gridView.getLayoutManager().onSaveInstanceState();
            Intent i = new Intent(mActivity, ImageViewer.class);
            i.putExtra("position", position);
            // Hands the viewer the whole path list plus the tapped index, so it can page through
            // every image.
            i.putExtra("list", myAdapter.getList());
            // onActivityResult checks only the result code, not this request code 101.
            startActivityForResult(i, 101);
            mActivity.overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_enter);  //Custom Anim ;)
        }
    }

    @Override
    public boolean onItemLongClicked(int position) {
        // Toggling happens before the mode check, so the first long press selects its item and the
        // title reads 1. A long press on the only selected item deselects it, the count drops to
        // 0, and the mode ends.
        myAdapter.toggleSelection(position);
        int count = myAdapter.getSelectedItemCount();
        if (actionMode == null) {
            actionMode = mActivity.startActionMode(callback);
            actionMode.setTitle(String.valueOf(count));
        } else {
            actionMode.setTitle(String.valueOf(count));
        }
        if (count == 0) actionMode.finish();
        return true;
    }

    public void refresh() {
        // Ending the mode first lets onDestroyActionMode clear selection on the adapter that is
        // about to be replaced.
        if (actionMode != null) actionMode.finish();
        if (myAdapter.getSelectedItemCount() == 0) myAdapter.clearSelection();
        // Requests cancellation of the running loader before a fresh adapter and loader are
        // created and started.
        LoadFiles.cancel(true);

        //This will be for Images :)
        myAdapter = new Adapter(Adapter.AdapterType.IMAGE, this);
        LoadFiles = new LoadStuffs(ref, gridView, empty, myAdapter, directoryPath, true);
        LoadFiles.execute();
        // The spinner is hidden as soon as the new load is started, not when it completes.
        ref.setRefreshing(false);
    }

    ActionMode.Callback callback = new ActionMode.Callback() {
        // Colors are read in onPrepareActionMode and reused in onDestroyActionMode to restore the
        // status bar and tab layout.
        int statusBarColor, tabLayoutColor, actionModeColor, actionModeDarkColor;

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            actionMode.getMenuInflater().inflate(R.menu.cab, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            statusBarColor = ContextCompat.getColor(mActivity, R.color.colorPrimaryDark);
            tabLayoutColor = ContextCompat.getColor(mActivity, R.color.colorPrimary);
            actionModeColor = ContextCompat.getColor(mActivity, R.color.actionMode);
            actionModeDarkColor = ContextCompat.getColor(mActivity, R.color.darkActionMode);
            // Window.setStatusBarColor exists only from API 21.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mActivity.getWindow().setStatusBarColor(actionModeDarkColor);
            }
            mActivity.getTabLayout().setBackgroundColor(actionModeColor);

            if (snackbar != null && snackbar.isShown()) snackbar.dismiss();
            // Returning false tells the framework the menu itself was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.save:
                    myAdapter.saveFiles(mActivity, myAdapter.getSelectedItems());
                    Toast.makeText(mActivity, "Saved :)", Toast.LENGTH_SHORT).show();
                    // Finishing the mode clears the selection after the save.
                    mode.finish();
                    break;

                case R.id.repost:
                    // Selected positions index into the adapter's path list.
                    List<Integer> selectedItemPositions = myAdapter.getSelectedItems();
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
                        ArrayList<Uri> uris = new ArrayList<>();
                        for (int i : selectedItemPositions) {
                            String path = myAdapter.getList().get(i);
                            File file = new File(path);
                            Uri uri = FileProvider.getUriForFile(mActivity,
                                    mActivity.getPackageName() + ".provider", file);
                            uris.add(uri);
                        }
                        Intent sendIntent = new Intent();
                        sendIntent.setType("image/*");
                        // One selected image is sent as a single stream with ACTION_SEND, and
                        // three are sent as a list with ACTION_SEND_MULTIPLE. The list is never
                        // empty here, because the mode ends when the count reaches zero.
                        if (uris.size() == 1) {
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                        } else {
                            sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                        }
                        // Lets the receiving app read the content URIs.
                        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // Launched directly, without the chooser used in the lower-API branch. The
                        // action mode is not finished, so the selection stays.
                        startActivity(sendIntent);
                    } else {
                        /// For lower APIs;
                        ArrayList<Uri> uris = new ArrayList<>();
                        for (int i : selectedItemPositions) {
                            String path = myAdapter.getList().get(i);
                            uris.add(Uri.parse("file://" + new File(path)
                                    .getAbsolutePath()));
                        }
                        Intent sendIntent = new Intent();
                        sendIntent.setType("image/*");
                        if (uris.size() == 1) {
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                        } else {
                            sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                        }
                        startActivity(Intent.createChooser(sendIntent, "Share Image(s) Via"));
                    }

                    break;

                case R.id.delete:
                    View view = getLayoutInflater().inflate(R.layout.multi_delete_notice, null);
                    final TextView noticeText = view.findViewById(R.id.notice_text);
                    final AppCompatCheckBox checkBox = view.findViewById(R.id.notice_checkbox);
                    // The "don't show again" box starts unchecked every time the dialog is built.
                    checkBox.setChecked(false);
                    checkBox.setTextColor(noticeText.getCurrentTextColor());

                    final SharedPreferences warning = mActivity.getSharedPreferences(sharedPreferenceKey,
                            Context.MODE_PRIVATE);
                    // Defaults to true, so the notice appears until the user ticks the box and
                    // confirms.
                    boolean showNotice = warning.getBoolean(sharedPreferenceKey, true);
                    if (showNotice) {
                        new AlertDialog.Builder(mActivity)
                                .setView(view)
                                .setCancelable(false)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // The opt-out is stored only on "Yes"; ticking the box and
                                        // pressing "Nope" does not save it.
                                        if (checkBox.isChecked()) warning.edit().putBoolean
                                                (sharedPreferenceKey, false).apply();

                                        // Deleting and removing both read the current selection,
                                        // so they must run before mode.finish(), which clears it.
                                        myAdapter.deleteFiles(myAdapter.getSelectedItems());
                                        myAdapter.removeItems(myAdapter.getSelectedItems());
                                        // Updates the empty-state view from the adapter's reduced
                                        // contents.
                                        myAdapter.toogleEmptyView(empty);
                                        Toast.makeText(mActivity, "Done! :)", Toast.LENGTH_SHORT).show();
                                        mode.finish();
                                    }
                                })
                                .setNegativeButton("Nope", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Cancelling ends the mode and clears the selection
                                        // without deleting anything.
                                        mode.finish();
                                    }
                                })
                                .create()
                                .show();
                    } else {
                        // With the notice turned off, the same delete steps run without asking.
                        myAdapter.deleteFiles(myAdapter.getSelectedItems());
                        myAdapter.removeItems(myAdapter.getSelectedItems());
                        myAdapter.toogleEmptyView(empty);
                        Toast.makeText(mActivity, "Done! :)", Toast.LENGTH_SHORT).show();
                        mode.finish();
                    }
                    break;

                case R.id.chk_unchk:
                    // Acts as a toggle. When every item is selected, everything is cleared and the
                    // mode ends. Otherwise each unselected item is selected: with 5 items and 2
                    // selected, 3 are toggled and the title becomes 5.
                    if (myAdapter.getItemCount() == myAdapter.getSelectedItemCount()) {
                        myAdapter.clearSelection();
                        mode.finish();
                    } else {
                        int adapterSize = myAdapter.getItemCount();
                        for (int i = 0; i < adapterSize; i++) if (!myAdapter.isSelected(i))
                            myAdapter.toggleSelection(i);
                        mode.setTitle(String.valueOf(myAdapter.getSelectedItemCount()));
                    }
                    break;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Resets the selection and colors, then nulls the static field so taps open the viewer
            // again.
            myAdapter.clearSelection();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mActivity.getWindow().setStatusBarColor(statusBarColor);
            }
            mActivity.getTabLayout().setBackgroundColor(tabLayoutColor);
            GBImageListFragment.actionMode = null;
        }
    };

    @Override
    public void onPause() {
        // Ends selection mode whenever the fragment is paused, so it does not carry over when the
        // user leaves.
        if (actionMode != null) actionMode.finish();
        super.onPause();
    }

    @Override
    public void onResume() {
        onFragmentInitialised();
        super.onResume();
        // Checked after super.onResume; when permissions are missing, the user is sent to the
        // splash screen.
        if (!helperMethods.arePermsGranted()) helperMethods.navigateToSplash();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result rebuilds the list through refresh(), and then the layout manager gets back
        // the scroll state saved in onItemClicked.
        if (resultCode == Activity.RESULT_OK) {
            refresh();
            gridView.getLayoutManager().onRestoreInstanceState(gridViewState);
        }
    }
}
