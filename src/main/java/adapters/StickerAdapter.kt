/*
 * Reads packs straight from the LiveData's current value on every count and bind, so the rows
 * follow whatever list it holds. Only the latest list registers an observer to refresh them. The
 * extra last row calls onMore. A pack row hands its pack to StickerDetailActivity twice: through a
 * static field and through the intent extra.
 */
package adapters

import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.brarelix.saveit.R
import com.brarelix.saveit.ui.activities.stickles.StickerDetailActivity
import stickerdata.StickerData
import unnamed.QStickerPack
import unnamed.loadWebPStickerImage
import viewmodel.StickersViewModel

/**
 * Rows of sticker packs, each opening its detail screen: the latest packs of the view model, with
 * a last "More Stickers" row, or (isLatest false) every pack of StickerData. Premium packs carry
 * their badge unless ads are removed.
 */
class StickerAdapter(
    owner: LifecycleOwner,
    private val isLatest: Boolean,
    viewModel: StickersViewModel,
    private val isAdRemoved: Boolean,
    private val onMore: () -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val packs = if (isLatest) viewModel.latestStickersList else StickerData.liveData
    /**
     * Is an empty list while the LiveData has no value yet, so the adapter shows no rows.
     */
    private val items get() = packs.value.orEmpty()

    /**
     * In a Fragment the view lifecycle owner is used, so the observer stops with the view rather
     * than the fragment.
     */
    init {
        // Registered before the host's own observers, so the rows are current when those run.
        if (isLatest) packs.observe((owner as? Fragment)?.viewLifecycleOwner ?: owner) { notifyDataSetChanged() }
    }

    /**
     * The more row exists only for the latest list and only when it has packs: 5 packs give 6
     * rows, and no packs give 0.
     */
    override fun getItemCount() = items.size + if (isLatest && items.isNotEmpty()) 1 else 0

    /**
     * The layout id doubles as the view type, and onCreateViewHolder inflates it directly.
     */
    override fun getItemViewType(position: Int) = if (position < items.size) R.layout.item_sticker_pack else R.layout.item_stickers_more

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        // The row at index items.size is the more row, which needs only its click.
        if (position == items.size) return view.setOnClickListener { onMore() }
        val pack = items[position]
        view.findViewById<TextView>(R.id.pack_name).text = pack.name
        view.findViewById<ImageView>(R.id.premiumStickerIndicator).isVisible = pack.isPremium && !isAdRemoved
        view.findViewById<ImageView>(R.id.tray_image).loadWebPStickerImage(false, pack.trayImageUrl()) { }
        view.setOnClickListener {
            StickerDetailActivity.pendingStickerPack = pack
            it.context.startActivity(Intent(it.context, StickerDetailActivity::class.java).putExtra("stickerPack", pack))
        }
    }
}
