/*
 * Displays status files as thumbnails: image files as pictures, video files as the frame at two
 * seconds, with adapterType fixing which kind for the whole adapter. Items are appended with
 * addStatuses and removed in batches with removeItems, which then shows or hides the optional view
 * registered with setEmptyView. Each bound row tints a selection overlay with the primary color
 * and shows it from the inherited selection state. Taps and long taps reach the ClickListener as
 * the row's current position.
 */
package com.brarelix.saveit.api29

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.brarelix.saveit.R
import com.brarelix.saveit.adapter.selectable.SelectableAdapter
import com.brarelix.saveit.utils.documents.CachedDocumentFile
import com.brarelix.saveit.utils.extensions.getPrimaryColor
import java.util.concurrent.TimeUnit

class NewAdapter(
    private val adapterType: Int,
    private val clickListener: ClickListener
) : SelectableAdapter<NewAdapter.StatusHolder>() {
    /**
     * Backing list for every row; its indices are the positions used by selection, removal and the
     * click callbacks.
     */
    val objectArrayList: ArrayList<CachedDocumentFile> = ArrayList()

    private var emptyView: View? = null

    companion object {
        const val IMAGE = 0
        const val VIDEO = 1
    }

    /**
     * Appends without removing duplicates and redraws every row; the empty view is not updated
     * here.
     */
    fun addStatuses(items: ArrayList<CachedDocumentFile>) {
        objectArrayList.addAll(items)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = objectArrayList.size

    fun setEmptyView(emptyView: View) {
        this.emptyView = emptyView
    }

    /**
     * Shows the empty view only when the list holds no items; with no view registered it does
     * nothing.
     */
    fun toogleEmptyView() {
        when (objectArrayList.size) {
            0 ->
                emptyView?.visibility = View.VISIBLE
            else ->
                emptyView?.visibility = View.GONE
        }
    }

    // Removes from the highest position down, batching runs of consecutive positions.
    fun removeItems(positions: ArrayList<Int>) {
        // Sorting in descending order keeps every lower position valid while higher ones are
        // removed; the caller's list is sorted and then emptied.
        positions.sortWith { lhs, rhs -> rhs - lhs }
        while (positions.isNotEmpty()) {
            if (positions.size == 1) {
                removeItem(positions[0])
                positions.removeAt(0)
            } else {
                var count = 1
                // Counts the run of consecutive descending positions at the head: for [9,5,4,3,2]
                // the first pass stops at count 1 and removes 9, and the second reaches count 4
                // and removes the range starting at 2.
                while (positions.size > count && positions[count] == positions[count - 1] - 1) {
                    ++count
                }
                if (count == 1) {
                    removeItem(positions[0])
                } else {
                    removeRange(positions[count - 1], count)
                }
                positions.subList(0, count).clear()
            }
        }
        toogleEmptyView()
    }

    private fun removeRange(positionStart: Int, itemCount: Int) {
        // Removing at the same index each time works because the following items shift down into
        // it.
        for (i in 0 until itemCount) objectArrayList.removeAt(positionStart)
        notifyItemRangeRemoved(positionStart, itemCount)
    }

    private fun removeItem(position: Int) {
        objectArrayList.removeAt(position)
        notifyItemRemoved(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StatusHolder {
        // Any adapterType other than VIDEO gets the image layout, and viewType is ignored.
        val resId = if (adapterType == VIDEO) R.layout.status_video_item else R.layout.status_image_item
        val itemView: View =
            LayoutInflater.from(parent.context).inflate(resId, parent, false)
        return StatusHolder(itemView)
    }

    override fun onBindViewHolder(holder: StatusHolder, position: Int) {
        val adapterPosition = holder.adapterPosition
        when (adapterType) {
            VIDEO -> {
                // Glide decodes the frame at two seconds (2,000,000 microseconds) as the video
                // thumbnail.
                Glide.with(holder.img)
                    .asBitmap()
                    .apply(
                        RequestOptions()
                            .frame(TimeUnit.SECONDS.toMicros(2))
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                    )
                    .load(objectArrayList[adapterPosition].uri)
                    .transition(BitmapTransitionOptions.withCrossFade())
                    .into(holder.img)
            }
            else -> {
                Glide.with(holder.img)
                    .asBitmap()
                    .apply(
                        RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                    )
                    .load(objectArrayList[adapterPosition].uri)
                    .transition(BitmapTransitionOptions.withCrossFade())
                    .into(holder.img)
            }
        }
        // Alpha 150 of 255 makes the overlay a partly transparent wash of the primary color.
        holder.selectedOverlay.setBackgroundColor(
            ColorUtils.setAlphaComponent(getPrimaryColor(holder.selectedOverlay.context), 150)
        )
        holder.selectedOverlay.visibility = if (isSelected(adapterPosition)) View.VISIBLE else View.INVISIBLE
        // The listeners read the holder's position at the tap, as removals shift it without a rebind.
        holder.itemView.setOnClickListener { clickListener.onStatusClicked(holder.adapterPosition) }
        // The Boolean from onStatusLongClicked goes back to the view, where true marks the long
        // click as handled.
        holder.itemView.setOnLongClickListener { clickListener.onStatusLongClicked(holder.adapterPosition) }
    }

    /**
     * Both item layouts must contain views with the ids img and parent, the latter a
     * RelativeLayout used as the selection overlay.
     */
    class StatusHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val img: ImageView = itemView.findViewById(R.id.img)
        internal val selectedOverlay: RelativeLayout = itemView.findViewById(R.id.parent)
    }

    interface ClickListener {
        fun onStatusClicked(position: Int)
        fun onStatusLongClicked(position: Int): Boolean
    }

}
