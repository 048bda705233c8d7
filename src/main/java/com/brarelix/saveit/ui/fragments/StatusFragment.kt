/*
 * Shows one kind of status file in a grid, images when statusType is 0 and videos otherwise, and
 * lets the user open, select, delete, save and share them. onCreate reads the arguments and
 * registers for the local "NewStatusEvent" broadcast. onViewCreated then builds the view model
 * from those arguments, binds the views and starts the first load. Each list the view model
 * publishes replaces the adapter contents. Each new path it reports is rebroadcast, filtered by
 * type into newStatusPath and shown as a tab badge until moveUp adds it to the grid. Long clicks
 * start an ActionMode whose menu drives the adapter's selection, delete, save and share calls.
 */
package com.brarelix.saveit.ui.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.Keep
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.snackbar.SnackbarContentLayout
import com.google.android.material.tabs.TabLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.brarelix.acv.AdContainerView
import com.brarelix.saveit.R
import com.brarelix.saveit.ui.activities.main.MainActivity
import com.brarelix.saveit.ui.activities.main.OtherStatusesActivity
import com.brarelix.saveit.ui.activities.viewers.ImageViewerActivity
import com.brarelix.saveit.ui.activities.viewers.VideoPlayerActivity
import com.brarelix.saveit.utils.extensions.getAccentColor
import com.brarelix.saveit.utils.extensions.inflateLayout
import com.brarelix.saveit.utils.extensions.isImage
import com.brarelix.saveit.utils.extensions.isVideo
import com.brarelix.saveit.utils.extensions.showDialog
import com.brarelix.saveit.utils.ui.CircularProgressBar
import com.brarelix.saveit.utils.ui.HackyGridLayoutManager
import com.brarelix.saveit.ui.adapters.StatusAdapter
import com.brarelix.saveit.ui.adapters.listeners.StatusClickListener
import com.brarelix.saveit.ui.viewmodels.StatusObserverModel
import com.brarelix.saveit.ui.viewmodels.factory.StatusViewModelFactory
import com.brarelix.saveit.utils.documents.toUriHolders
import unnamed.ReviewHandler as PlayReviewHandler
import analytics.EventLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.File

@Suppress("unused")
@Keep
class StatusFragment : Fragment(R.layout.fragment_status), StatusClickListener {
  /**
   * Sent to the viewers as the "type" extra; it stays "normal" unless the STATUS_CONSTANT argument
   * is given.
   */
  private var statusTypeConstant = "normal"
  /**
   * Names both the SharedPreferences file and the boolean key inside it that decides whether the
   * delete notice is shown.
   */
  lateinit var sharedPreferenceKey: String
  lateinit var loading: CircularProgressBar
  lateinit var emptyView: LinearLayout
  /**
   * True from the end of onViewCreated until the next onPause.
   */
  var isOnCreateViewCalled = false
  lateinit var statusObserverModel: StatusObserverModel
  private lateinit var localBroadcastManager: LocalBroadcastManager
  private lateinit var directoryPath: String
  private lateinit var refresh: SwipeRefreshLayout
  private lateinit var recyclerView: RecyclerView
  /**
   * Non-null only while multi-selection is active, and onDestroyActionMode sets it back to null,
   * so the click handlers check it to tell an open from a selection toggle.
   */
  var actionMode: ActionMode? = null
  /**
   * A value of 0 means images. In click handling any other value means videos, while the empty
   * view and the new-status filter handle only 0 and 1. It is also the tab index used for badges
   * and updateStatusTab.
   */
  var statusType = 0
  private val crashlytics by lazy { FirebaseCrashlytics.getInstance() }
  val playReviewHandler: PlayReviewHandler by lazy { PlayReviewHandler(requireActivity()) }
  /**
   * Lazy so that it is built after onCreate has read ADAPTER_TYPE into statusType; building it
   * earlier would fix the adapter to type 0.
   */
  val statusAdapter: StatusAdapter by lazy {
    StatusAdapter(
            this,
            statusType,
            this
    )
  }

