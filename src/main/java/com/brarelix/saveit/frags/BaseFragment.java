/*
 * Shows a two-column grid of image or video status files from one directory and handles taps and
 * long presses on them. The setters must supply the activity name, type, directory and preference
 * key before the view is created. onCreateView builds an Adapter and a LoadStuffs task that fills
 * it. A tap opens a viewer, or toggles selection while an action mode is open; a long press starts
 * that mode, run by SelectionCallback, which reads this fragment's package-private fields. refresh
 * swaps in a new adapter and loader on every resume and after an OK result from a viewer.
 */
package com.brarelix.saveit.frags;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brarelix.saveit.R;
import com.brarelix.saveit.act.stock.MainActivity;
import com.brarelix.saveit.act.stock.OtherStatuses;
import com.brarelix.saveit.act.viewers.ImageViewer;
import com.brarelix.saveit.act.viewers.VideoPlayer;
import com.brarelix.saveit.adapter.Adapter;
import com.brarelix.saveit.loader.LoadStuffs;
import com.brarelix.saveit.ui.GridRecyclerView;
import com.brarelix.saveit.utils.HelperMethods;

@SuppressWarnings("ConstantConditions")
public class BaseFragment extends Fragment implements Adapter.ViewHolder.ClickListener {

    private GridRecyclerView gridView;
    private SwipeRefreshLayout ref;
    private TextView empty;
    /**
     * Package-private so SelectionCallback can reach it; it may come from setActivity, from the
     * host activity, or from a static getter chosen in handleContext.
     */
    AppCompatActivity mActivity;

    private int primary, accent;
    private String activityName, directoryPath;
    /**
     * Replaced on every refresh; SelectionCallback reads this field on each action instead of
     * keeping its own reference, so it sees the current adapter.
     */
    Adapter myAdapter;
    Adapter.AdapterType statusType;
    private LoadStuffs loadTask;
    String sharedPreferenceKey;

    public ActionMode actionMode;
    /**
     * One callback instance is reused for every action mode this fragment starts.
     */
    private final ActionMode.Callback callback = new SelectionCallback(this);
    /**
     * Saved just before a viewer opens and restored after an OK result, so the grid position
     * survives the reload.
     */
    private Parcelable gridViewState;

    public void setActivity(AppCompatActivity mActivity) {
        this.mActivity = mActivity;
    }


    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public void setStatusType(Adapter.AdapterType statusType) {
        this.statusType = statusType;
    }

    public void setSharedPreferenceKey(String preferenceKey) {
        this.sharedPreferenceKey = preferenceKey;
    }

    public void setDirectoryPath(String directoryPath) {
        this.directoryPath = directoryPath;
    }

    private void handleColors() {
        primary = HelperMethods.getPrimaryColor(mActivity);
        accent = HelperMethods.getAccentColor(mActivity);
    }

    /**
     * Falls back in order: the existing field, then the host activity, then the static context of
     * MainActivity or OtherStatuses, picked by matching activityName to the class's simple name.
     * When neither earlier source exists, activityName must be non-null or equals throws.
     */
    private void handleContext() {
        if (mActivity == null) {
            if (getActivity() != null) {
                mActivity = (AppCompatActivity) getActivity();
            }
        }

        if (mActivity == null && getActivity() == null) {
            if (activityName.equals(MainActivity.class.getSimpleName()))
                mActivity = MainActivity.getStaticContext();
            if (activityName.equals(OtherStatuses.class.getSimpleName()))
                mActivity = OtherStatuses.getStaticContext();
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        handleContext();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mActivity == null) handleContext();
        // handleColors reads theme colours through mActivity, so the context must be resolved
        // first.
        handleColors();
        View view = inflater.inflate(R.layout.recyclerview, container, false);

        gridView = view.findViewById(R.id.recycler_view);
        ref = view.findViewById(R.id.ref);
        empty = view.findViewById(R.id.empty_view);

        ref.setColorSchemeColors(accent, primary);
        ref.setOnRefreshListener(this::refresh);

        myAdapter = new Adapter(statusType, this);

        // Span count 2 gives two columns.
        gridView.setLayoutManager(new GridLayoutManager(mActivity, 2));
        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(mActivity, R.anim.anim);
        gridView.setLayoutAnimation(controller);
        // This constructor executes itself only when directoryPath is non-empty; onResume replaces
        // this task through refresh anyway.
        loadTask = new LoadStuffs(ref, gridView, empty, myAdapter, directoryPath, statusType);

        return view;
    }

    @Override
    public void onItemClicked(int position) {
        // While a selection is active, a tap changes the selection instead of opening a viewer.
        if (actionMode != null) {
            myAdapter.toggleSelection(position);
            int count = myAdapter.getSelectedItemCount();
            // Deselecting the last item finishes the mode; SelectionCallback.onDestroyActionMode
            // then clears the selection and sets actionMode back to null.
            if (count == 0) {
                actionMode.finish();
            } else {
                actionMode.setTitle(String.valueOf(count));
                actionMode.invalidate();
            }
        } else {
            gridViewState = gridView.getLayoutManager().onSaveInstanceState();
            Intent open = new Intent();
            if (statusType == Adapter.AdapterType.IMAGE) {
                open = new Intent(mActivity, ImageViewer.class);
            } else if (statusType == Adapter.AdapterType.VIDEO) {
                open = new Intent(mActivity, VideoPlayer.class);
            }
            open.putExtra("position", position);
            open.putExtra("list", myAdapter.getList());
            // Request code 101 is not checked in onActivityResult, which reacts to any RESULT_OK.
            startActivityForResult(open, 101);
            mActivity.overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_enter);
        }
    }

    @Override
    public boolean onItemLongClicked(int position) {
        // The toggle runs before the mode starts, so a first long press selects its item and the
        // title reads 1. A long press on an already selected item deselects it, and a count of 0
        // ends the mode.
        myAdapter.toggleSelection(position);
        int count = myAdapter.getSelectedItemCount();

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


    private void refresh() {
        // Finishing the mode clears the selection through the callback before the adapter is
        // replaced.
        if (actionMode != null) actionMode.finish();
        if (myAdapter.getSelectedItemCount() == 0) myAdapter.clearSelection();
        // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the old task never
        // attaches its adapter to the grid.
        loadTask.cancel(true);
        myAdapter = new Adapter(statusType, this);
        loadTask = new LoadStuffs(ref, gridView, empty, myAdapter, directoryPath, statusType);
        // execute() runs onPreExecute synchronously, which turns the spinner on, so this line
        // turns it off again straight away.
        ref.setRefreshing(false);
    }

    @Override
    public void onPause() {
        // Ends any selection when the fragment leaves the screen, so it is not carried over to the
        // adapter that onResume creates.
        if (actionMode != null) {
            actionMode.finish();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        refresh();
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            refresh();
            // The saved scroll state is handed to the layout manager right after the reload
            // starts.
            gridView.getLayoutManager().onRestoreInstanceState(gridViewState);
        }
    }

}
