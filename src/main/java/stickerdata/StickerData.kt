/*
 * The one shared holder; Observers and the catalogue screen's loader both work through this
 * LiveData.
 */
package stickerdata

import androidx.lifecycle.MutableLiveData
import unnamed.QStickerPack

/** Every pack of the catalogue, newest first, once loaded. */
object StickerData {
    val liveData = MutableLiveData<List<QStickerPack>>()
}
