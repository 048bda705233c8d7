/*
 * Runs the contextual action bar for multi-selection in BaseFragment's grid, reading the
 * fragment's adapter, activity, type and preference key through package-private fields on each
 * click. Save, share, delete and select-all each act on the adapter's selected positions. Every
 * way the mode finishes, whether from an action here or from the fragment, ends in
 * onDestroyActionMode, which clears the selection and resets fragment.actionMode so the next tap
 * opens a viewer again. When hosted by MainActivity on KitKat or later, it removes the translucent
 * status flag while the mode is shown and adds it back afterward.
 */
package com.brarelix.saveit.frags;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.FileProvider;

import com.brarelix.saveit.R;
import com.brarelix.saveit.act.stock.MainActivity;
import com.brarelix.saveit.adapter.Adapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class SelectionCallback implements ActionMode.Callback {

    final BaseFragment fragment;

    SelectionCallback(BaseFragment baseFragment) {
        this.fragment = baseFragment;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.cab, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Must stay paired with the addFlags call in onDestroyActionMode, or the window keeps the
        // changed flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (fragment.mActivity instanceof MainActivity)
                ((MainActivity) fragment.mActivity).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.save:
                // Finishing the mode after saving also clears the selection, through
                // onDestroyActionMode.
                fragment.myAdapter.saveFiles(fragment.mActivity, fragment.myAdapter.getSelectedItems());
                mode.finish();
                break;
            case R.id.repost:
                List<Integer> items = fragment.myAdapter.getSelectedItems();
                ArrayList<Uri> mArrayUri = new ArrayList<>();
                Intent intent = new Intent();
                intent.setType(fragment.statusType == Adapter.AdapterType.VIDEO ? "video/*" : "image/*");
                // From API 24, FileProvider content URIs are used and need a read grant. Below
                // that, plain file URIs are used. The authority is the package name plus
                // ".provider" and must match a FileProvider declared with that authority.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                for (int position : items) {
                    // Each selected position indexes the adapter's list of absolute paths.
                    String child = fragment.myAdapter.getList().get(position);
                    File file = new File(child);
                    Uri path;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        path = FileProvider.getUriForFile(fragment.mActivity, fragment.mActivity.getPackageName() + ".provider", file);
                    } else {
                        path = Uri.fromFile(file);
                    }
                    mArrayUri.add(path);
                }

                // One URI is sent with ACTION_SEND and a single stream extra; any other count,
                // including zero, uses ACTION_SEND_MULTIPLE with the whole list, so three selected
                // files give one intent carrying three URIs.
                if (mArrayUri.size() == 1) {
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, mArrayUri.get(0));
                } else {
                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mArrayUri);
                }
                // Unlike the other actions, sharing does not finish the mode, so the selection
                // stays after the chooser opens.
                fragment.startActivity(Intent.createChooser(intent, "Share Image(s) Via"));
                break;
            case R.id.delete:
                View parent = View.inflate(fragment.mActivity, R.layout.multi_delete_notice, null);
                TextView noticeText = parent.findViewById(R.id.notice_text);
                AppCompatCheckBox dontAskAgain = parent.findViewById(R.id.notice_checkbox);
                dontAskAgain.setChecked(false);
                // The checkbox takes the notice text's colour.
                dontAskAgain.setTextColor(noticeText.getCurrentTextColor());

                // The preference file and the flag inside it both use sharedPreferenceKey as their
                // name. The default of true means the confirmation appears until the user ticks
                // the box and presses Yes.
                final SharedPreferences noticePrefs = fragment.mActivity.getSharedPreferences(fragment.sharedPreferenceKey, Context.MODE_PRIVATE);
                if (noticePrefs.getBoolean(fragment.sharedPreferenceKey, true)) {
                    new AlertDialog.Builder(fragment.mActivity)
                            .setView(parent).setCancelable(false)
                            .setPositiveButton("Yes", (dialog, which) -> {
                                // The opt-out is stored only on Yes; Nope finishes the mode
                                // without deleting and ignores the checkbox.
                                if (dontAskAgain.isChecked())
                                    noticePrefs.edit().putBoolean(fragment.sharedPreferenceKey, false).apply();
                                fragment.myAdapter.deleteFiles(fragment.mActivity, fragment.myAdapter.getSelectedItems());
                                mode.finish();
                            })
                            .setNegativeButton("Nope", (dialog, which) -> mode.finish())
                            .create().show();
                } else {
                    fragment.myAdapter.deleteFiles(fragment.mActivity, fragment.myAdapter.getSelectedItems());
                    mode.finish();
                }

                break;
            case R.id.chk_unchk:
                // If every item is selected, this clears the selection and ends the mode.
                // Otherwise it toggles only the unselected items, because toggling a selected one
                // would deselect it. With 5 items and 2 selected, 3 are toggled and the title
                // becomes 5.
                if (fragment.myAdapter.getItemCount() == fragment.myAdapter.getSelectedItemCount()) {
                    fragment.myAdapter.clearSelection();
                    mode.finish();
                } else {
                    for (int i = 0; i < fragment.myAdapter.getItemCount(); i++) {
                        if (!fragment.myAdapter.isSelected(i)) fragment.myAdapter.toggleSelection(i);
                    }
                    mode.setTitle(String.valueOf(fragment.myAdapter.getSelectedItemCount()));
                }
                break;
        }

        // Returns true for every item id, including ones not handled above.
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs on every finish path, so the selection is always cleared once the mode ends.
        fragment.myAdapter.clearSelection();
        fragment.actionMode = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (fragment.mActivity instanceof MainActivity)
                ((MainActivity) fragment.mActivity).getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

    }
}
