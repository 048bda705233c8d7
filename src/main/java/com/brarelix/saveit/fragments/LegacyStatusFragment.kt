/*
 * Shows image or video status files from one directory in a two-column grid, and lets the user
 * open, multi-select, save, share or delete them. Arguments read in onViewCreated set the
 * directory, the media type and the preference keys, and then refreshStatuses runs.
 * refreshStatuses lists the files on the IO dispatcher, swaps in a new LegacyAdapter, and compares
 * the result count with the last stored count to show a badge on MainActivity. Long clicks start
 * an ActionMode driven by MultiSelectionCallback. That callback calls back into saveStatuses,
 * deleteStatuses and makeSnackbar and clears actionMode when the mode ends, so clicks know whether
 * selection is active.
 */
package com.brarelix.saveit.fragments

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.ActionMode
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.crashlytics.android.Crashlytics
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.brarelix.saveit.R
import com.brarelix.saveit.activities.main.MainActivity
import com.brarelix.saveit.activities.main.OtherStatuses
import com.brarelix.saveit.activities.viewers.ImageViewerActivity
import com.brarelix.saveit.activities.viewers.VideoPlayerActivity
import com.brarelix.saveit.adapter.LegacyAdapter
import com.brarelix.saveit.utils.extensions.getAccentColor
import com.brarelix.saveit.utils.extensions.getPrimaryColor
import com.brarelix.saveit.utils.extensions.getTabIconColor
import com.brarelix.saveit.utils.extensions.isImage
import com.brarelix.saveit.utils.extensions.isOlderThan26Hours
import com.brarelix.saveit.utils.extensions.isRatingClickedOnSnackbar
import com.brarelix.saveit.utils.extensions.isThemeDark
import com.brarelix.saveit.utils.extensions.isVideo
import com.brarelix.saveit.utils.extensions.ratingsClickedOnSnackbar
import com.brarelix.saveit.utils.helpers.HelperMethods
import com.brarelix.saveit.utils.ui.CircularProgressBar
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.commons.io.comparator.LastModifiedFileComparator

class LegacyStatusFragment : Fragment(R.layout.fragment_status), LegacyAdapter.ClickListener {
    private var recyclerView: RecyclerView? = null
    private var refresh: SwipeRefreshLayout? = null
    private var progressbar: CircularProgressBar? = null
    private var emptyView: View? = null


    var sharedPreferenceKey: String? = null
    var directoryPath: String? = null
    /**
     * Selects which files are kept: 0 keeps image names and 1 keeps video names, as checked in
     * loadLegacyStatuses. It also picks the viewer activity, the share MIME type and the
     * preference key used for the badge count.
     */
    var statusType = 0
    /**
     * Sent to the viewers as the "type" extra, and part of the name of the countPrefs file, so
     * each constant keeps its own stored counts.
     */
    private var statusTypeConstant = "normal"
    var mActivity: FragmentActivity? = null

    private var callback: ActionMode.Callback =
        MultiSelectionCallback(this)

    /**
     * Opens a preference file named after statusTypeConstant, in which the last seen item count is
     * stored under the key statusType.toString().
     */
    val countPrefs: SharedPreferences
        get() = requireContext().getSharedPreferences("countPrefsFor$statusTypeConstant", Context.MODE_PRIVATE)

    /**
     * Keeps the first activity seen, so mActivity is only filled in once and is not replaced on
     * later calls.
     */
    private fun handleContext() {
        if (mActivity == null) mActivity = activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleContext()
    }

    /**
     * True from the start of refreshStatuses until onRefreshResult. The swipe listener and
     * onResume check it to avoid starting a second load.
     */
    var isLoading: Boolean = false
    var actionMode: ActionMode? = null

    // Adapter
    var myLegacyAdapter: LegacyAdapter? = null
    /**
     * Argument keys that are absent leave the field defaults in place, for example
     * statusTypeConstant stays "normal" and statusType stays 0.
     */
    override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
        handleContext()

