/*
 * The viewers' shared state lives in other holders: the focus request through delegation to
 * AppUtils, and the status lists in each viewer's companion, which onViewerClosed clears.
 */
package helpers

import android.media.AudioFocusRequest
import android.media.AudioManager
import com.brarelix.saveit.ui.activities.viewers.ImageViewerActivity
import com.brarelix.saveit.ui.activities.viewers.VideoPlayerActivity
import types.ViewerType
import unnamed.AppUtils

/** The viewers' shared audio focus request (API 26+), the one StatusViewerActivity uses too. */
var cachedFocusRequest: AudioFocusRequest? by AppUtils::audioFocusRequest

/**
 * Built once with AUDIOFOCUS_GAIN and default settings, then reused by every caller.
 */
fun audioFocusRequest(): AudioFocusRequest =
    cachedFocusRequest ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).build().also { cachedFocusRequest = it }

/** A closed viewer lets go of the statuses it was given through its companion. */
fun onViewerClosed(type: ViewerType) = when (type) {
    ViewerType.IMAGE -> ImageViewerActivity.fallbackStatusItems = null
    ViewerType.VIDEO -> VideoPlayerActivity.fallbackStatusItems = null
}
