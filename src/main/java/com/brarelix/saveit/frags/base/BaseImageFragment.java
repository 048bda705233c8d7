/*
 * Lists the images found in the status directory in a two-column grid, loading them through
 * LoadStuffs into an Adapter. A tap opens ImageViewer on the full list, unless a contextual action
 * mode is active, in which case taps toggle selection. A long press starts that mode, whose menu
 * saves, shares, selects all, or deletes the selected items, and which recolors the status bar and
 * tab layout while it is open. The mode is held in a static field that is shared by every instance
 * and nulled when the mode ends. A RESULT_OK coming back from the viewer reloads the grid and
 * restores the scroll position saved before the viewer opened.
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
import android.widget.TextView;
import android.widget.Toast;

import com.brarelix.saveit.R;
import com.brarelix.saveit.act.stock.core.MainActivity;
import com.brarelix.saveit.act.viewers.ImageViewer;
import com.brarelix.saveit.adapter.Adapter;
import com.brarelix.saveit.loader.LoadStuffs;
import com.brarelix.saveit.ui.GridRecyclerView;
import com.brarelix.saveit.utils.HelperMethods;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BaseImageFragment extends Fragment implements Adapter.ViewHolder.ClickListener {
    /**
     * Non-null only while a selection mode is open; onItemClicked and onItemLongClicked use it to
     * tell selection taps from normal taps.
     */
    public static ActionMode actionMode;
    /**
     * Serves both as the SharedPreferences file name and as the boolean key inside it; true (the
     * default) means the delete notice is still shown.
     */
    private final String sharedPreferenceKey = "show_notice_image";
    private final String directoryPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/.Statuses/";
    private SwipeRefreshLayout ref;
    private LoadStuffs LoadFiles;
    private TextView empty;
    private Adapter myAdapter;
    private GridRecyclerView gridView;
    private MainActivity mActivity;
    private HelperMethods helperMethods;
    /**
     * Layout manager state captured just before the viewer opens, restored in onActivityResult.
     */
    private Parcelable gridViewState;
    ActionMode.Callback callback = new ActionMode.Callback() {
        // Filled in onPrepareActionMode so that onDestroyActionMode can put back the normal status
        // bar and tab colors.
        int statusBarColor, tabLayoutColor, actionModeColor, actionModeDarkColor;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.cab, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Runs on each invalidate() from onItemClicked as well as at mode start, so the colors
            // are re-read and reapplied each time.
            statusBarColor = ContextCompat.getColor(mActivity, R.color.colorPrimaryDark);
            tabLayoutColor = ContextCompat.getColor(mActivity, R.color.colorPrimary);
            actionModeColor = ContextCompat.getColor(mActivity, R.color.actionMode);
            actionModeDarkColor = ContextCompat.getColor(mActivity, R.color.darkActionMode);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                mActivity.getWindow().setStatusBarColor(actionModeDarkColor);
            mActivity.getTabLayout().setBackgroundColor(actionModeColor);
            // False tells the framework that the menu itself was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.save:
                    myAdapter.saveFiles(mActivity, myAdapter.getSelectedItems());
                    Toast.makeText(mActivity, "Saved :)", Toast.LENGTH_SHORT).show();
                    mode.finish();
                    break;
                case R.id.repost:
                    List<Integer> list = myAdapter.getSelectedItems();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        ArrayList<Uri> imageUris = new ArrayList<>();
                        for (Integer i : list) {
                            String imgPath = myAdapter.getList().get(i);
                            File imageFile = new File(imgPath);
                            Uri uri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".provider", imageFile);
                            imageUris.add(uri);
                        }
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        // One selected image is sent with ACTION_SEND and a single stream; two or
                        // more use ACTION_SEND_MULTIPLE with a URI list.
                        if (imageUris.size() == 1) {
                            intent.setAction(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_STREAM, imageUris.get(0));
                        } else {
                            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                        }
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                    } else {
                        ArrayList<Uri> imageUris = new ArrayList<>();
                        for (Integer i : list) {
                            String imgPath = myAdapter.getList().get(i);
                            File imageFile = new File(imgPath);
                            imageUris.add(Uri.parse("file://" + imageFile.getAbsolutePath()));
                        }
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        if (imageUris.size() == 1) {
                            intent.setAction(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_STREAM, imageUris.get(0));
                        } else {
                            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                        }
                        startActivity(Intent.createChooser(intent, "Share Image(s) Via"));
                    }
                    // Sharing leaves the action mode and the selection open.
                    break;
                case R.id.chk_unchk:
                    int itemCount = myAdapter.getItemCount(), selectedCount = myAdapter.getSelectedItemCount();
                    // Acts as a toggle. If everything is already selected, the selection is
                    // cleared and the mode closed. Otherwise only the unselected positions are
                    // toggled, so 2 of 5 selected becomes 5 of 5 with the title "5".
                    if (itemCount == selectedCount) {
                        myAdapter.clearSelection();
                        mode.finish();
                    } else {
                        for (int j = 0; j < itemCount; j++)
                            if (!myAdapter.isSelected(j)) myAdapter.toggleSelection(j);
                        mode.setTitle(String.valueOf(myAdapter.getSelectedItemCount()));
                    }
                    break;
                case R.id.delete:
                    final SharedPreferences pref;
                    pref = mActivity.getSharedPreferences(sharedPreferenceKey, Context.MODE_PRIVATE);
                    View noticeInflater = getLayoutInflater().inflate(R.layout.multi_delete_notice, null);
                    final TextView noticeText = noticeInflater.findViewById(R.id.notice_text);
                    final AppCompatCheckBox noticeCheckBox = noticeInflater.findViewById(R.id.notice_checkbox);
                    noticeCheckBox.setChecked(false);
                    noticeCheckBox.setTextColor(noticeText.getCurrentTextColor());
                    // The notice appears until the user checks its box and taps Yes. After that,
                    // deletes skip the dialog and run straight away in the else branch.
                    if (pref.getBoolean(sharedPreferenceKey, true))
                        new AlertDialog.Builder(mActivity).setView(noticeInflater).setCancelable(false)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (noticeCheckBox.isChecked())
                                            pref.edit().putBoolean(sharedPreferenceKey, false).apply();
                                        // Deletes the files, then drops the same selected
                                        // positions from the adapter and updates the empty view.
                                        // This is the same sequence as the no-dialog branch below.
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
                                }).create().show();
                    else {
                        myAdapter.deleteFiles(myAdapter.getSelectedItems());
                        myAdapter.removeItems(myAdapter.getSelectedItems());
                        myAdapter.toogleEmptyView(empty);
                        Toast.makeText(mActivity, "Done! :)", Toast.LENGTH_SHORT).show();
                        mode.finish();
                    }
                    break;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the selection here means every path that finishes the mode (save, delete,
            // cancel, pause, refresh) leaves no item selected.
            myAdapter.clearSelection();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                mActivity.getWindow().setStatusBarColor(statusBarColor);
            mActivity.getTabLayout().setBackgroundColor(tabLayoutColor);
            // Resetting the shared field lets the next long press start a fresh mode.
            actionMode = null;
        }
    };

    public void onFragmentInitialised() {
        // Falls back to MainActivity's static reference if the activity was not set yet.
        // helperMethods is rebuilt on each call, which happens in onCreate, onCreateView and
        // onResume.
        if (mActivity == null) mActivity = MainActivity.getStaticActivity();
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

        ref.setColorSchemeColors(ContextCompat.getColor(inflater.getContext(), R.color.colorAccent),
                ContextCompat.getColor(inflater.getContext(), R.color.colorPrimary));

        ref.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        myAdapter = new Adapter(Adapter.AdapterType.IMAGE, this);
        GridLayoutManager manager = new GridLayoutManager(mActivity, 2);
        gridView.setLayoutManager(manager);
        gridView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(mActivity, R.anim.anim));
        // The loader gets the refresh layout, grid, empty view and adapter, plus the directory to
        // scan, and is started right away.
        LoadFiles = new LoadStuffs(ref, gridView, empty, myAdapter, directoryPath, true);
        LoadFiles.execute();
        return rootView;
    }

    @Override
    public void onItemClicked(int position) {
        if (actionMode != null) {
            myAdapter.toggleSelection(position);
            int count = myAdapter.getSelectedItemCount();
            // Deselecting the last item closes the mode; otherwise the title shows the new count
            // and invalidate() re-runs onPrepareActionMode.
            if (count == 0) {
                actionMode.finish();
            } else {
                actionMode.setTitle(String.valueOf(count));
                actionMode.invalidate();
            }
        } else {
            // Saves the scroll position so that it can be restored after the viewer returns.
            gridViewState = gridView.getLayoutManager().onSaveInstanceState();
            Intent intent = new Intent(mActivity, ImageViewer.class);
            intent.putExtra("position", position);
            intent.putExtra("list", myAdapter.getList());
            // Request code 101 is not checked in onActivityResult, which reacts to any RESULT_OK.
            startActivityForResult(intent, 101);
            mActivity.overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_enter);
        }
    }

    @Override
    public boolean onItemLongClicked(int position) {
        myAdapter.toggleSelection(position);
        int count = myAdapter.getSelectedItemCount();
        if (actionMode == null) {
            actionMode = mActivity.startActionMode(callback);
            actionMode.setTitle(String.valueOf(count));
        } else {
            actionMode.setTitle(String.valueOf(count));
        }
        // Long-pressing the only selected item toggles it off, giving count 0, so the mode that
        // was just titled is closed at once.
        if (count == 0) {
            actionMode.finish();
        }
        return true;
    }

    public void refresh() {
        // Finishing the mode clears the selection through onDestroyActionMode before the adapter
        // is replaced.
        if (actionMode != null) {
            actionMode.finish();
        }
        if (myAdapter.getSelectedItemCount() == 0) {
            myAdapter.clearSelection();
        }
        // The running load is cancelled before a new adapter and loader replace the old ones, so
        // two loads do not run on the grid at once.
        LoadFiles.cancel(true);
        myAdapter = new Adapter(Adapter.AdapterType.IMAGE, this);
        LoadFiles = new LoadStuffs(ref, gridView, empty, myAdapter, directoryPath, true);
        LoadFiles.execute();
        // Hides the swipe spinner right after the new load starts.
        ref.setRefreshing(false);
    }

    @Override
    public void onPause() {
        // Closing the mode on pause restores the bar colors and clears the shared static before
        // another screen takes over.
        if (actionMode != null)
            actionMode.finish();
        super.onPause();
    }

    @Override
    public void onResume() {
        onFragmentInitialised();
        super.onResume();
        // Without the needed permissions the user is sent back to the splash screen each time this
        // fragment resumes.
        if (!helperMethods.arePermsGranted()) helperMethods.navigateToSplash();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == Activity.RESULT_OK) {
            refresh();
            // The saved scroll state is applied right after the reload starts, so the grid returns
            // near the item that was opened.
            gridView.getLayoutManager().onRestoreInstanceState(gridViewState);
        }
    }
}
