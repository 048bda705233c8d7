package helpers

import android.media.AudioFocusRequest
import com.brarelix.saveit.ui.activities.viewers.ImageViewerActivity
import com.brarelix.saveit.ui.activities.viewers.VideoPlayerActivity
import types.ViewerType
import unnamed.AppUtils
import unnamed.AudioFocusRequests

/** The viewers' shared audio focus request (API 26+), the one StatusViewerActivity uses too. */
var cachedFocusRequest: AudioFocusRequest? by AppUtils::audioFocusRequest

fun audioFocusRequest(): AudioFocusRequest =
    cachedFocusRequest ?: AudioFocusRequests.builder().build().also { cachedFocusRequest = it }

/** A closed viewer lets go of the statuses it was given through its companion. */
fun onViewerClosed(type: ViewerType) = when (type) {
    ViewerType.IMAGE -> ImageViewerActivity.fallbackStatusItems = null
    ViewerType.VIDEO -> VideoPlayerActivity.fallbackStatusItems = null
}
