package audio

import android.media.AudioFocusRequest
import android.media.AudioManager

/** The shorts player's audio focus request (API 26+), made once and kept until it is abandoned. */
object AudioFocus {
    var currentRequest: AudioFocusRequest? = null

    fun focusRequest(): AudioFocusRequest =
        currentRequest ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).build().also { currentRequest = it }
}
