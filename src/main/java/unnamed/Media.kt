/*
 * Lists the saved statuses from the messaging app's status folder and shows them on the home
 * screen's Images and Videos tabs. StoragePaths picks the folder or granted tree URI by API level,
 * and MainViewModel lists it on the IO dispatcher into one LiveData. Each MediaFragment shares
 * that ViewModel through its activity, filters the list to its own kind and shows it in a grid. A
 * tap passes the whole filtered list to the viewer. A long press starts an action mode over a set
 * of positions, which save, delete and share turn into URIs; bulk work goes to WorkManager workers
 * through a file in the cache. Every list replacement ends the action mode first, so selected
 * positions always index the current list.
 */
package unnamed

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.brarelix.saveit.R
import com.brarelix.saveit.ui.activities.viewers.StatusViewerActivity
import com.brarelix.saveit.utils.extensions.PrimitiveKt
import com.brarelix.saveit.utils.extensions.inflateLayout
import com.brarelix.saveit.work_manager.workers.status.DeleteStatusesWorker
import com.brarelix.saveit.work_manager.workers.status.SaveStatusesWorker
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import java.io.File

/** One status file: a plain file below Android 11, a document of the granted tree from then on. */
class StatusFile(val name: String, val uri: Uri, val lastModified: Long) {
    /**
     * Classification goes by file name only, through PrimitiveKt; a file that is none of image,
     * video or audio shows on neither tab.
     */
    val isImage get() = PrimitiveKt.isImageFileName(name)

    /** The Videos tab holds videos and voice/audio statuses. */
    val isVideo get() = PrimitiveKt.isVideoFileName(name) || PrimitiveKt.isAudioFileName(name)
}

/** Where WhatsApp keeps the statuses it has shown. */
object StoragePaths {
    /**
     * Returns the path for the regular app; the business variant below follows the same rules with
     * its own folders.
     */
    fun resolveStatusesPath(app: Context) = resolve(app, "WhatsApp/Media/.Statuses", "Android/media/com.whatsapp/WhatsApp/Media/.Statuses")

    fun resolveBusinessStatusesPath(app: Context) =
        resolve(app, "WhatsApp Business/Media/.Statuses", "Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses")

    /** The granted tree URI from Android 11 on; before it the first of the two folders that exists. */
    private fun resolve(app: Context, legacy: String, scoped: String): String {
        // From API 30 on, both variants return the same stored tree URI, or an empty string when
        // none has been stored.
        if (isAtleast(30)) return preferences(app, "persistedTreeUri").getString("uri", "").orEmpty()
        val root = Environment.getExternalStorageDirectory()
        // Below API 30 the legacy folder wins if it is a directory; otherwise the scoped path is
        // returned whether or not it exists.
        return File(root, legacy).takeIf { it.isDirectory }?.path ?: File(root, scoped).path
    }
}

/** Loads the statuses of the home screen's Images and Videos tabs once and shares them. */
class MainViewModel(val app: Application) : AndroidViewModel(app) {
    /**
     * Must be set before loadStatuses. A value starting with content: is read as a document tree
     * URI, and anything else as a file path.
     */
    var statusesPath = ""
    val isBusiness = false
    val statuses = MutableLiveData<List<StatusFile>>()

    /**
     * The LiveData is null until the first post, so an empty list still counts as loaded.
     */
    fun hasLoaded() = statuses.value != null

    fun loadStatuses() {
        // Both branches skip folders and any name starting with a dot. A missing tree or folder
        // gives an empty list rather than an error.
        val files = if (statusesPath.startsWith("content:"))
            DocumentFile.fromTreeUri(app, Uri.parse(statusesPath))?.listFiles().orEmpty()
                .filter { it.isFile && it.name?.startsWith(".") == false }
                .map { StatusFile(it.name!!, it.uri, it.lastModified()) }
        else File(statusesPath).listFiles().orEmpty()
            .filter { it.isFile && !it.name.startsWith(".") }
            .map { StatusFile(it.name, Uri.fromFile(it), it.lastModified()) }
        // Uses postValue because this runs on the IO dispatcher. The list comes out newest first:
        // modified times 300, 100, 200 become 300, 200, 100.
        statuses.postValue(files.sortedByDescending { it.lastModified })
    }
}