  /**
   * Lazy for the same reason. It also reads directoryPath, so the DIRECTORY argument must be
   * present or the first access throws UninitializedPropertyAccessException.
   */
  private val factory by lazy {
    StatusViewModelFactory(
            requireActivity().application,
            statusType,
            directoryPath
    )
  }

  // Saves paths of new statuses using a LinkedHashSet
  private var newStatusPath = LinkedHashSet<String>()

  companion object {
    // The bundle is attached as is. onCreate reads STATUS_CONSTANT, SHARED_PREFERENCE_KEY,
    // DIRECTORY and ADAPTER_TYPE from it, and a missing key leaves that field at its default or
    // uninitialized.
    fun newInstance(bundle: Bundle): StatusFragment {
      val statusFragment = StatusFragment()
      statusFragment.arguments = bundle
      return statusFragment
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Registers Broadcast Listener
    localBroadcastManager = LocalBroadcastManager.getInstance(requireContext()).also {
      // The receiver lives from onCreate to onDestroy, so it keeps collecting paths while the
      // fragment is paused or its view is destroyed.
      val intentFilter = IntentFilter("NewStatusEvent")
      it.registerReceiver(newStatusReceiver, intentFilter)
    }

    arguments?.let { bundle ->
      bundle.getString("STATUS_CONSTANT")?.let { statusTypeConstant = it }
      bundle.getString("SHARED_PREFERENCE_KEY")?.let { sharedPreferenceKey = it }
      bundle.getString("DIRECTORY")?.let { directoryPath = it }
      // Read before statusAdapter and factory are first used, since both capture statusType when
      // they are built.
      if (bundle.containsKey("ADAPTER_TYPE")) statusType = bundle.getInt("ADAPTER_TYPE")
    }
  }

  override fun onDestroy() {
    // Pairs with the registration in onCreate.
    localBroadcastManager.unregisterReceiver(newStatusReceiver)
    super.onDestroy()
  }

  override fun onPause() {
    super.onPause()
    // Finishing the mode runs onDestroyActionMode, which clears the selection, so a paused screen
    // keeps no selection.
    actionMode?.finish()
    isOnCreateViewCalled = false
  }

  override fun onResume() {
    super.onResume()
    // A launch from a notification reloads without the fromDelete flag. The extra is not cleared
    // here, so every resume reloads while it stays on the activity intent.
    if (requireActivity().intent?.extras?.getBoolean("isFromNotif", false) == true) {
      refreshStatuses(false)
    }

    // getViewLifecycleOwner throws when the fragment has no view, and the catch then falls back to
    // the fragment's own lifecycleScope. The share, delete, save and refresh-result paths use the
    // same pattern.
    try {
      viewLifecycleOwner.lifecycleScope.launch {
        statusAdapter.notifyDataSetChanged()
      }
    } catch (e: Exception) {
      lifecycleScope.launch {
        statusAdapter.notifyDataSetChanged()
      }
    }
  }

  // Click Events for the Status Click Listener.
  override fun onStatusClicked(position: Int) {
    //When Multi Selection Happens
    if (actionMode != null) {
      // During selection a tap toggles the item. Dropping to zero selected ends the mode;
      // otherwise the title shows the count.
      statusAdapter.selectionToggler(position)
      val count = statusAdapter.getSelectedStatusCount()
      if (count == 0) {
        actionMode!!.finish()
      } else {
        actionMode!!.title = count.toString()
      }
    } else {
      // When not in MultiSelection Mode
      val intent =
              when (statusType) {
                // statusType 0 opens the image viewer, and any other value opens the video player.
                0 -> {
                  // Start the Image Viewer Activity in case of Images
                  Intent(requireActivity(), ImageViewerActivity::class.java)
                }
                else -> {
                  // Start the VideoPlayer Activity in case of Videos
                  Intent(requireActivity(), VideoPlayerActivity::class.java)
                }
              }
      intent.putExtra("type", statusTypeConstant)
      intent.putExtra("position", position)

      try {
        // The whole list is copied and converted with toUriHolders into an extra. Any exception
        // while building or starting the intent sends control to the catch, which retries with a
        // smaller window of paths.
        val statusPaths: ArrayList<String> = ArrayList(statusAdapter.statuses)
        intent.putExtra("statusItems", statusPaths.toUriHolders())
        startActivity(intent)
        requireActivity()
                .overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_enter)
      } catch (exception: Exception) {
        // The full list was too large to pass, so only pass the statuses around the position
        val subListedArray: ArrayList<String> = ArrayList()
        // Keeps up to 20 items on each side of the tapped one. With position 30 and 100 items,
        // left is 10 and right is 50, so 40 paths are passed. With position 10, left is 0.
        val left = when {
          position > 20 -> position - 20
          else -> 0
        }
        // With position 90 and 100 items, neither earlier branch matches, so right is the item
        // count and the window is subList(70, 100).
        val right = when {
          position < statusAdapter.itemCount - 20 -> position + 20
          position < statusAdapter.itemCount - position -> {
            val end = statusAdapter.itemCount - position
            position + end
          }
          else -> statusAdapter.itemCount
        }

        // If the computed range is empty, only the tapped path is sent.
        if (statusAdapter.statuses.subList(left, right).isNotEmpty()) {
          subListedArray.addAll(statusAdapter.statuses.subList(left, right))
        } else {
          subListedArray.add(statusAdapter.statuses[position])
        }

        // Reports the original exception and both list sizes as a non-fatal error before the
        // retry.
        crashlytics.recordException(
                Exception(
                        "Transaction was too large, additional data:" +
                                "\n${Log.getStackTraceString(exception)}; " +
                                "ArrayList Count: ${statusAdapter.statuses.size};" +
                                "\nPassing a SubListed ArrayList<String>." +
                                "SubListed ArrayList Count: ${subListedArray.size}"
                )
        )
        // The viewer indexes the window, which starts at left.
        intent.putExtra("position", position - left)
        intent.putExtra("statusItems", subListedArray.toUriHolders())
        startActivity(intent)
        requireActivity()
                .overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_enter)
      }
    }
  }

  override fun onStatusLongClicked(position: Int): Boolean {
    // A long click toggles the item and enters selection mode if it is not active yet.
    statusAdapter.selectionToggler(position)
    val count = statusAdapter.getSelectedStatusCount()

    if (actionMode == null) {
      // Start ActionMode.
      actionMode = requireActivity().startActionMode(callback)
      actionMode!!.title = count.toString()
    } else {
      actionMode!!.title = count.toString()
    }
    // A long click that unselects the last item ends the mode at once. Finishing triggers
    // onDestroyActionMode, which nulls actionMode.
    if (count == 0) actionMode!!.finish()
    return true
  }

  private val callback =
          object : ActionMode.Callback {
            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
              // While the mode is shown on MainActivity the translucent status bar flag is
              // cleared; onDestroyActionMode adds it back.
              if (requireActivity() is MainActivity) {
                requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
              }
              return true
            }

            override fun onActionItemClicked(mode: ActionMode, menuItem: MenuItem): Boolean {
              when (menuItem.itemId) {
                // Select All or UnSelectAll
                R.id.chk_unchk -> {
                  // Acts as a toggle: when every item is already selected, it clears them all and
                  // ends the mode.
                  if (statusAdapter.itemCount == statusAdapter.getSelectedStatusCount()) {
                    // When all are selected, Simple Clear All Selections
                    statusAdapter.clearSelections()
                    mode.finish()
                    return true
                  }

                  // When statuses are not in Max Selection State, Select All of them
                  var i = 0
                  val count = statusAdapter.itemCount
                  // A do-while body runs before its check, so an empty list must be skipped here
                  // or index 0 would be toggled.
                  if (count > 0) {
                    val listSize = count - 1
                    // Runs for i from 0 to count - 1. With 3 items listSize is 2, and the check
                    // i++ < 2 passes after 0 and 1, so indexes 0, 1 and 2 are visited. Only
                    // unselected items are toggled, because selectionToggler flips the state.
                    do {
                      if (!statusAdapter.isStatusSelected(i)) statusAdapter.selectionToggler(i)
                    } while (i++ < listSize)
                  }
                  mode.title = statusAdapter.getSelectedStatusCount().toString()
                }

                // Delete Selected Statuses
                R.id.delete -> {
                  val layout = inflateLayout(requireActivity(), R.layout.dialog_multi_delete_notice)
                  val textView: TextView = layout.findViewById(R.id.notice_text)
                  val checkBox: AppCompatCheckBox = layout.findViewById(R.id.notice_checkbox)
                  checkBox.isChecked = false
                  checkBox.setTextColor(textView.currentTextColor)

                  val sharedPreferences: SharedPreferences =
                          requireActivity().getSharedPreferences(sharedPreferenceKey, Context.MODE_PRIVATE)
                  // Defaults to true, so the notice is shown until the user ticks the checkbox and
                  // confirms once.
                  val showNotice = sharedPreferences.getBoolean(sharedPreferenceKey, true)

                  if (showNotice) {
                    val builder =
                            MaterialAlertDialogBuilder(requireActivity())
                                    .setView(layout)
                                    .setCancelable(false)
                                    .setPositiveButton("Yes") { _, _ ->
                                      if (checkBox.isChecked) {
                                        // Stored only when confirming with the box ticked;
                                        // pressing Nope with it ticked saves nothing.
                                        sharedPreferences.edit { putBoolean(sharedPreferenceKey, false) }
                                      }

                                      deleteStatuses()
                                    }
                                    .setNegativeButton("Nope") { _, _ -> mode.finish() }
                    // Cancel is disabled, so the dialog closes only through Yes, which deletes, or
                    // Nope, which ends the mode.
                    showDialog(builder)
                  } else deleteStatuses()
                }

                // Save/Download Statuses
                R.id.save -> {
                  saveStatuses()
                }

                // Share Statuses
                R.id.share -> {
                  try {
                    viewLifecycleOwner.lifecycleScope.launch {
                      statusAdapter.shareSelectedStatuses()
                    }
                  } catch (e: Exception) {
                    lifecycleScope.launch {
                      statusAdapter.shareSelectedStatuses()
                    }
                  }
                }
              }
              return true
            }

            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
              mode.menuInflater.inflate(R.menu.multi_selection_menu, menu)
              return true
            }

            // on Destroy Cleanup / ClearSelection
            override fun onDestroyActionMode(mode: ActionMode) {
              // Nulled first so that onStatusClicked treats the next tap as an open rather than a
              // toggle.
              actionMode = null
              if (requireActivity() is MainActivity) {
                requireActivity()
                        .window
                        .addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
              }
              statusAdapter.clearSelections()
            }
          }

  // Delete Statuses
  fun deleteStatuses(): Job {
    return try {
      // The inner launch is joined, so the returned job completes only after
      // deleteSelectedStatuses has returned. The fallback calls it directly in the fragment scope.
      viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
        launch { statusAdapter.deleteSelectedStatuses() }.join()
      }
    } catch (e: Exception) {
      lifecycleScope.launch(Dispatchers.Main) {
        statusAdapter.deleteSelectedStatuses()
      }
    }
  }

  // Save or download Statuses here ^_^
  private fun saveStatuses(): Job {
    return try {
      // Same shape as deleteStatuses: the outer job waits on saveStatusesHere.
      viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
        launch { statusAdapter.saveStatusesHere() }.join()
      }
    } catch (e: Exception) {
      lifecycleScope.launch(Dispatchers.Main) {
        statusAdapter.saveStatusesHere()
      }
    }
  }

  // Refresh statuses
  private fun refreshStatuses(fromDelete: Boolean = true) {
    // The empty view stays hidden and the spinner shows until onRefreshResult decides again from
    // the new list.
    emptyView.visibility = View.GONE
    onRefreshStart()
    // Loading runs in the view model's scope, so it is not tied to the current view. The result
    // arrives through statusList and then onRefreshResult.
    statusObserverModel.viewModelScope.launch { statusObserverModel.loadStatuses(fromDelete) }
    // Any host other than MainActivity is cast to OtherStatusesActivity, so the fragment must live
    // in one of these two.
    if (requireActivity() is MainActivity) {
      (requireActivity() as MainActivity).updateStatusTab(statusType)
    } else {
      (requireActivity() as OtherStatusesActivity).updateStatusTab(statusType)
    }
  }

  // Get Theme Color
  private val accent: Int
    get() = requireContext().getAccentColor()

  // Move / Scroll to top with this
  fun moveUp() {
    // Acts only when live paths are pending. The LinkedHashSet keeps them in arrival order and
    // drops repeats of the same path.
    if (newStatusPath.count() > 0) {
      statusAdapter.addItems(ArrayList(newStatusPath))

      recyclerView.scrollToPosition(0)
      // Cleared after adding, so the next broadcast starts a fresh count for the badge.
      newStatusPath.clear()
      EventLogger.logEvent("live_status", "activity", "Refreshed")

      if (requireActivity() is MainActivity) {
        (requireActivity() as MainActivity).updateStatusTab(statusType)
      } else {
        (requireActivity() as OtherStatusesActivity).updateStatusTab(statusType)
      }
    }
  }

  // Creates a new Snackbar
  private fun makeSnackbar(
          title: String,
          andMoveUp: Boolean = false
  ) {
    // Hosts other than MainActivity are cast the same way as in refreshStatuses.
    val isAdVisible: Boolean = when (requireActivity()) {
      is MainActivity -> {
        (requireActivity() as MainActivity).isAdVisible()
      }

      else -> {
        (requireActivity() as OtherStatusesActivity)
                .findViewById<AdContainerView>(R.id.adContainerView)
                .isVisible()
      }
    }

    val rootView = when {
      requireActivity() is MainActivity -> {
        requireActivity().findViewById<View>(R.id.drawer_layout)
      }

      else -> {
        requireActivity().findViewById<View>(R.id.coordinator)
      }
    }

    val snackbar = Snackbar.make(rootView, title, Snackbar.LENGTH_LONG)
    snackbar.view.backgroundTintList = ColorStateList.valueOf(requireContext().getAccentColor())

    // With andMoveUp, the action button runs moveUp, which adds the pending paths to the grid.
    if (andMoveUp) {
      snackbar.setAction("Refresh") { moveUp() }

      val snackbarLayout = snackbar.view as Snackbar.SnackbarLayout
      val contentLayout = snackbarLayout.getChildAt(0) as SnackbarContentLayout
      contentLayout.actionView.setTextColor(Color.WHITE)
    }

    ((snackbar.view as Snackbar.SnackbarLayout).getChildAt(0) as SnackbarContentLayout)
            .messageView
            .setTextColor(Color.WHITE)

    // Anchoring to the visible ad container keeps the snackbar above it.
    if (isAdVisible) {
      snackbar.anchorView = requireActivity().findViewById(R.id.adContainerView)
    }
    snackbar.show()
  }

  // Handle the Refresh Result
  private fun onRefreshResult(list: ArrayList<String>): Job {
    return try {
      viewLifecycleOwner.lifecycleScope.launch {
        loading.visibility = View.GONE
        // Each list is the whole folder, and a view made again is first handed the last one, so
        // the list replaces what is shown.
        statusAdapter.clearObservables()
        statusAdapter.addItems(list)
        emptyView.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
      }
    } catch (e: Exception) {
      lifecycleScope.launch {
        loading.visibility = View.GONE
        statusAdapter.clearObservables()
        statusAdapter.addItems(list)
        emptyView.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
      }
    }
  }

  // Prepare everything before refreshing
  private fun onRefreshStart() {
    // Pending live paths are dropped because the coming list replaces the adapter contents.
    statusAdapter.clearObservables()
    newStatusPath.clear()
    // The swipe indicator stops here, since the loading view takes over until onRefreshResult
    // hides it.
    refresh.isRefreshing = false
    actionMode?.finish()
    loading.visibility = View.VISIBLE
  }

  private val newStatusReceiver: BroadcastReceiver =
          object : BroadcastReceiver() {
            override fun onReceive(context: Context, data: Intent?) {
              // A missing intent or path becomes an empty string and is ignored.
              val filePath: String = data?.getStringExtra("path").orEmpty()
              if (filePath.isNotEmpty()) {
                val file = File(filePath)

                // Reads as (type 0 and image) or (type 1 and video), since && binds tighter than
                // ||.
                if ((statusType == 0 && file.isImage()) ||
                        (statusType == 1) && file.isVideo()
                ) {
                  // Kept aside rather than added to the adapter; moveUp adds the paths later.
                  newStatusPath.add(filePath)
                  EventLogger.logEvent("live_status", "activity", "New Status")

                  val mainActivity = requireActivity() as? MainActivity
                  if (mainActivity != null) {
                    val statusCount = newStatusPath.count()
                    val tabLayout = mainActivity.findViewById<TabLayout>(R.id.tabLayout)
                    // On MainActivity the count is written only when the badge number is not -1,
                    // yet the badge is made visible either way.
                    tabLayout.getTabAt(statusType)?.orCreateBadge?.let { badge ->
                      if (badge.number != -1) badge.number = statusCount
                      badge.isVisible = true
                    }
                  }

                  val otherStatusActivity = requireActivity() as? OtherStatusesActivity
                  if (otherStatusActivity != null) {
                    val statusCount = newStatusPath.count()
                    val tabLayout = otherStatusActivity.findViewById<TabLayout>(R.id.tabLayout)
                    // On OtherStatusesActivity the count is always written.
                    tabLayout.getTabAt(statusType)?.orCreateBadge?.apply {
                      number = statusCount
                      isVisible = true
                    }
                  }
                }
              }
            }
          }

  override fun onViewCreated(rootView: View, bundle: Bundle?) {
    // The view model is kept in the fragment's own viewModelStore, so it survives view recreation.
    // The factory passes it statusType and directoryPath.
    statusObserverModel = ViewModelProvider(viewModelStore, factory)[StatusObserverModel::class.java]
    statusObserverModel.newStatus.observe(viewLifecycleOwner) { status ->
      localBroadcastManager.sendBroadcast(Intent("NewStatusEvent").apply {
        putExtra("path", status)
      })
    }
    statusObserverModel.statusList.observe(viewLifecycleOwner) { list -> onRefreshResult(list) }

    recyclerView = rootView.findViewById(R.id.recyclerView)
    loading = rootView.findViewById(R.id.loading)
    refresh = rootView.findViewById(R.id.refresh)

    emptyView = rootView.findViewById(R.id.emptyView)
    val emptyViewText: TextView = rootView.findViewById(R.id.emptyViewText)
    val emptyViewImage: ImageView = rootView.findViewById(R.id.emptyViewImage)

    // Only 0 and 1 get an icon and text; other values keep the layout's defaults.
    when (statusType) {
      0 -> {
        emptyViewImage.setImageResource(R.drawable.image_tab_icon)
        emptyViewText.text = getString(R.string.no_image_status)
      }
      1 -> {
        emptyViewImage.setImageResource(R.drawable.video_tab_icon)
        emptyViewText.text = getString(R.string.no_video_status)
      }
    }

    refresh.setProgressBackgroundColorSchemeResource(R.color.colorPrimaryDarkTheme)
    refresh.setColorSchemeColors(accent)

    refresh.setOnRefreshListener { refreshStatuses() }

    recyclerView.layoutManager = HackyGridLayoutManager(this@StatusFragment.requireActivity())
    recyclerView.adapter = statusAdapter

    // The first load also runs onRefreshStart, so the spinner shows until a list reaches
    // onRefreshResult.
    refreshStatuses()
    isOnCreateViewCalled = true
  }
}
