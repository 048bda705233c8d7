/*
 * Drives the selection ActionMode for a LegacyStatusFragment, acting on the fragment's adapter
 * selection. Its menu selects or clears everything, saves through the fragment, shares the
 * selected files and deletes them, with a confirmation that can be turned off. While the mode is
 * open in MainActivity, the translucent status bar flag is removed, and it is restored when the
 * mode ends. Ending the mode clears the selection and sets owner.actionMode to null, which the
 * fragment's click handlers use to tell selection clicks from normal clicks.
 */
package com.brarelix.saveit.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.FileProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.brarelix.saveit.R
import com.brarelix.saveit.activities.main.MainActivity
import com.brarelix.saveit.utils.extensions.getTabIconColor
import com.brarelix.saveit.utils.extensions.showTinted
import java.io.File

class MultiSelectionCallback(private val owner: LegacyStatusFragment) : ActionMode.Callback {

    /**
     * Every menu item icon is tinted with the tab icon color using SRC_IN, so the icon shapes keep
     * their form and only change color.
     */
    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        mode.menuInflater.inflate(R.menu.legacy_selection_menu, menu)

        for (i in 0 until menu.size()) {
            val menuItem = menu.getItem(i)
            val menuItemIcon = menuItem.icon
            menuItemIcon.setColorFilter(owner.requireContext().getTabIconColor(), PorterDuff.Mode.SRC_IN)
        }
        return true
    }

    override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu): Boolean {
        if (owner.mActivity is MainActivity) {
            owner.mActivity!!.window.clearFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            )
        }
        return true
    }

    override fun onActionItemClicked(actionMode: ActionMode, menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.chk_unchk -> {
                // If everything is already selected, this item clears the selection and closes the
                // mode. Otherwise it selects every item that is not yet selected. Example: with 5
                // items and 2 selected, the other 3 are toggled and the title becomes "5".
                if (owner.myLegacyAdapter!!.itemCount == owner.myLegacyAdapter!!.selectedItemCount) {
                    owner.myLegacyAdapter!!.clearSelection()
                    actionMode.finish()
                } else {
                    for (position in 0 until owner.myLegacyAdapter!!.itemCount) {
                        if (!owner.myLegacyAdapter!!.isSelected(position))
                            owner.myLegacyAdapter!!.toggleSelection(position)
                    }
                    actionMode.title = owner.getColoredTitle(owner.myLegacyAdapter!!.selectedItemCount.toString())
                }
            }
            // saveStatuses ends the mode itself after the save finishes.
            R.id.download -> owner.saveStatuses(owner.myLegacyAdapter!!.selectedItems)
            R.id.share -> {
                val positionList = owner.myLegacyAdapter!!.selectedItems
                val fileUris = ArrayList<Uri>()

                val shareIntent = Intent()
                // A single wildcard MIME type matches the tab: images for statusType 0 and videos
                // for anything else.
                val type = if (owner.statusType == 0) "image/*" else "video/*"
                shareIntent.type = type
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }

                for (position in positionList) {
                    val myFile = File(owner.myLegacyAdapter!!.statusList[position])
                    // On Android N and later, content URIs come from FileProvider using the
                    // authority packageName + ".provider" and read permission is granted through
                    // the flag above. Older versions use file URIs.
                    val uri: Uri =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            FileProvider.getUriForFile(
                                owner.mActivity!!, owner.mActivity!!.packageName + ".provider",
                                myFile
                            )
                        } else {
                            Uri.fromFile(myFile)
                        }
                    fileUris.add(uri)
                }

                // One file is sent with ACTION_SEND and a single stream. Two or more use
                // ACTION_SEND_MULTIPLE with a list.
                if (fileUris.size == 1) {
                    shareIntent.action = Intent.ACTION_SEND
                    shareIntent.putExtra(Intent.EXTRA_STREAM, fileUris[0])
                } else {
                    shareIntent.action = Intent.ACTION_SEND_MULTIPLE
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris)
                }

                // Only 10 or fewer selected files open the chooser. Above that, a snackbar is
                // shown instead and the mode stays open.
                if (positionList.size <= 10) {
                    owner.startActivity(Intent.createChooser(shareIntent, "Share Status(es) Via"))
                } else owner.makeSnackbar("Share 10 Statuses at a time.")
            }
            R.id.delete -> {
                @SuppressLint("InflateParams")
                val dialoglayout = View.inflate(owner.mActivity, R.layout.dialog_multi_delete_notice, null)
                val message = dialoglayout.findViewById<TextView>(R.id.notice_text)
                val checkBox: AppCompatCheckBox = dialoglayout.findViewById(R.id.notice_checkbox)
                checkBox.isChecked = false
                checkBox.setTextColor(message.currentTextColor)
                // sharedPreferenceKey names both the preference file and the boolean inside it. A
                // missing value means true, so the notice dialog is shown.
                val sharedPreferences = owner.mActivity!!
                    .getSharedPreferences(owner.sharedPreferenceKey, Context.MODE_PRIVATE)

                // Checking the box before pressing "Yes" stores false, so later deletes skip the
                // dialog. "Nope" only ends the mode, and the dialog cannot be dismissed any other
                // way.
                if (sharedPreferences.getBoolean(owner.sharedPreferenceKey, true)) {
                    MaterialAlertDialogBuilder(owner.mActivity!!)
                        .setView(dialoglayout)
                        .setCancelable(false)
                        .setPositiveButton("Yes") { _: DialogInterface?, _: Int ->
                            if (checkBox.isChecked)
                                sharedPreferences.edit().putBoolean(owner.sharedPreferenceKey, false).apply()
                            owner.deleteStatuses(owner.myLegacyAdapter!!.selectedItems)
                        }
                        .setNegativeButton("Nope") { _: DialogInterface?, _: Int -> actionMode.finish() }
                        .create()
                        .showTinted()
                } else owner.deleteStatuses(owner.myLegacyAdapter!!.selectedItems)
            }
        }
        return true
    }

    /**
     * Runs however the mode ends. Resetting owner.actionMode lets the next long click start a new
     * mode.
     */
    override fun onDestroyActionMode(actionMode: ActionMode) {
        owner.myLegacyAdapter!!.clearSelection()
        owner.actionMode = null
        if (owner.mActivity is MainActivity) {
            owner.mActivity!!.window.addFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            )
        }
    }
}
