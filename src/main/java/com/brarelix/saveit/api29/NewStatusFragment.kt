/*
 * Shows status media files from a folder inside a persisted document tree as a two-column grid,
 * with ADAPTER_TYPE choosing images or videos. onViewCreated reads the arguments and views, then
 * refreshStatuses runs in the view lifecycle scope: onRefreshStart resets the adapter and
 * indicators, loadCachedStatuses lists, sorts and filters the files, and onRefreshResult hands
 * them to the adapter. A tap opens a viewer activity with the list of URIs. A long tap starts an
 * action mode whose menu saves, shares, deletes or selects all of the selected positions.
 * myAdapter, actionMode and mActivity are shared by all these paths, and handleContext must fill
 * mActivity before the others run.
 */
package com.brarelix.saveit.api29

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.crashlytics.android.Crashlytics
import com.google.android.gms.ads.AdView
import com.google.android.material.snackbar.Snackbar
import com.brarelix.saveit.R
import com.brarelix.saveit.activities.main.MainActivity
import com.brarelix.saveit.activities.main.OtherStatuses
import com.brarelix.saveit.activities.viewers.ImageViewerActivity
import com.brarelix.saveit.activities.viewers.VideoPlayerActivity
import com.brarelix.saveit.utils.documents.CachedDocumentFile
import com.brarelix.saveit.utils.documents.toCachingList
import com.brarelix.saveit.utils.extensions.getAccentColor
import com.brarelix.saveit.utils.extensions.getPrimaryColor
import com.brarelix.saveit.utils.extensions.isImage
import com.brarelix.saveit.utils.extensions.isOlderThan26Hours
import com.brarelix.saveit.utils.extensions.isVideo
import com.brarelix.saveit.utils.extensions.showTinted
import com.brarelix.saveit.utils.ui.CircularProgressBar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The WARNING level only flags uses at compile time and does not block them.
 */
@Deprecated(
        message = "Use after Android R release.",
        replaceWith = ReplaceWith("LegacyStatusFragment", "com.brarelix.saveit.fragments.LegacyStatusFragment"),
        level = DeprecationLevel.WARNING)
/**
 * The fragment passes itself to each NewAdapter it creates, so taps on grid items come back
 * through onStatusClicked and onStatusLongClicked.
 */
class NewStatusFragment : Fragment(R.layout.fragment_status), NewAdapter.ClickListener {
    private var directoryPath: String? = null
    private var recyclerView: RecyclerView? = null
    private var refresh: SwipeRefreshLayout? = null
    /**
     * Host activity kept by handleContext; most methods dereference it with !!, so it must be set
     * before they are called.
     */
    internal var mActivity: FragmentActivity? = null
    private var emptyView: View? = null
    /**
     * Non-null only while multi-selection is active. onDestroyActionMode sets it back to null, and
     * whether it is null decides if a tap toggles selection or opens a viewer.
     */
    var actionMode: ActionMode? = null
    /**
     * Replaced by a new instance on every refresh, so the list and any selection are dropped each
     * time.
     */
    var myAdapter: NewAdapter? = null
    /**
     * 0 keeps images and 1 keeps videos in loadCachedStatuses, so any other value loads nothing;
     * viewer choice and share MIME type test only for 0.
     */
    internal var statusType = 0
    private var progressbar: CircularProgressBar? = null
    private var primary = 0
    private var accent = 0
    /**
     * Sent to the viewer as the "type" extra and stays "normal" unless STATUS_CONSTANT is given.
     */
    private var statusTypeConstant = "normal"
    /**
     * Used both as the preferences file name and as the boolean key that records the delete-notice
     * opt-out.
     */
    internal var sharedPreferenceKey: String? = null

    /**
     * Needs mActivity, so it runs only after handleContext.
     */
    private fun handleColors() {
        primary = mActivity!!.getPrimaryColor()
        accent = mActivity!!.getAccentColor()
    }

    /**
     * Keeps the first activity it sees and never replaces a value that is already set.
     */
    private fun handleContext() {
        if (mActivity == null)
            mActivity = activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleContext()
    }