/**
 * The Images or the Videos tab: a grid of the statuses of that kind, newest first. Pull to
 * refresh reloads them; a tap opens the viewer; a long press starts the multi-selection.
 */
class MediaFragment : Fragment(R.layout.fragment_media) {
    /**
     * Scoped to the activity, so both tabs share one MainViewModel and a single load fills both.
     */
    private val viewModel: MainViewModel by activityViewModels()
    /**
     * Read from the arguments on every access; requireArguments throws if the fragment was made
     * without them, and newMediaFragment always sets them.
     */
    private val isVideo get() = requireArguments().getBoolean("isVideo")
    private var items = emptyList<StatusFile>()
    /**
     * Holds positions into items, not files. The set is kept sorted so that saves, deletes and
     * shares take the items in grid order.
     */
    private val selected = sortedSetOf<Int>()
    private var actionMode: ActionMode? = null
    private val adapter = GridAdapter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val grid = view.findViewById<RecyclerView>(R.id.recyclerView)
        val refresh = view.findViewById<SwipeRefreshLayout>(R.id.refresh)
        val emptyView = view.findViewById<View>(R.id.emptyView)
        // Only the empty view's image and text depend on which tab this is.
        view.findViewById<ImageView>(R.id.emptyViewImage).setImageResource(if (isVideo) R.drawable.video_tab_icon else R.drawable.image_tab_icon)
        view.findViewById<TextView>(R.id.emptyViewText).setText(if (isVideo) R.string.no_video_status else R.string.no_image_status)
        grid.layoutManager = GridLayoutManager(requireContext(), 3)
        grid.adapter = adapter
        refresh.setOnRefreshListener { reload() }
        viewModel.statuses.observe(viewLifecycleOwner) { all ->
            refresh.isRefreshing = false
            // Ending the action mode clears the selection before items change, so no old position
            // points into the new list.
            actionMode?.finish()
            // Each tab keeps only its own kind from the shared list, in the same newest-first
            // order.
            items = all.filter { if (isVideo) it.isVideo else it.isImage }
            emptyView.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
            adapter.notifyDataSetChanged()
        }
    }

    override fun onPause() {
        super.onPause()
        actionMode?.finish()
    }

    /**
     * The result arrives through the statuses observer, which also stops the refresh spinner.
     */
    private fun reload() = launchOn(viewModel, Dispatchers.IO) { viewModel.loadStatuses() }

    /**
     * The viewer gets this tab's whole list and the tapped position, which indexes that list.
     */
    private fun openViewer(position: Int) {
        val appType = if (viewModel.isBusiness) "business" else "normal"
        startActivity(
            Intent(requireContext(), StatusViewerActivity::class.java)
                .putExtra("intentHolder", IntentHolder(isVideo, false, position, appType))
                .putExtra("statusItems", ArrayList(items.map { StatusItem(it.name, it.uri.toString()) }))
        )
    }

    private fun toggle(position: Int) {
        // remove returns false when the position wasn't selected, so one call flips the position
        // either way.
        if (!selected.remove(position)) selected.add(position)
        adapter.notifyItemChanged(position)
        // Removing the last selected item ends the action mode; otherwise the title shows the
        // count, e.g. "3".
        if (selected.isEmpty()) actionMode?.finish() else actionMode?.title = selected.size.toString()
    }

    /** Runs a bulk save or delete of the selection as a worker; a delete reloads the tab when done. */
    private fun runWorker(worker: Class<out ListenableWorker>, reloadWhenDone: Boolean) {
        // Work input holds at most 10240 bytes: the selection goes in a file, the input holds its path.
        val uris = File.createTempFile("statuses", null, requireContext().cacheDir)
        // Writes one URI per line, in ascending position order.
        uris.writeText(selected.joinToString("\n") { items[it].uri.toString() })
        val request = OneTimeWorkRequest.Builder(worker).setInputData(workDataOf("statuses" to uris.path)).build()
        val workManager = WorkManager.getInstance(requireContext())
        workManager.enqueue(request)
        // The observer is tied to the view, so if the view is gone before the work finishes no
        // reload happens. Any finished state (succeeded, failed or cancelled) triggers the reload.
        if (reloadWhenDone) workManager.getWorkInfoByIdLiveData(request.id).observe(viewLifecycleOwner) {
            if (it?.state?.isFinished == true) reload()
        }
        // Finishing the mode clears the selection; the worker needs only the file written above.
        actionMode?.finish()
    }

    /** Asks once more before deleting, until "don't show again" is ticked and confirmed. */
    private fun confirmDelete(mode: ActionMode) {
        val notice = preferences(requireContext(), "multiDeleteNotice")
        // The preference defaults to true, so the dialog keeps showing until the user confirms
        // with the box ticked.
        if (!notice.getBoolean("multiDeleteNotice", true)) return runWorker(DeleteStatusesWorker::class.java, true)
        val layout = inflateLayout(requireActivity(), R.layout.dialog_multi_delete_notice)
        val checkBox = layout.findViewById<CheckBox>(R.id.notice_checkbox)
        showDialogSafely(
            MaterialAlertDialogBuilder(requireActivity()).setView(layout).setCancelable(false)
                .setPositiveButton("Yes") { _, _ ->
                    if (checkBox.isChecked) notice.edit().putBoolean("multiDeleteNotice", false).apply()
                    // Yes deletes whether or not the box is ticked; ticking it only skips the
                    // dialog next time.
                    runWorker(DeleteStatusesWorker::class.java, true)
                }
                .setNegativeButton("Nope") { _, _ -> mode.finish() },
            requireActivity()
        )
    }

    private val callback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.multi_selection_menu, menu)
            return true
        }

        // Nothing changes between shows, so the menu stays as it was created.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = true

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            when (item.itemId) {
                // Works as select-all: when every item is already selected the mode ends, which
                // clears them all; otherwise every position is added.
                R.id.chk_unchk -> if (selected.size == items.size) mode.finish() else {
                    selected.addAll(items.indices)
                    adapter.notifyDataSetChanged()
                    mode.title = selected.size.toString()
                }
                R.id.delete -> confirmDelete(mode)
                R.id.save -> runWorker(SaveStatusesWorker::class.java, false)
                R.id.share -> {
                    val mimeType = if (isVideo) "video/*" else "image/*"
                    // The mode ends right after the chooser starts, so the selection is cleared
                    // while the share goes on.
                    startActivity(Intent.createChooser(statusShareIntent(requireContext(), selected.map { items[it].uri }, mimeType), "Share via"))
                    mode.finish()
                }
            }
            return true
        }

        // Every way the mode ends passes through here. It drops the reference so a long press can
        // start a new mode, clears the selection and redraws the checks.
        override fun onDestroyActionMode(mode: ActionMode) {
            actionMode = null
            selected.clear()
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * An inner class, so it reads the fragment's items, selected and actionMode directly.
     */
    private inner class GridAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(layoutInflater.inflate(R.layout.item_status, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val image = holder.itemView.findViewById<ImageView>(R.id.thumbnail)
            // Videos and audio show a fixed icon, while images are decoded straight from their
            // URI.
            if (isVideo) image.setImageResource(R.drawable.video_tab_icon) else image.setImageURI(items[position].uri)
            image.contentDescription = items[position].name
            holder.itemView.findViewById<View>(R.id.check).visibility = if (position in selected) View.VISIBLE else View.GONE
            holder.itemView.setOnClickListener {
                // bindingAdapterPosition is read at click time, so the listener acts on the item's
                // current position rather than the one it was bound at.
                if (actionMode != null) toggle(holder.bindingAdapterPosition) else openViewer(holder.bindingAdapterPosition)
            }
            holder.itemView.setOnLongClickListener {
                // A long press starts the mode only if none is running, then toggles; so a long
                // press on an already selected item during selection deselects it.
                if (actionMode == null) actionMode = requireActivity().startActionMode(callback)
                toggle(holder.bindingAdapterPosition)
                true
            }
        }
    }
}

/** A status tab; the first flag is kept as the given code passes it. */
fun newMediaFragment(isWhatsApp: Boolean, isVideo: Boolean, path: String?) = MediaFragment().apply {
    arguments = Bundle().apply {
        putBoolean("isWhatsApp", isWhatsApp)
        putBoolean("isVideo", isVideo)
        putString("path", path)
    }
}

/** The Tools tab. */
class ToolsFragment : Fragment(R.layout.fragment_tools)
