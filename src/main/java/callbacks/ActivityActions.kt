/*
 * Observes the catalogue's pack list, and the variant decides what a change does. Only variant 5
 * acts; any other value ignores the update.
 */
package callbacks

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import adapters.StickerAdapter
import com.brarelix.saveit.R
import com.brarelix.saveit.ui.activities.stickles.MoreStickersActivity
import unnamed.QStickerPack
import viewmodel.StickersViewModel

/** The catalogue screen's observers; the variant picks the body. */
class ActivityActions(private val activity: MoreStickersActivity, private val variant: Int) : Observer<List<QStickerPack>> {
    override fun onChanged(value: List<QStickerPack>) {
        // The delivered list is not read. The adapter built here has isLatest false, so it reads
        // StickerData itself and has no more row, which is why its more callback is empty.
        when (variant) {
            // Every pack of the catalogue, in the screen's list.
            5 -> activity.findViewById<RecyclerView>(R.id.recyclerView).adapter = StickerAdapter(activity, false,
                ViewModelProvider(activity)[StickersViewModel::class.java], activity.isAdRemoved()) {}
        }
    }
}
