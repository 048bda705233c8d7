/*
 * Holds the Stickers tab's pack list in LiveData. updateCache loads packs from the repository on
 * the IO dispatcher and posts at most LATEST_COUNT of them. shuffleStickers and observeStickers
 * work on whatever list was posted last.
 */
package viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.QStickerPack
import unnamed.getAppContainer
import kotlin.random.Random

/** The latest sticker packs of the Stickers tab. */
class StickersViewModel(app: Application) : AndroidViewModel(app) {
    private val stickers = MutableLiveData<List<QStickerPack>>()
    val latestStickersList: LiveData<List<QStickerPack>> = stickers

    /** Loads the packs, from the backend when opened from a notification or nothing is cached. */
    fun updateCache(isFromNotification: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            val repository = getApplication<Application>().getAppContainer().app.stickersRepositorySingleton
            // postValue is used because this runs off the main thread. Only the first ten packs of
            // the newest-first list are kept.
            stickers.postValue(repository.updateCache(isFromNotification).take(LATEST_COUNT))
        }
    }

    /** Puts the packs in another order; each count gives its own order. */
    fun shuffleStickers(count: Int) {
        // This must run on the main thread because it sets value, and the same count always seeds
        // the same order. Before the first load the value is null, so nothing happens.
        stickers.value = stickers.value?.shuffled(Random(count))
    }

    /**
     * The observer ignores the list itself and only signals that a new one has arrived.
     */
    fun observeStickers(owner: LifecycleOwner, onLoaded: () -> Unit) = stickers.observe(owner) { onLoaded() }

    companion object {
        const val LATEST_COUNT = 10
    }
}
