/*
 * The adapter owns both the path list and the selection, and the fragment's action mode drives the
 * bulk operations, each of which ends by finishing that action mode. Selection is tracked by path
 * rather than by position, so inserting paths at the top does not shift which items are checked.
 * Deleting removes only the paths whose delete succeeded.
 */
package com.brarelix.saveit.ui.adapters

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.brarelix.saveit.R
import com.brarelix.saveit.ui.adapters.listeners.StatusClickListener
import com.brarelix.saveit.ui.fragments.StatusFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.Logger
import unnamed.StatusAction
import unnamed.StatusFileSaver
import unnamed.StatusType
import unnamed.statusShareIntent
import java.io.File

/**
 * The status grid of [fragment]: status file paths of one type (0 images, 1 videos), and the
 * multi-selection its action mode works on.
 */
class StatusAdapter(
    private val fragment: StatusFragment,
    private val statusType: Int,
    private val listener: StatusClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val statuses = ArrayList<String>()
    private val selected = LinkedHashSet<String>()

    private fun selectedUris() = selected.map { Uri.fromFile(File(it)) }

    private fun toast(message: String) = Toast.makeText(fragment.requireContext(), message, Toast.LENGTH_SHORT).show()

    fun selectionToggler(position: Int) {
        // remove returns false when the path was not selected, so one call toggles the item either
        // way.
        if (!selected.remove(statuses[position])) selected.add(statuses[position])
        notifyItemChanged(position)
    }

    fun getSelectedStatusCount() = selected.size

    fun isStatusSelected(position: Int) = statuses[position] in selected

    fun clearSelections() {
        selected.clear()
        // Every visible check mark may change, so the whole list is rebound.
        notifyDataSetChanged()
    }

    /** New paths go on top of the grid, in the order given. */
    fun addItems(items: ArrayList<String>) {
        // Adding [a, b] to [c] gives [a, b, c].
        statuses.addAll(0, items)
        notifyItemRangeInserted(0, items.size)
    }

    fun clearObservables() {
        statuses.clear()
        selected.clear()
        notifyDataSetChanged()
    }

    suspend fun shareSelectedStatuses() {
        val mimeType = if (statusType == 0) "image/*" else "video/*"
        val intent = statusShareIntent(fragment.requireContext(), selectedUris(), mimeType)
        fragment.startActivity(Intent.createChooser(intent, "Share via"))
        fragment.actionMode?.finish()
    }

    suspend fun saveStatusesHere() {
        val context = fragment.requireContext()
        val failed = withContext(Dispatchers.IO) {
            // Each URI is saved on its own, so one failure does not stop the rest; with 3 selected
            // and 1 failing, the toast reads "Couldn't save 1 status(es)".
            selectedUris().count { uri ->
                runCatching { StatusFileSaver.saveStatus(context, StatusAction(uri.toString()), StatusType.STATUS) }
                    .onFailure { Logger.warn(it.message) }.isFailure
            }
        }
        toast(if (failed == 0) "Statuses Saved" else "Couldn't save $failed status(es)")
        fragment.actionMode?.finish()
    }

    /** Deletes the selected files and takes them off the grid. */
    suspend fun deleteSelectedStatuses() {
        val context = fragment.requireContext()
        val deleted = withContext(Dispatchers.IO) {
            // Keeps only the paths whose delete ran without throwing; a null operation fails the
            // !! and counts as not deleted.
            selected.filter { path ->
                runCatching { StatusAction(Uri.fromFile(File(path)).toString()).createOperation(context)!!.execute() }
                    .onFailure { Logger.warn(it.message) }.isSuccess
            }
        }
        fragment.actionMode?.finish()
        // Only the deleted paths leave the list, so the ones that failed stay visible.
        statuses.removeAll(deleted.toSet())
        notifyDataSetChanged()
        // A grid emptied by deletion shows the fragment's empty view.
        if (statuses.isEmpty()) fragment.emptyView.visibility = View.VISIBLE
    }

    override fun getItemCount() = statuses.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object :
        RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_status, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val image = holder.itemView.findViewById<ImageView>(R.id.thumbnail)
        val file = File(statuses[position])
        // Images show the file itself, while videos show a fixed icon instead of a frame.
        if (statusType == 0) image.setImageURI(Uri.fromFile(file)) else image.setImageResource(R.drawable.video_tab_icon)
        image.contentDescription = file.name
        holder.itemView.findViewById<View>(R.id.check).visibility = if (isStatusSelected(position)) View.VISIBLE else View.GONE
        // The position is read at click time, so it stays correct after paths are inserted above
        // without a rebind.
        holder.itemView.setOnClickListener { listener.onStatusClicked(holder.bindingAdapterPosition) }
        holder.itemView.setOnLongClickListener { listener.onStatusLongClicked(holder.bindingAdapterPosition) }
    }
}
