/*
 * Opens a fixed games web page from MainActivity and records the visit on that activity. If the
 * Chrome package is found, a Custom Tab in the primary colour is pinned to Chrome and shown with a
 * slide transition. isGamezopTabOpened and timeWhenGamesTabClicked are then set and the event is
 * logged. Otherwise the page goes to any browser through a plain view intent, and the opened flag
 * stays false. A failure in either path shows a short toast.
 */
package com.brarelix.saveit.utils.tabs

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.browser.customtabs.CustomTabsIntent
import com.brarelix.saveit.R
import com.brarelix.saveit.activities.main.MainActivity
import com.brarelix.saveit.utils.extensions.getPrimaryColor
import com.brarelix.saveit.utils.helpers.HelperMethods

class CustomTabsHelper {
    companion object {
        fun launchChromeTab(context: MainActivity) {
            if (isChromeInstalled(context)) {
                try {
                    val builder = CustomTabsIntent.Builder()
                    builder.enableUrlBarHiding()
                    builder.setToolbarColor(context.getPrimaryColor())
                    builder.setShowTitle(true)
                    val customTabsIntent = builder.build()
                    // Pinning the package keeps the tab out of other browsers. If Chrome cannot
                    // handle it, the launch throws and the catch resets the flag.
                    customTabsIntent.intent.setPackage("com.android.chrome")
                    customTabsIntent.launchUrl(
                        context,
                        Uri.parse("https://www.gamezop.com/?id=GAMEZOP_PARTNER_ID")
                    )
                    context.overridePendingTransition(
                        R.anim.slide_right_enter,
                        R.anim.slide_left_enter
                    )
                    // Set only after launchUrl returns, so a failed launch leaves the flag false.
                    context.isGamezopTabOpened = true
                    context.timeWhenGamesTabClicked = System.currentTimeMillis()
                    HelperMethods.logGamezopTabEvent(context)
                } catch (e: Exception) {
                    context.isGamezopTabOpened = false
                    Toast.makeText(context, "Chrome seems to be disabled", Toast.LENGTH_SHORT).show()
                }
            } else {
                // Cleared first because a plain browser intent is not tracked as an opened tab.
                context.isGamezopTabOpened = false
                try {
                    val intent =
                        Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://www.gamezop.com/?id=GAMEZOP_PARTNER_ID"))
                    context.startActivity(intent)
                    HelperMethods.logGamezopTabEvent(context)
                } catch (e: Exception) {
                    Toast.makeText(context, "No Browser found on this device..", Toast.LENGTH_SHORT)
                        .show()
                }
            }
        }

        private fun isChromeInstalled(context: Context): Boolean {
            val packageManager = context.packageManager
            return try {
                // The lookup succeeds for an installed package. NameNotFoundException means it is
                // absent, which gives false.
                packageManager.getPackageInfo("com.android.chrome", PackageManager.GET_ACTIVITIES)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }
    }
}