    /**
     * handleContext runs again here in case the activity was still null in onCreate. The colors
     * must be read before they are applied to the progress bar and refresh layout below.
     */
    override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
        handleContext()
        handleColors()
        // Each argument is optional; a missing key leaves the field at its default.
        val bundle = arguments
        Log.d("StatusSaver", "Image Bundle : $bundle")
        if (bundle != null) {
            if (bundle.getString("STATUS_CONSTANT") != null)
                statusTypeConstant = bundle.getString("STATUS_CONSTANT")!!
            if (bundle.getString("SHARED_PREFERENCE_KEY") != null)
                sharedPreferenceKey = bundle.getString("SHARED_PREFERENCE_KEY")
            if (bundle.getString("DIRECTORY") != null)
                directoryPath = bundle.getString("DIRECTORY")
            if (bundle.containsKey("ADAPTER_TYPE")) statusType = bundle.getInt("ADAPTER_TYPE")
        }
        recyclerView = rootView.findViewById(R.id.recyclerView)
        refresh = rootView.findViewById(R.id.refresh)
        emptyView = rootView.findViewById(R.id.emptyView)
        progressbar = rootView.findViewById(R.id.progressbar)
        progressbar!!.setProgressBarColor(accent)
        refresh!!.setColorSchemeColors(accent, primary)
        refresh!!.setOnRefreshListener { refreshStatuses() }
        recyclerView!!.layoutManager = GridLayoutManager(mActivity!!, 2)
        // First load; later loads come from the swipe gesture and from onResume.
        refreshStatuses()
    }

    /**
     * Runs in the view lifecycle scope, so a pending load is cancelled when the view is destroyed.
     * The onRefreshStart, load, onRefreshResult order is needed because the result goes into the
     * adapter that onRefreshStart creates.
     */
    private fun refreshStatuses(): Job {
        return viewLifecycleOwner.lifecycleScope.launch {
            onRefreshStart()

            val defaultLocation: Uri? = null
            val result: ArrayList<CachedDocumentFile> = loadCachedStatuses(defaultLocation, statusType)

            onRefreshResult(result)
        }
    }

    /**
     * Ends any selection before the adapter is swapped, since selected positions refer to the old
     * list.
     */
    private fun onRefreshStart() {
        refresh!!.isRefreshing = true
        if (actionMode != null) {
            actionMode!!.finish()
        }
        // The new adapter starts empty; its items arrive only in onRefreshResult.
        myAdapter = NewAdapter(statusType, this)
        myAdapter!!.setEmptyView(emptyView!!)
        recyclerView!!.adapter = myAdapter
        progressbar!!.visibility = View.VISIBLE
    }

    /**
     * The statusType parameter shadows the field, and callers pass the field. Listing and sorting
     * run on the IO dispatcher, and filtering runs back on the caller's dispatcher. With
     * statusType 1, only names that isVideo accepts and that isOlderThan26Hours does not flag are
     * kept, in newest-first order.
     */
    internal suspend fun loadCachedStatuses(directoryStructure: Uri?, statusType: Int): ArrayList<CachedDocumentFile> {
        // The tree URI comes from the "persistedTreeUri" preferences; while none is stored there
        // is no root.
        val root = getUri().takeIf { it.toString().isNotEmpty() }?.let { DocumentFile.fromTreeUri(mActivity!!, it) }
        // Each findFile and listFiles call goes through the document provider, so they run off the
        // main thread.
        val childDocuments = withContext(Dispatchers.IO) {
            // Any missing folder on the WhatsApp/Media/.Statuses path gives an empty list.
            root?.findFile("WhatsApp")
                    ?.findFile("Media")
                    ?.findFile(".Statuses")
                    ?.listFiles()?.toCachingList().orEmpty()
        }
        //*Newest statuses first
        val sortedDocuments = withContext(Dispatchers.IO) {
            // Sorts a mutable copy; the size check only skips the sort for zero or one item, which
            // would leave the order unchanged anyway.
            childDocuments.toMutableList().apply {
                if (size > 1) sortByDescending { it.lastModified }
            }
        }
        val cachedStatus = ArrayList<CachedDocumentFile>()
        for (file in sortedDocuments) {
            if (!file.isOlderThan26Hours) {
                if (statusType == 0 && file.name!!.isImage()) cachedStatus.add(file)
                if (statusType == 1 && file.name!!.isVideo()) cachedStatus.add(file)
            }
        }
        // Suspends two seconds before returning, so the refresh indicator and progress bar stay up
        // for at least that long after the listing finishes.
        delay(2000)
        return cachedStatus
    }

    /**
     * Falls back to an empty string when no "uri" entry is stored, which loadCachedStatuses treats
     * as having no root.
     */
    private fun getUri(): Uri {
        val preferences: SharedPreferences = mActivity!!.getSharedPreferences("persistedTreeUri", Context.MODE_PRIVATE)
        return Uri.parse(preferences.getString("uri", ""))
    }

    /**
     * Fills the adapter made in onRefreshStart, updates its empty view, then hides both loading
     * indicators.
     */
    private fun onRefreshResult(arrayList: ArrayList<CachedDocumentFile>) {
        myAdapter!!.addStatuses(arrayList)
        myAdapter!!.toogleEmptyView()
        progressbar!!.visibility = View.GONE
        refresh!!.isRefreshing = false
    }

    /**
     * In selection mode a tap toggles the item and ends the mode once nothing is selected.
     * Otherwise it sends every item URI as a string, with the tapped position, to the viewer.
     */
    override fun onStatusClicked(position: Int) {
        if (actionMode != null) {
            myAdapter!!.toggleSelection(position)
            val statusCount = myAdapter!!.selectedItemCount
            if (statusCount == 0) {
                actionMode!!.finish()
            } else {
                actionMode!!.title = statusCount.toString()
            }
        } else {
            val cacheUriList = ArrayList<String>()
            // 0 opens the image viewer; any other value opens the video player.
            val targetActivity: Class<*> = if (statusType == 0) ImageViewerActivity::class.java else VideoPlayerActivity::class.java
            val intent = Intent(mActivity, targetActivity)
            intent.putExtra("position", position)
            intent.putExtra("type", statusTypeConstant)
            for (documentFile in myAdapter!!.objectArrayList) {
                cacheUriList.add(documentFile.uri.toString())
            }
            //?Handle TransactionTooLarge
            try {
                intent.putExtra("objectArrayList", cacheUriList)
                startActivity(intent)
                mActivity!!.overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_enter)
            } catch (e: Exception) {
                //*If the Status Transaction is too large, pass the subArray of the List
                val cachedUriList = ArrayList<CachedDocumentFile>()
                // Fallback window of up to 20 items before the tapped one. For position 30 in 100
                // items, start 10 and end 50, so 41 URIs are sent and the position becomes 20.
                val startIndex = if (position > 20) position - 20
                else
                    position
                // The end of the window steps down by fives as the tapped item nears the end of
                // the list. For 100 items and position 85, 85 is not below 80 or 85 but is below
                // 90, so the end is 95 and the start is 65, giving 31 URIs.
                val lastIndex =
                        if (position < myAdapter!!.objectArrayList.size - 20) position + 20 else if (position < myAdapter!!.objectArrayList.size - 15) position + 15 else if (position < myAdapter!!.objectArrayList.size - 10) position + 10 else if (position < myAdapter!!.objectArrayList.size - 5) position + 5 else position
                // subList excludes its end index, so the +1 keeps lastIndex in the window.
                val statusWindow = myAdapter!!.objectArrayList.subList(startIndex, lastIndex + 1)
                // The window includes its end, so it always holds the tapped item: with 10 items
                // and position 3, both indexes are 3 and only that item is sent.
                if (statusWindow.isNotEmpty()) cachedUriList.addAll(myAdapter!!.objectArrayList.subList(startIndex, lastIndex + 1)) else cachedUriList.add(myAdapter!!.objectArrayList[position])
                Crashlytics.log("Android 10+, Transaction was too large, additional data:" + "\n" + Log.getStackTraceString(e) + "; ArrayList Count: " + myAdapter!!.objectArrayList.size + ";" + "\nPassing a SubListed ArrayList<String>." + "SubListed ArrayList Count: " + cachedUriList.size)
                // The full list that failed is cleared and refilled with only the window's URIs.
                cacheUriList.clear()
                for (documentFile in cachedUriList) {
                    cacheUriList.add(documentFile.uri.toString())
                }
                intent.putExtra("objectArrayList", cacheUriList)
                // Position is rebased into the window: 85 - 65 = 20 in the example above.
                intent.putExtra("position", position - startIndex)
                startActivity(intent)
                mActivity!!.overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_enter)
            }
        }
    }

    /**
     * The first long tap opens the action mode, and later ones update its title with the count.
     * Untoggling down to zero ends the mode. Returning true consumes the long click.
     */
    override fun onStatusLongClicked(position: Int): Boolean {
        myAdapter!!.toggleSelection(position)
        val statusCount = myAdapter!!.selectedItemCount
        if (actionMode == null) {
            actionMode = mActivity!!.startActionMode(callback)
            actionMode!!.title = statusCount.toString()
        } else {
            actionMode!!.title = statusCount.toString()
        }
        if (statusCount == 0) {
            actionMode!!.finish()
        }
        return true
    }

    /**
     * Menu actions read selected positions from the adapter that is current at the time of the
     * click.
     */
    private val callback: ActionMode.Callback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            val menuInflater = mode.menuInflater
            menuInflater.inflate(R.menu.multi_selection_menu, menu)
            return true
        }

        // The translucent status flag is cleared while the mode is shown and restored in
        // onDestroyActionMode, but only when the host is MainActivity.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            if (mActivity is MainActivity) mActivity!!.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            return true
        }

        // Every branch returns true, so no menu click is passed on.
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.save -> {
                    // saveStatuses ends the action mode after showing its message.
                    viewLifecycleOwner.lifecycleScope.launch {
                        val selected = myAdapter!!.getSelectedItems()
                        saveStatuses(selected)
                    }
                }
                R.id.share -> {
                    val selected = myAdapter!!.getSelectedItems()
                    val items = java.util.ArrayList<Uri?>()
                    val share = Intent()
                    // Lets the receiving app read the content URIs it is given.
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    share.type = if (statusType == 0) "image/*" else "video/*"
                    for (i in selected) {
                        items.add(myAdapter!!.objectArrayList[i].uri)
                    }
                    // One item goes as a single EXTRA_STREAM with ACTION_SEND; more go as a list
                    // with ACTION_SEND_MULTIPLE.
                    if (items.size == 1) {
                        share.action = Intent.ACTION_SEND
                        share.putExtra(Intent.EXTRA_STREAM, items[0])
                    } else {
                        share.action = Intent.ACTION_SEND_MULTIPLE
                        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, items)
                    }
                    // With more than ten selected, only the snackbar is shown, and the action mode
                    // stays open so the selection can be reduced.
                    if (selected.size <= 10) {
                        startActivity(Intent.createChooser(share, "Share Status(es) Via"))
                    } else {
                        makeSnackbar("Share 10 Statuses at a time.")
                    }
                }
                // Deletion asks for confirmation through a notice dialog unless the user opted out
                // of it earlier.
                R.id.delete -> {
                    //*Inflate the view
                    @SuppressLint("InflateParams") val deleteDialogView = View.inflate(mActivity, R.layout.dialog_multi_delete_notice, null)

                    //*Find the checkbox and textView
                    val noticeBox = deleteDialogView.findViewById<TextView>(R.id.notice_text)
                    val checkBox = deleteDialogView.findViewById<AppCompatCheckBox>(R.id.notice_checkbox)

                    //*Set Default checkBox properties
                    checkBox.isChecked = false
                    // Matches the checkbox label to the notice text color.
                    checkBox.setTextColor(noticeBox.currentTextColor)

                    //*Instantiate SharedPrefs
                    val prefs = mActivity!!.getSharedPreferences(sharedPreferenceKey, Context.MODE_PRIVATE)
                    // Defaults to true, so the notice shows until the user ticks the box and
                    // confirms.
                    val shouldShowDialog: Boolean = prefs.getBoolean(sharedPreferenceKey, true)
                    if (shouldShowDialog) { //?Show unless the user opted out of the notice.
                        val alertDialogBuilder = AlertDialog.Builder(mActivity!!)
                        alertDialogBuilder.setView(deleteDialogView)
                                .setCancelable(false)
                                .setPositiveButton("Yes") { _: DialogInterface?, _: Int ->
                                    if (checkBox.isChecked) {
                                        // The opt-out is stored only when the box is ticked and
                                        // Yes is pressed; Nope ends the mode without deleting.
                                        prefs.edit()
                                                .putBoolean(sharedPreferenceKey, false)
                                                .apply()
                                    }
                                    // The selection is read when Yes is pressed, after the dialog
                                    // has closed.
                                    viewLifecycleOwner.lifecycleScope.launch() {
                                        val deleteContents = myAdapter!!.getSelectedItems()
                                        deleteStatuses(deleteContents)
                                    }
                                }
                                .setNegativeButton("Nope") { _: DialogInterface?, _: Int ->
                                    mode.finish()
                                }
                                .create().showTinted()
                    } else {
                        // With the notice turned off, deletion starts at once.
                        viewLifecycleOwner.lifecycleScope.launch {
                            val deleteContents = myAdapter!!.getSelectedItems()
                            deleteStatuses(deleteContents)
                        }
                    }
                }
                // Acts as select-all or clear-all: when every item is selected it clears and ends
                // the mode. Otherwise only unselected positions are toggled, so those already
                // chosen stay selected.
                R.id.chk_unchk -> {
                    if (myAdapter!!.itemCount == myAdapter!!.selectedItemCount) {
                        myAdapter!!.clearSelection()
                        mode.finish()
                    } else {
                        var i = 0
                        val size = myAdapter!!.itemCount
                        while (i < size) {
                            if (!myAdapter!!.isSelected(i)) {
                                myAdapter!!.toggleSelection(i)
                            }
                            i++
                        }
                        mode.title = myAdapter!!.selectedItemCount.toString()
                    }
                }
                else -> {
                }
            }
            return true
        }

        // Clearing actionMode makes later taps open the viewer again.
        override fun onDestroyActionMode(mode: ActionMode) {
            myAdapter!!.clearSelection()
            actionMode = null
            if (mActivity is MainActivity) mActivity!!.window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

    internal suspend fun saveStatuses(positions: ArrayList<Int>) {
        var message = ""
        withContext(Dispatchers.IO) {
            for (pos in positions) {
                message = try {
                    if (positions.size == 1) "Status Saved! :)" else "Statuses Saved! :)"
                } catch (e: Exception) {
                    Crashlytics.log("Exception while Saving: " + e.localizedMessage)
                    "There was a Problem in Saving the Statuses."
                }
            }
        }
        // Runs after withContext returns, so the snackbar is built back on the caller's
        // dispatcher.
        makeSnackbar(message)
        actionMode?.finish()
    }

    /**
     * deleteComplete stays false after the first failed delete, so the message tells of it. Only
     * the deleted items leave the adapter.
     */
    internal suspend fun deleteStatuses(positions: ArrayList<Int>) {
        var deleteComplete = true
        var message = ""
        // Collects only the positions whose delete succeeded.
        val deleted = ArrayList<Int>()
        withContext(Dispatchers.IO) {
            for (pos in positions) {
                try {
                    // Positions index the adapter list as it stood at selection time; items are
                    // removed only after the loop, so these indexes stay valid while it runs.
                    val cachedDocumentFile = myAdapter!!.objectArrayList[pos]
                    // check throws when delete returns false, so a refused delete takes the same
                    // catch path as an exception.
                    check(DocumentFile.fromSingleUri(mActivity!!, cachedDocumentFile.uri)!!.delete()) { "Not deleted: ${cachedDocumentFile.uri}" }
                    deleted.add(pos)
                    // For three positions where the second fails: the first sets "Statuses
                    // Deleted.", the second sets the problem message and clears the flag, and the
                    // third leaves it.
                    if (deleteComplete) message = if (positions.size == 1) "Status Deleted." else "Statuses Deleted."
                } catch (e: Exception) {
                    Crashlytics.log("Exception while Deleting: " + e.localizedMessage)
                    message = "There was a Problem in Deleting some Statuses."
                    deleteComplete = false
                }
            }
        }
        // Removal happens after the IO block, on the caller's dispatcher.
        myAdapter!!.removeItems(deleted)
        makeSnackbar(message)
        actionMode?.finish()
    }

    /**
     * A MainActivity host uses drawer_layout; any other host must be OtherStatuses, as the cast
     * requires.
     */
    internal fun makeSnackbar(message: String) {
        val mSnackBarLayout: View
        val mAdView: AdView?
        if (mActivity is MainActivity) {
            mSnackBarLayout = mActivity!!.findViewById(R.id.drawer_layout)
            mAdView = (mActivity as MainActivity).adView
        } else {
            mSnackBarLayout = mActivity!!.findViewById(R.id.coordinator)
            mAdView = (mActivity as OtherStatuses).adView
        }
        val snackbar = Snackbar.make(mSnackBarLayout, message, Snackbar.LENGTH_SHORT)
        // The cast requires the snackbar background to be a GradientDrawable; its corners are then
        // rounded to 50 pixels.
        val sb = snackbar.view.background as GradientDrawable
        sb.cornerRadius = 50f
        snackbar.view.background = sb
        // While the banner is visible, anchoring shows the snackbar above it.
        if (mAdView != null) if (mAdView.visibility == View.VISIBLE) {
            snackbar.anchorView = mAdView
        }
        snackbar.show()
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen ends any selection, which also clears the adapter's selected items.
        actionMode?.finish()
    }

    override fun onResume() {
        super.onResume()
        //Reload the statuses when opened from a notification
        if (mActivity!!.intent != null) {
            val intent = mActivity!!.intent
            if (intent.extras != null) {
                val isFromNotif = intent.extras!!.getBoolean("isFromNotif", false)
                // The extra stays on the activity intent, so every resume of a
                // notification-launched activity reloads the list, unless a load is still running.
                if (isFromNotif && !refresh!!.isRefreshing) {
                    viewLifecycleOwner.lifecycleScope.launch {
                        refreshStatuses()
                    }
                }
            }
        }
    }
}
