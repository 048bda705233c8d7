/*
 * A process-wide singleton, reached through instance, that only forwards the foreground event to
 * InterstitialAdManager's shared instance.
 */
package handlers

import android.app.Application
import unnamed.InterstitialAdManager

class StickersLifecycleHandler {
    /** The stickers screens came to the front: the interstitial shown before a download is loaded. */
    fun onAppForegrounded(app: Application) = InterstitialAdManager.instance.load(app)

    companion object {
        val instance = StickersLifecycleHandler()
    }
}
