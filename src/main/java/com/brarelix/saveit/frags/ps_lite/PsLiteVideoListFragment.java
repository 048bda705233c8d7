/*
 * Lists the status videos found in a fixed external-storage folder in a two-column grid, and
 * offers a contextual action mode to save, delete, share or select all of them. onCreateView
 * builds an adapter and starts a LoadStuffs task that fills the grid; refresh cancels that task
 * and repeats the setup with a fresh adapter. Taps reach this class through the adapter's
 * ClickListener callbacks. While the static actionMode is non-null, taps toggle selection;
 * otherwise they open VideoPlayer, and an OK result triggers a refresh and a scroll restore. The
 * action-mode callback recolors the status bar and tab layout while the mode is active and
 * restores them when it ends.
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
import android.view.animation.LayoutAnimationController;
import android.widget.TextView;
import android.widget.Toast;

import com.brarelix.saveit.R;
import com.brarelix.saveit.act.stock.PsLiteActivity;
import com.brarelix.saveit.act.viewers.VideoPlayer;
import com.brarelix.saveit.adapter.Adapter;
import com.brarelix.saveit.loader.LoadStuffs;
import com.brarelix.saveit.ui.GridRecyclerView;
import com.brarelix.saveit.utils.HelperMethods;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PsLiteVideoListFragment extends Fragment implements Adapter.ViewHolder.ClickListener {

    /**
     * Serves both as the SharedPreferences file name and as the boolean key inside it. A missing
     * value reads as true, so the delete confirmation keeps showing until the user opts out.
     */
    private final String sharedPreferenceKey = "psLite_show_notice_video";

    private HelperMethods helperMethods;
    private LoadStuffs LoadFiles;
    private Adapter myVideoAdapter;

    private TextView empty;
    private PsLiteActivity mActivity;
    private SwipeRefreshLayout ref;
    /**
     * Static, so every instance of this fragment class shares it. Whether it is null is what
     * separates selection mode from normal taps, and onDestroyActionMode sets it back to null.
     */
    public static ActionMode actionMode;

    private GridRecyclerView gridView;
    /**
     * Holds the layout manager's scroll state, captured just before the player opens and restored
     * after the refresh that follows an OK result.
     */
    private Parcelable gridViewState;

    private final String directoryPath = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/parallel_lite/0/WhatsApp/Media/.Statuses";

    /**
     * Fills mActivity from the static PsLiteActivity accessor only when it is still null, then
     * builds a new HelperMethods each time. It is called from onCreate, onCreateView and onResume
     * so the activity is set before any of them uses it.
     */
    public void onFragmentInitialised() {
        if (mActivity == null) mActivity = PsLiteActivity.getPsLiteActivity();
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

        ref.setColorSchemeColors(ContextCompat.getColor(mActivity, R.color.colorAccent)
                , ContextCompat.getColor(mActivity, R.color.colorPrimary));
        ref.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        // Passing this fragment as the listener is what routes grid taps to onItemClicked and
        // onItemLongClicked.
        myVideoAdapter = new Adapter(Adapter.AdapterType.VIDEO, this);
        gridView.setLayoutManager(new GridLayoutManager(mActivity, 2));
        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(mActivity, R.anim.anim);
        gridView.setLayoutAnimation(controller);

        // The task is kept in LoadFiles so that refresh can cancel it before starting a
        // replacement.
        LoadFiles = new LoadStuffs(ref, gridView, empty, myVideoAdapter, directoryPath, false);
        LoadFiles.execute();

        return view;

    }

    public void onItemClicked(int position) {
        // Example: with two items selected, tapping a selected one drops the count to 1 and the
        // title becomes "1". Tapping the last one drops it to 0 and finishes the mode, which
        // clears the selection and nulls actionMode.
        if (actionMode != null) {
            myVideoAdapter.toggleSelection(position);
            int selectedItemCount = myVideoAdapter.getSelectedItemCount();

            if (selectedItemCount == 0) {
                actionMode.finish();
            } else {
                actionMode.setTitle(String.valueOf(selectedItemCount));
                // invalidate makes the system call onPrepareActionMode again.
                actionMode.invalidate();
            }
        } else {
            gridViewState = gridView.getLayoutManager().onSaveInstanceState();

            Intent i = new Intent(mActivity, VideoPlayer.class);
            i.putExtra("position", position);
            // The player receives the whole path list together with the tapped index, not just one
            // path.
            i.putExtra("list", myVideoAdapter.getList());
            // onActivityResult reacts to RESULT_OK whatever the request code is.
            startActivityForResult(i, 101);

            mActivity.overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_enter);
        }
    }

    /**
     * Toggles the item before deciding whether to start the mode, so the first long press opens
     * the mode with a title of "1". Returning true consumes the event.
     */
    public boolean onItemLongClicked(int position) {

        myVideoAdapter.toggleSelection(position);
        int selectedItemCount = myVideoAdapter.getSelectedItemCount();

        if (actionMode == null) {
            actionMode = mActivity.startActionMode(callback);
            actionMode.setTitle(String.valueOf(selectedItemCount));
        } else {
            actionMode.setTitle(String.valueOf(selectedItemCount));
        }

        // Toggling off the only selected item leaves the count at 0, so the mode that was just
        // started or updated is finished at once.
        if (selectedItemCount == 0) {
            actionMode.finish();
        }
        return true;
    }

    public void refresh() {
        // Finishing the mode runs onDestroyActionMode, which clears the selection on the old
        // adapter before it is replaced.
        if (actionMode != null) actionMode.finish();
        if (myVideoAdapter.getSelectedItemCount() == 0) myVideoAdapter.clearSelection();

        // The running load is cancelled before a new adapter and task replace it, so stale items
        // and selections are dropped.
        LoadFiles.cancel(true);
        myVideoAdapter = new Adapter(Adapter.AdapterType.VIDEO, this);
        LoadFiles = new LoadStuffs(ref, gridView, empty, myVideoAdapter, directoryPath, false);
        LoadFiles.execute();
        // Hides the swipe spinner right after starting the new load, without waiting for it to
        // finish.
        ref.setRefreshing(false);
    }

    @Override
    public void onPause() {
        // Ending the mode here means the selection and the recolored bars do not linger once the
        // fragment is paused.
        if (actionMode != null) actionMode.finish();
        super.onPause();
    }

    @Override
    public void onResume() {
        onFragmentInitialised();
        super.onResume();
        // Every resume rechecks permissions and sends the user to the splash screen if they are
        // missing.
        if (!helperMethods.arePermsGranted()) helperMethods.navigateToSplash();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            refresh();
            // Applies the scroll state saved in onItemClicked after the refresh has been started.
            gridView.getLayoutManager().onRestoreInstanceState(gridViewState);
        }
    }


    ActionMode.Callback callback = new ActionMode.Callback() {

        // Set in onPrepareActionMode so that onDestroyActionMode can restore the normal colors.
        int statusBarColor, tabLayoutColor;
        int actionModeColor, actionModeDarkColor;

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
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                mActivity.getWindow().setStatusBarColor(actionModeDarkColor);

            mActivity.getTabLayout().setBackgroundColor(actionModeColor);
            // Returning false tells the system the menu itself was not changed; only window and
            // tab colors were.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.save:
                    // The selection is read before mode.finish, because finishing clears it in
                    // onDestroyActionMode.
                    myVideoAdapter.saveFiles(mActivity, myVideoAdapter.getSelectedItems());
                    Toast.makeText(mActivity, "Saved :)", Toast.LENGTH_SHORT).show();
                    mode.finish();
                    break;

                case R.id.delete:
                    View noticeView = mActivity.getLayoutInflater()
                            .inflate(R.layout.multi_delete_notice, null);

                    final TextView noticeText = noticeView.findViewById(R.id.notice_text);
                    final AppCompatCheckBox checkBox = noticeView.findViewById(R.id.notice_checkbox);
                    // Reset each time, so the opt-out box always starts unchecked.
                    checkBox.setChecked(false);
                    checkBox.setTextColor(noticeText.getCurrentTextColor());

                    final SharedPreferences warning = mActivity.getSharedPreferences(sharedPreferenceKey
                            , Context.MODE_PRIVATE);
                    if (warning.getBoolean(sharedPreferenceKey, true)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setView(noticeView);
                        // Not cancelable, so the dialog closes only through Yes or Nope, and both
                        // of them finish the mode.
                        builder.setCancelable(false);
                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The opt-out is saved only when the user confirms with Yes. Nope
                                // leaves the preference unchanged, so the dialog appears again
                                // next time.
                                if (checkBox.isChecked())
                                    warning.edit().putBoolean(sharedPreferenceKey, false).apply();
                                // Files are deleted, their rows removed and the empty view
                                // updated, all from the selected positions and all before
                                // mode.finish clears them.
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
                                });

                        builder.create().show();
                    } else {
                        // With the notice turned off, deletion runs at once using the same steps
                        // as the Yes button.
                        myVideoAdapter.deleteFiles(myVideoAdapter.getSelectedItems());
                        myVideoAdapter.removeItems(myVideoAdapter.getSelectedItems());
                        myVideoAdapter.toogleEmptyView(empty);
                        Toast.makeText(mActivity, "Done! :)", Toast.LENGTH_SHORT).show();
                        mode.finish();
                    }

                    break;

                case R.id.repost:
                    List<Integer> selectedItems = myVideoAdapter.getSelectedItems();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        ArrayList<Uri> files = new ArrayList<>();

                        for (Integer i : selectedItems) {
                            // Each selected position indexes into the adapter's path list.
                            String path = myVideoAdapter.getList().get(i);
                            File file = new File(path);
                            Uri contentUri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".provider", file);
                            files.add(contentUri);
                        }

                        Intent intent = new Intent();
                        intent.setType("video/*");
                        // Example: one selected video goes out as ACTION_SEND with a single
                        // EXTRA_STREAM, while three go out as ACTION_SEND_MULTIPLE with a list of
                        // URIs.
                        if (files.size() == 1) {
                            intent.setAction(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_STREAM, files.get(0));
                        } else {
                            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                        }

                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // This branch starts the share intent directly, while the older branch
                        // wraps it in a chooser.
                        startActivity(intent);
                    } else {
                        ArrayList<Uri> files = new ArrayList<>();
                        for (Integer i : selectedItems) {
                            String path = myVideoAdapter.getList().get(i);
                            File file = new File(path);
                            files.add(Uri.parse("file://" + file.getAbsolutePath()));
                        }

                        Intent intent = new Intent();
                        intent.setType("video/*");
                        if (files.size() == 1) {
                            // Add data to the intent, the receiving app will decide
                            // what to do with it.
                            intent.setAction(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_STREAM, files.get(0));
                        } else {
                            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                        }

                        startActivity(Intent.createChooser(intent, "Share Image(s) Via"));
                    }

                    break;

                case R.id.chk_unchk:
                    // Works as a toggle. If every item is already selected, the selection is
                    // cleared and the mode ends. Otherwise each unselected item is selected; for
                    // example, with 5 items and 2 selected, the loop toggles the other 3 and the
                    // title becomes "5".
                    if (myVideoAdapter.getItemCount() == myVideoAdapter.getSelectedItemCount()) {
                        myVideoAdapter.clearSelection();
                        mode.finish();
                    } else {
                        for (int i = 0, itemCount = myVideoAdapter.getItemCount(); i < itemCount; i++) {
                            if (!myVideoAdapter.isSelected(i)) myVideoAdapter.toggleSelection(i);
                        }
                        mode.setTitle(String.valueOf(myVideoAdapter.getSelectedItemCount()));
                    }

                    break;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the selection, restoring the colors captured in onPrepareActionMode and
            // nulling the static actionMode returns taps to opening the player.
            myVideoAdapter.clearSelection();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                mActivity.getWindow().setStatusBarColor(statusBarColor);

            mActivity.getTabLayout().setBackgroundColor(tabLayoutColor);
            actionMode = null;
        }
    };

}