        arguments?.let {
            if (it.getString("STATUS_CONSTANT") != null) {
                statusTypeConstant = it.getString("STATUS_CONSTANT")!!
            }

            if (it.getString("SHARED_PREFERENCE_KEY") != null) {
                sharedPreferenceKey = it.getString("SHARED_PREFERENCE_KEY")
            }
            if (it.getString("DIRECTORY") != null) {
                directoryPath = it.getString("DIRECTORY")
            }
            if (it.containsKey("ADAPTER_TYPE")) {
                statusType = it.getInt("ADAPTER_TYPE")
            }
        }

        // Views
        recyclerView = rootView.findViewById(R.id.recyclerView)
        refresh = rootView.findViewById(R.id.refresh)
        emptyView = rootView.findViewById(R.id.emptyView)
        progressbar = rootView.findViewById(R.id.progressBar)
        progressbar!!.setProgressBarColor(getAccentColor())

        // Colored Refresh Button
        refresh!!.setColorSchemeColors(getAccentColor(), getPrimaryColor())

        // A swipe during a running load only cancels the spinner, so two loads never overlap
        // through this path.
        refresh!!.setOnRefreshListener {
            if (!isLoading) refreshStatuses(false)
            else refresh!!.isRefreshing = false
        }

        // RecyclerView
        recyclerView!!.layoutManager = GridLayoutManager(mActivity!!, 2)

