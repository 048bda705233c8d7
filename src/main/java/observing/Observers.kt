/*
 * Subscribes an observer to the shared sticker packs; it receives updates only while the owner is
 * at least started.
 */
package observing

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import stickerdata.StickerData
import unnamed.QStickerPack

object Observers {
    fun observe(owner: LifecycleOwner, observer: Observer<List<QStickerPack>>) = StickerData.liveData.observe(owner, observer)
}
