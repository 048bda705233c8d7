/*
 * Shows image files from one folder under external storage in a two-column grid. A LoadStuffs task
 * is handed the refresh layout, the grid, the empty view, an Adapter and the folder path, and
 * fills the list. A tap opens ImageViewer with the whole list. A long press starts a contextual
 * action mode, held in the static actionMode, where selected items can be selected all at once,
 * saved, shared or deleted. refresh swaps in a fresh adapter and task. When the viewer returns
 * RESULT_OK, onActivityResult calls refresh and puts back the scroll position saved before the
 * viewer opened.
 */
package com.brarelix.saveit.frags.ps_lite;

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
import com.brarelix.saveit.act.stock.PsLiteActivity;
import com.brarelix.saveit.act.viewers.ImageViewer;
import com.brarelix.saveit.adapter.Adapter;
import com.brarelix.saveit.loader.LoadStuffs;
import com.brarelix.saveit.ui.GridRecyclerView;
import com.brarelix.saveit.utils.HelperMethods;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PsLiteImageListFragment extends Fragment implements Adapter.ViewHolder.ClickListener {

    /**
     * Used both as the SharedPreferences file name and as the boolean key inside it; the default
     * true means the delete confirmation dialog is shown.
     */
    private final String sharedPreferenceKey = "psLite_show_notice_image";

    /**
     * Grid layout state captured just before ImageViewer starts and restored after the refresh
     * that follows a RESULT_OK return.
     */
    private Parcelable gridViewState;

    private SwipeRefreshLayout ref;
    private GridRecyclerView gridView ;
    private TextView empty;
    /**
     * Static, so every instance of this fragment sees the same mode; null means no selection mode,
     * and onDestroyActionMode resets it to null.
     */
    public static ActionMode actionMode;

    /**
     * The current load task; refresh cancels it before creating a replacement bound to the new
     * adapter.
     */
    private LoadStuffs LoadFiles;
    private final String directoryPath = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/parallel_lite/0/WhatsApp/Media/.Statuses";

    private Adapter myAdapter;

    private PsLiteActivity mActivity;
    private HelperMethods helperMethods;

    /**
     * mActivity is fetched only while it is still null, but helperMethods is rebuilt on every
     * call; onCreate, onCreateView and onResume all call this before using either field.
     */
    public void onFragmentInitialised() {
        if (mActivity == null) {
            mActivity = PsLiteActivity.getPsLiteActivity();
        }

        helperMethods = new HelperMethods(mActivity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        onFragmentInitialised();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        onFragmentInitialised();

        View convertView = inflater.inflate(R.layout.recyclerview, container, false);
        gridView = convertView.findViewById(R.id.recycler_view);
        ref = convertView.findViewById(R.id.ref);
        empty = convertView.findViewById(R.id.empty_view);

        ref.setColorSchemeColors(ContextCompat.getColor(inflater.getContext(), R.color.colorAccent),
                ContextCompat.getColor(inflater.getContext(), R.color.colorPrimary));
        ref.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        // The adapter reports taps and long presses back to this fragment through the
        // ClickListener methods below.
        myAdapter = new Adapter(Adapter.AdapterType.IMAGE, PsLiteImageListFragment.this);

        // With two columns, positions 0 and 1 fill the first row, 2 and 3 the second, and so on.
        gridView.setLayoutManager(new GridLayoutManager(mActivity, 2));
        gridView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(mActivity, R.anim.anim));

        LoadFiles = new LoadStuffs(ref, gridView, empty, myAdapter, directoryPath, true);
        LoadFiles.execute();

        return convertView;
    }

    @Override
    public void onItemClicked(int position) {
        // In selection mode a tap toggles the item instead of opening the viewer; when the count
        // drops to zero the mode ends, and onDestroyActionMode clears the selection.
        if (actionMode != null) {
            myAdapter.toggleSelection(position);
            int count = myAdapter.getSelectedItemCount();

            if (count == 0) {
                actionMode.finish();
            } else {
                actionMode.setTitle(String.valueOf(count));
                // invalidate makes the framework call onPrepareActionMode again, which re-applies
                // the action mode colours.
                actionMode.invalidate();
            }

        } else {
            // Saved before leaving so onActivityResult can restore the position after refresh
            // rebuilds the adapter.
            gridViewState = gridView.getLayoutManager().onSaveInstanceState();

            Intent intent = new Intent(mActivity, ImageViewer.class);
            intent.putExtra("position", position);
            intent.putExtra("list", myAdapter.getList());
            // onActivityResult does not check this request code; any RESULT_OK return triggers a
            // refresh.
            startActivityForResult(intent, 101);
            mActivity.overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_enter);
        }
    }

    @Override
    public boolean onItemLongClicked(int position) {
        // The toggle runs before the mode check, so the first long press selects its item. A long
        // press on an already selected item deselects it instead.
        myAdapter.toggleSelection(position);
        int count = myAdapter.getSelectedItemCount();

        if (actionMode == null) {
            actionMode = mActivity.startActionMode(new ActionMode.Callback() {
                // statusBarColor and tabLayoutColor are the normal colours, read in
                // onPrepareActionMode and put back in onDestroyActionMode; the other two are
                // applied while the mode is active.
                int statusBarColor, tabLayoutColor, actionModeColor, actionModeDarkColor;

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    mode.getMenuInflater().inflate(R.menu.cab, menu);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    statusBarColor = ContextCompat.getColor(mActivity, R.color.colorPrimaryDark);
                    tabLayoutColor = ContextCompat.getColor(mActivity, R.color.colorPrimary);
                    actionModeColor = ContextCompat.getColor(mActivity, R.color.actionMode);
                    actionModeDarkColor = ContextCompat.getColor(mActivity, R.color.darkActionMode);

                    // Window.setStatusBarColor exists only from API 21, so older devices keep
                    // their status bar unchanged.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mActivity.getWindow().setStatusBarColor(actionModeDarkColor);
                    }
                    mActivity.getTabLayout().setBackgroundColor(actionModeColor);
                    // Returning false tells the framework the menu itself was not changed; only
                    // colours were set.
                    return false;
                }

                @Override
                public boolean onActionItemClicked(final ActionMode mode, MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        case R.id.chk_unchk: {
                            // Acts as a select-all toggle. If everything is selected, it clears
                            // the selection and ends the mode. Otherwise it toggles only the
                            // unselected items, because toggling all of them would deselect the
                            // rest. Example: 5 items with 2 selected toggles the other 3, and the
                            // title becomes "5".
                            if (myAdapter.getItemCount() == myAdapter.getSelectedItemCount()) {
                                myAdapter.clearSelection();
                                mode.finish();
                            } else {
                                for (int i = 0, m = myAdapter.getItemCount(); i < m; i++) {
                                    if (!myAdapter.isSelected(i)) {
                                        myAdapter.toggleSelection(i);
                                    }
                                }
                                mode.setTitle(String.valueOf(myAdapter.getSelectedItemCount()));
                            }
                            break;
                        }
                        case R.id.save: {
                            // A raw List of Integer positions into the adapter list; the repost
                            // branch casts each entry back to int.
                            List selectedItemPositions = myAdapter.getSelectedItems();
                            myAdapter.saveFiles(mActivity, selectedItemPositions);
                            Toast.makeText(mActivity, "Saved :)", Toast.LENGTH_SHORT).show();
                            mode.finish();
                            break;
                        }
                        case R.id.repost: {
                            List selectedItemPositions = myAdapter.getSelectedItems();

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                ArrayList<Uri> arrayUri = new ArrayList<>();

                                for (Object pos : selectedItemPositions) {
                                    final int position = ((Integer) pos).intValue();
                                    String path = myAdapter.getList().get(position);
                                    File file = new File(path);
                                    Uri uri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".provider", file);
                                    arrayUri.add(uri);
                                }

                                Intent share = new Intent();
                                share.setType("image/*");

                                // One URI is sent with ACTION_SEND as a single EXTRA_STREAM; two
                                // or more use ACTION_SEND_MULTIPLE with the whole ArrayList.
                                if (arrayUri.size() == 1) {
                                    share.setAction(Intent.ACTION_SEND);
                                    share.putExtra(Intent.EXTRA_STREAM, arrayUri.get(0));
                                } else {
                                    share.setAction(Intent.ACTION_SEND_MULTIPLE);
                                    share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayUri);
                                }

                                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // Unlike save and delete, this branch leaves the action mode open
                                // after sharing.
                                startActivity(share);
                            } else {

                                ArrayList<Uri> arrayUri = new ArrayList<>();
                                for (Object pos : selectedItemPositions) {
                                    final int position = ((Integer) pos).intValue();
                                    String path = myAdapter.getList().get(position);
                                    File file = new File(path);
                                    arrayUri.add(Uri.parse("file://" + file.getAbsolutePath()));
                                }

                                Intent share = new Intent();
                                share.setType("image/*");

                                if (arrayUri.size() == 1) {
                                    share.setAction(Intent.ACTION_SEND);
                                    share.putExtra(Intent.EXTRA_STREAM, arrayUri.get(0));
                                } else {
                                    share.setAction(Intent.ACTION_SEND_MULTIPLE);
                                    share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayUri);
                                }

                                startActivity(Intent.createChooser(share, "Share Image(s) Via"));
                            }
                            break;
                        }
                        case R.id.delete: {
                            LayoutInflater inflater = getLayoutInflater();
                            // Inflated with a null parent because the AlertDialog supplies the
                            // container through setView.
                            final View dialogView = inflater.inflate(R.layout.multi_delete_notice, null);
                            final TextView noticeText = dialogView.findViewById(R.id.notice_text);
                            final AppCompatCheckBox cb = dialogView.findViewById(R.id.notice_checkbox);

                            // The opt-out box starts unchecked each time, and its text colour is
                            // matched to the notice text.
                            cb.setChecked(false);
                            cb.setTextColor(noticeText.getCurrentTextColor());

                            final SharedPreferences warning = mActivity.getSharedPreferences(sharedPreferenceKey, Context.MODE_PRIVATE);

                            // Ask for confirmation unless the user opted out of the notice
                            if (warning.getBoolean(sharedPreferenceKey, true)) {

                                new AlertDialog.Builder(mActivity).setView(dialogView).setCancelable(false).setPositiveButton("Yes",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The checkbox is read only on "Yes"; choosing
                                                // "Nope" keeps the notice enabled even if it was
                                                // ticked.
                                                if (cb.isChecked()) {
                                                    warning.edit().putBoolean(sharedPreferenceKey, false).apply();
                                                }

                                                // Both calls read the selection before mode.finish,
                                                // whose onDestroyActionMode clears it; finishing
                                                // first would leave nothing to delete or remove.
                                                myAdapter.deleteFiles(myAdapter.getSelectedItems());
                                                myAdapter.removeItems(myAdapter.getSelectedItems());
                                                myAdapter.toogleEmptyView(empty);
                                                Toast.makeText(mActivity, "Done! :)", Toast.LENGTH_SHORT).show();
                                                mode.finish();
                                            }
                                        }).setNegativeButton("Nope", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cancelling ends the mode, which clears the selection
                                        // without deleting anything.
                                        mode.finish();
                                    }
                                }).create().show();
                            } else {
                                // Same steps as the dialog's "Yes" path, taken at once when the
                                // user has turned the notice off.
                                myAdapter.deleteFiles(myAdapter.getSelectedItems());
                                myAdapter.removeItems(myAdapter.getSelectedItems());
                                myAdapter.toogleEmptyView(empty);
                                Toast.makeText(mActivity, "Done! :)", Toast.LENGTH_SHORT).show();
                                mode.finish();
                            }
                            break;
                        }
                    }
                    // Returns true for every item id, including ones no case handles.
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // Clearing the selection here covers every exit path: the menu actions, a tap
                    // that empties the selection, refresh and onPause.
                    myAdapter.clearSelection();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mActivity.getWindow().setStatusBarColor(statusBarColor);
                    }
                    mActivity.getTabLayout().setBackgroundColor(tabLayoutColor);
                    // Nulling the static field lets the next long press start a new mode and lets
                    // taps open the viewer again.
                    actionMode = null;
                }
            });

            actionMode.setTitle(String.valueOf(count));
        } else {
            actionMode.setTitle(String.valueOf(count));
        }
        // Reached when a long press deselects the last selected item, so the mode ends
        // immediately.
        if (count == 0) {
            actionMode.finish();
        }

        return true;
    }

    public void refresh() {
        if (actionMode != null) {
            actionMode.finish();
        }
        if (myAdapter.getSelectedItemCount() == 0) {
            myAdapter.clearSelection();
        }

        // The old task is cancelled before the adapter and task are replaced, and the new task is
        // given the new adapter and the same views and folder.
        LoadFiles.cancel(true);
        myAdapter = new Adapter(Adapter.AdapterType.IMAGE, PsLiteImageListFragment.this);
        LoadFiles = new LoadStuffs(ref, gridView, empty, myAdapter, directoryPath, true);
        LoadFiles.execute();

        // The refresh spinner is stopped right after the new task starts, not when loading
        // completes.
        ref.setRefreshing(false);
    }

    @Override
    public void onPause() {
        // Ending the mode here restores the normal colours and clears the selection before the
        // fragment leaves the foreground.
        if (actionMode != null) {
            actionMode.finish();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // Re-initialises the fields, then sends the user to the splash screen whenever
        // HelperMethods reports that permissions are missing.
        onFragmentInitialised();
        super.onResume();
        if (!helperMethods.arePermsGranted()) {
            helperMethods.navigateToSplash();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            refresh();
            // Runs after refresh has swapped adapters, applying the layout state saved in
            // onItemClicked to the grid.
            gridView.getLayoutManager().onRestoreInstanceState(gridViewState);
        }
    }
}
