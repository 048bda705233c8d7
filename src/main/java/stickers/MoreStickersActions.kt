/*
 * Like ShortsDetailActions, a function object whose variant decides what invoke does; variants
 * other than 0 and 1 do nothing.
 */
package stickers

import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.brarelix.acv.AdContainerView
import com.brarelix.saveit.R
import com.brarelix.saveit.ui.activities.stickles.MoreStickersActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import stickerdata.StickerData
import unnamed.getAppContainer

/** The catalogue screen's actions; the variant picks the body. */
class MoreStickersActions(private val activity: MoreStickersActivity, private val variant: Int) : () -> Unit {
    override fun invoke() {
        when (variant) {
            // Loads every pack into StickerData, from the backend when opened from a notification.
            0 -> activity.lifecycleScope.launch(Dispatchers.IO) {
                // A missing extra reads as false, so opening the screen normally passes false to
                // updateCache.
                val refresh = activity.intent.getBooleanExtra("is_stickers_notif", false)
                // postValue is used because this runs on an IO thread; StickerData's observers
                // receive the list on the main thread.
                StickerData.liveData.postValue(activity.getAppContainer().app.stickersRepositorySingleton.updateCache(refresh))
            }
            // The banner failed to load: its space is given back.
            1 -> activity.findViewById<AdContainerView>(R.id.adContainerView).isVisible = false
        }
    }
}
