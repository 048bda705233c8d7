/*
 * Wraps two helpers: currentRequest reads and writes the cached request by property delegation,
 * and focusRequest gets its request from audioFocusRequest.
 */
package audio

import android.media.AudioFocusRequest
import helpers.audioFocusRequest
import helpers.cachedFocusRequest

/** The shorts player's audio focus request: the one request the viewers share too. */
object AudioFocus {
    var currentRequest: AudioFocusRequest? by ::cachedFocusRequest

    fun focusRequest(): AudioFocusRequest = audioFocusRequest()
}
