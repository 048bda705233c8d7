/*
 * Holds paths in statusList, appended in batches by addLegacyStatuses, and binds each to an image
 * or video cell. A translucent overlay marks the selection, which SelectableAdapter tracks by
 * position. removeItems drops rows and refreshes the optional empty view.
 */
package com.brarelix.saveit.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.brarelix.saveit.R
import com.brarelix.saveit.adapter.selectable.SelectableAdapter
import com.brarelix.saveit.utils.extensions.getPrimaryColor
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The status grid over file paths (statusType 0 images, 1 videos), the file-path twin of
 * api29.NewAdapter: a tap or long press reports the position (and path) to the click listener.
 */
class LegacyAdapter(
    private val statusType: Int,
    private val clickListener: ClickListener
) : SelectableAdapter<LegacyAdapter.StatusHolder>() {
    /**
     * Positions given to removeItems and reported to the click listener index into this list.
     */
    val statusList: ArrayList<String> = ArrayList()

    private var emptyView: View? = null

    fun addLegacyStatuses(items: ArrayList<String>) {
        statusList.addAll(items)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = statusList.size

    fun setEmptyView(emptyView: View) {
        this.emptyView = emptyView
    }

    fun toogleEmptyView() {
        emptyView?.visibility = if (statusList.isEmpty()) View.VISIBLE else View.GONE
    }

    /** Removes the positions from the highest down, so earlier removals do not shift later ones. */
    fun removeItems(positions: ArrayList<Int>) {
        // Sorts the caller's own list in place, so the caller gets it back in descending order.
        positions.sortDescending()
        for (position in positions) {
            statusList.removeAt(position)
            notifyItemRemoved(position)
        }
        toogleEmptyView()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StatusHolder {
        // Any statusType other than 1 gets the image layout.
        val resId = if (statusType == 1) R.layout.status_video_item else R.layout.status_image_item
        return StatusHolder(LayoutInflater.from(parent.context).inflate(resId, parent, false))
    }

    override fun onBindViewHolder(holder: StatusHolder, position: Int) {
        val path = statusList[position]
        // Videos show the frame at 2 s.
        val options = RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
        // With asBitmap and a frame time, Glide decodes that video frame. DiskCacheStrategy.ALL
        // keeps the source and the result on disk, so rebinding does not decode again.
        Glide.with(holder.img).asBitmap()
            .apply(if (statusType == 1) options.frame(TimeUnit.SECONDS.toMicros(2)) else options)
            .load(File(path)).into(holder.img)
        holder.itemView.contentDescription = File(path).name
        // Alpha 150 of 255 makes the primary colour about 59% opaque over the thumbnail.
        holder.selectedOverlay.setBackgroundColor(
            ColorUtils.setAlphaComponent(holder.selectedOverlay.context.getPrimaryColor(), 150)
        )
        holder.selectedOverlay.visibility = if (isSelected(position)) View.VISIBLE else View.INVISIBLE
        // Listeners are replaced on every bind. The position is read at click time, while path is
        // the one captured at bind.
        holder.itemView.setOnClickListener { clickListener.onStatusClicked(holder.adapterPosition, path) }
        holder.itemView.setOnLongClickListener { clickListener.onStatusLongClicked(holder.adapterPosition) }
    }

    class StatusHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val img: ImageView = itemView.findViewById(R.id.img)
        internal val selectedOverlay: RelativeLayout = itemView.findViewById(R.id.parent)
    }

    interface ClickListener {
        fun onStatusClicked(position: Int, path: String)
        fun onStatusLongClicked(position: Int): Boolean
    }
}
