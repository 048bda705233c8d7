/*
 * Handles a tap on the update notice. It either asks the app's update helper for an in-app update,
 * passing openStore as the fallback, or goes straight to the store listing.
 */
package unnamed

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View

/**
 * The update notice's button. The managed updater's notice opens this app's store listing (the web
 * page when no store app is there); otherwise Play is asked for an in-app update first.
 */
class UpdateClickListener(private val isFromManagedUpdater: Boolean, private val activity: Activity) : View.OnClickListener {
    override fun onClick(view: View?) {
        val updateHelper = activity.findBaseApp()?.updateHelper
        // When there is no BaseApp or no update helper, the store opens directly, just as it does
        // for the managed updater.
        if (isFromManagedUpdater || updateHelper == null) openStore() else updateHelper.checkForUpdate(::openStore)
    }

    private fun openStore() {
        val id = activity.packageName
        try {
            // The market scheme needs a store app to handle it. When no activity can, the same
            // listing opens as a web page.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$id")))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$id")))
        }
    }
}