        // Loading the Statuses
        refreshStatuses(isFirstLoad = true)
    }

    /**
     * Runs in the view lifecycle scope, so it is cancelled when the view is destroyed. Only the
     * file scan runs off the main thread; the adapter and view updates run on the main thread.
     */
    private fun refreshStatuses(isFirstLoad: Boolean) = viewLifecycleOwner.lifecycleScope.launch {
        isLoading = true
        onRefreshStart(isFirstLoad)

        val legacyArrayList = withContext(Dispatchers.IO){
            loadLegacyStatuses(directoryPath!!, statusType)
        }
        onRefreshResult(legacyArrayList)

        // Example: if 3 was stored last time and 5 files are found now, MainActivity gets a badge
        // of 2 at index statusType. When the count is equal or lower, no badge is shown.
        val oldStatusCount = countPrefs.getInt(statusType.toString(), 0)
        if ((legacyArrayList.size > oldStatusCount) && (mActivity is MainActivity)) {
            (mActivity as MainActivity).showBadgeAt(statusType, (legacyArrayList.size - oldStatusCount))
        }

        // The new count is always stored, including when it went down, so later badges only count
        // growth since this load.
        countPrefs.edit().putInt(statusType.toString(), legacyArrayList.size).apply()
    }

    /**
     * Returns absolute paths in newest-first order when sorting succeeds. Any statusType other
     * than 0 or 1 gives an empty list.
     */
    private suspend fun loadLegacyStatuses(
        directoryPath: String,
        statusType: Int
    ): ArrayList<String> {
        val fileArrayList = ArrayList<String>()
        val targetDirectory: File = File(directoryPath)

        // If the directory is missing it is created, so the listing below sees an empty directory
        // rather than failing.
        if (!targetDirectory.exists()) targetDirectory.mkdirs()
        // If a plain file sits at the path, it is removed and replaced by a directory.
        if (!targetDirectory.isDirectory) { targetDirectory.delete(); targetDirectory.mkdirs() }

        val files: Array<File>? = withContext(Dispatchers.IO) { targetDirectory.listFiles() }

        if (files != null) {
            if (files.isNotEmpty()) {
                // LASTMODIFIED_REVERSE puts the newest file first. If sorting throws, the files
                // stay in the order listFiles returned.
                try { files.sortWith(LastModifiedFileComparator.LASTMODIFIED_REVERSE)
                } catch (ignored: Exception) {}

                for (file in files) {
                    // Keeps only files for which isOlderThan26Hours returns false.
                    if (!file.isOlderThan26Hours()) {
                        if (statusType == 0 && file.name.isImage()) {
                            fileArrayList.add(file.absolutePath)
                        }

                        if (statusType == 1 && file.name.isVideo()) {
                            fileArrayList.add(file.absolutePath)
                        }
                    }
                }
            }
        }

        // onRefreshStart shows the progress bar and onRefreshResult hides it, so this one-second
        // pause keeps it visible for at least that long on every load.
        delay(1000)
        return fileArrayList
    }

    /**
     * On a manual refresh the swipe spinner is turned on and then off again 75 ms later through a
     * main-looper Handler. On the first load it is not touched.
     */
    private fun onRefreshStart(isFirstLoad: Boolean) {
        if (!isFirstLoad) {
            refresh!!.isRefreshing = true

            Handler().postDelayed({
                refresh!!.isRefreshing = false
            }, 75)
        }
        emptyView!!.visibility = View.GONE

        // Any running selection mode is ended before a new adapter replaces the old one, so
        // selected positions never refer to a list that is about to change.
        if (actionMode != null) actionMode!!.finish()

        // Status List
        myLegacyAdapter = LegacyAdapter(statusType, this).also {
            it.setEmptyView(emptyView!!)
        }
        // A new, empty adapter is attached on every refresh; onRefreshResult fills it once the
        // scan returns.
        recyclerView!!.adapter = myLegacyAdapter
        progressbar!!.visibility = View.VISIBLE
    }

    /**
     * Must run after onRefreshStart has created myLegacyAdapter. It fills the adapter, lets it
     * decide whether to show the empty view, and clears isLoading.
     */
    private fun onRefreshResult(arrayList: ArrayList<String>) {
        myLegacyAdapter!!.addLegacyStatuses(arrayList)
        myLegacyAdapter!!.toogleEmptyView()

        progressbar!!.visibility = View.GONE
        isLoading = false
    }

    // Toggles the selection while in action mode, otherwise opens the viewer with the status list.
    override fun onStatusClicked(position: Int, path: String) {
        // While selecting, a click toggles that item. When the last selected item is toggled off,
        // the count reaches 0 and the mode is ended.
        if (actionMode != null) {
            myLegacyAdapter!!.toggleSelection(position)

            val count = myLegacyAdapter!!.selectedItemCount
            if (count == 0) actionMode!!.finish()
            else actionMode!!.title = getColoredTitle(count.toString())
        } else {
            // The viewer gets the full path list and the tapped position, so it can page through
            // every status.
            val fullScreenIntent = if (statusType == 0) {
                Intent(mActivity, ImageViewerActivity::class.java)
            } else {
                Intent(mActivity, VideoPlayerActivity::class.java)
            }

            fullScreenIntent.putExtra("type", statusTypeConstant)
            fullScreenIntent.putExtra("position", position)

            // If launching with the full list throws, the catch block below sends a window of
            // paths around the tap and logs a report to Crashlytics.
            try {
                fullScreenIntent.putStringArrayListExtra("statusArrayList", myLegacyAdapter!!.statusList)
                startActivity(fullScreenIntent)
                mActivity!!.overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_enter)
            } catch (exception: Exception) {
                // Example: with 100 paths and position 30, fromIndex is 10 and toIndex is 50.
                // subList(10, 51) then gives 41 paths, and the position passed on becomes 30 - 10
                // = 20.
                val subListedStatusList = ArrayList<String>()

                // Passing the Subset of ArrayList<String> around the current Position
                val fromIndex = if (position > 20) position - 20 else position
                // We need a larger subList from the Current Position.
                val toIndex =
                    if (position < myLegacyAdapter!!.statusList.size - 20) position + 20
                    else {
                        // The window end shrinks in steps of 20, 15, 10, 5 and 0 as the position
                        // nears the end. Example: with 100 paths and position 90, the first three
                        // checks fail and 90 < 95 gives toIndex 95.
                        if (position < myLegacyAdapter!!.statusList.size - 15) position + 15
                        else {
                            if (position < myLegacyAdapter!!.statusList.size - 10) position + 10
                            else {
                                if (position < myLegacyAdapter!!.statusList.size - 5) position + 5
                                else position
                            }
                        }
                    }

                // toIndex is included, so the tapped status is always in the subset.
                if (myLegacyAdapter!!.statusList.subList(fromIndex, toIndex + 1).size > 0)
                    subListedStatusList.addAll(myLegacyAdapter!!.statusList.subList(fromIndex, toIndex + 1))
                else subListedStatusList.add(myLegacyAdapter!!.statusList[position])

                val report =
                    "Transaction was too large, additional data:" + "\n" +
                            Log.getStackTraceString(exception) + "; ArrayList Count: " +
                            myLegacyAdapter!!.statusList.size + ";" + "\n" +
                            "Passing a SubListed ArrayList<String>." +
                            "SubListed ArrayList Count: " + subListedStatusList.size
                Crashlytics.logException(Exception(report))

                fullScreenIntent.putExtra("statusArrayList", subListedStatusList)
                // Rebased so that it indexes into the sublist rather than the full list.
                fullScreenIntent.putExtra("position", position - fromIndex)
                startActivity(fullScreenIntent)
                mActivity!!.overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_enter)
            }
        }
    }

    /**
     * Long click starts the selection mode on first use and keeps it going after that. If toggling
     * leaves nothing selected, the mode ends right away. Returning true consumes the event.
     */
    override fun onStatusLongClicked(position: Int): Boolean {
        myLegacyAdapter!!.toggleSelection(position)
        val count = myLegacyAdapter!!.selectedItemCount

        if (actionMode == null) actionMode = mActivity!!.startActionMode(callback)
        actionMode!!.title = getColoredTitle(count.toString())

        if (count == 0) actionMode!!.finish()
        return true
    }

    /**
     * Uses the fragment's lifecycleScope, not the view's. The transfer runs on the IO dispatcher,
     * and the message is chosen from the number of positions passed in.
     */
    fun saveStatuses(positions: ArrayList<Int>) = lifecycleScope.launch{
        val methods = HelperMethods(mActivity!!)
        var isSaved = false
        val messageStatus = withContext(Dispatchers.IO){
            try {
                methods.transfer(myLegacyAdapter!!)
                isSaved = true
                if (positions.size == 1) "Status Saved! :)"
                else "Statuses Saved! :)"
            }catch (e: Exception){
                e.printStackTrace()
                isSaved = false
                Crashlytics.logException(Exception("Exception while Batch Saving: " + e.localizedMessage))
                "There was a Problem in Saving some Statuses."
            }
        }


        // A successful save gets the snackbar with the rating offer, and a failure gets the plain
        // short snackbar. In both cases selection mode ends afterwards.
        if(isSaved) showSavedSnackbar(messageStatus)
        else makeSnackbar(messageStatus)

        actionMode?.finish()
    }

    /**
     * Runs on the calling thread. Items are removed from the adapter only when the delete call did
     * not throw, and the positions list only picks the singular or plural message.
     */
    fun deleteStatuses(positions: ArrayList<Int>) {
        var messageStatus = ""
        var isDeleted = true
        val helperMethods = HelperMethods(mActivity!!)
        try {
            helperMethods.delete(myLegacyAdapter!!)
            messageStatus = if (positions.size == 1) "Status Deleted."
            else "Statuses Deleted."
        } catch (e: Exception) {
            e.printStackTrace()
            Crashlytics.logException(Exception("Exception while Batch Deleting: " + e.localizedMessage))
            isDeleted = false
            messageStatus = "There was a Problem in Deleting some Statuses."
        }

        if (isDeleted){
            showSavedSnackbar(messageStatus)
            myLegacyAdapter!!.removeItems(positions)
        } else makeSnackbar(messageStatus)

        actionMode?.finish()
    }

    private fun logRateFirebaseEvent() {
        val bundle = Bundle()
        bundle.putString("event_type", "rate_app")
        bundle.putString("from_where", "LegacyStatusFragment")
        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
        mFirebaseAnalytics.logEvent("ratings", bundle)
    }

    /**
     * Colors the whole text, from index 0 to its length, with the tab icon color. It is used for
     * the selection count shown as the action mode title.
     */
    fun getColoredTitle(title: String): Spannable {
        val spannable: Spannable = SpannableStringBuilder(title)
        spannable.setSpan(
            ForegroundColorSpan(requireContext().getTabIconColor()),
            0, title.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return spannable
    }

    /**
     * Attaches to drawer_layout inside MainActivity and to coordinator otherwise, and reads adView
     * from whichever of the two activity types hosts the fragment.
     */
    fun showSavedSnackbar(message: String) {
        val parentView = if (mActivity is MainActivity) {
            mActivity!!.findViewById<View>(R.id.drawer_layout)
        } else mActivity!!.findViewById<View>(R.id.coordinator)


        val adView = if (mActivity is MainActivity) {
            (mActivity as MainActivity).adView
        } else
            (mActivity as OtherStatuses).adView


        val snackbar = Snackbar.make(parentView, message, Snackbar.LENGTH_LONG)
        // Anchoring to a visible ad places the snackbar above it rather than over it.
        if (adView != null && adView.visibility == View.VISIBLE)
            snackbar.anchorView = adView

        // In a dark theme the text and background colors are replaced; in a light theme the
        // default styling is kept.
        if (requireContext().isThemeDark()) {
            snackbar.setTextColor(requireContext().getTabIconColor())
            snackbar.setBackgroundTint(requireActivity().getAccentColor())
        }

        // The "Rate App" action is offered until it has been tapped once, because
        // ratingsClickedOnSnackbar records the tap.
        val isRatingsClicked = requireContext().isRatingClickedOnSnackbar()
        if (!isRatingsClicked) {
            snackbar.setActionTextColor(if (requireContext().isThemeDark()) Color.WHITE else getAccentColor())
            snackbar.setAction("Rate App") { _: View? ->
                requireContext().ratingsClickedOnSnackbar()
                val appPackageName: String = requireContext().packageName
                snackbar.dismiss()

                // Opens the store page for this package through a market URI. If no activity can
                // handle it, a toast is shown instead.
                val runnablePlaystore = Runnable {
                    try {
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=$appPackageName")
                            )
                        )
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(
                            requireContext(),
                            "PlayStore not Installed or is Disabled!",
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    }
                }
                // The store opens 500 ms after the snackbar is dismissed, and the analytics event
                // is logged right away.
                Handler().postDelayed(runnablePlaystore, 500)
                logRateFirebaseEvent()
            }
        }
        snackbar.show()
    }

    /**
     * Uses the same parent and ad anchoring as showSavedSnackbar, but with a short duration and no
     * action.
     */
    fun makeSnackbar(message: String) {
        val parentView = if (mActivity is MainActivity) {
            mActivity!!.findViewById<View>(R.id.drawer_layout)
        } else mActivity!!.findViewById<View>(R.id.coordinator)

        val adView = if (mActivity is MainActivity) {
            (mActivity as MainActivity).adView
        } else
            (mActivity as OtherStatuses).adView

        val snackbar = Snackbar.make(parentView, message, Snackbar.LENGTH_SHORT)
        if (adView != null && adView.visibility == View.VISIBLE)
            snackbar.anchorView = adView
        snackbar.show()
    }

    /**
     * Ending the mode here clears the selection through onDestroyActionMode, so a selection does
     * not survive leaving the screen.
     */
    override fun onPause() {
        super.onPause()
        actionMode?.finish()
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume while the host's intent still carries isFromNotif set to true,
        // unless a load is still running.
        if (mActivity!!.intent != null && mActivity!!.intent.extras != null) {
            if (mActivity!!.intent.extras!!
                    .getBoolean("isFromNotif", false) && !isLoading
            ) {
                viewLifecycleOwner.lifecycleScope.launch{
                    refreshStatuses(true)
                }
            }
        }
    }
}
