/*
 * Builds at most one app suggestion at construction, which getAppItem returns. The constructor
 * keeps the three known packages that are not installed and picks one at random. It fills an
 * AppItem with that package's icon, text, accent colour and store link. If all three are
 * installed, a games entry is offered only when remote config enables it. Otherwise the result is
 * null.
 */
package com.brarelix.saveit.utils.suggestions

import android.content.Context
import android.graphics.Color
import android.net.Uri
import com.brarelix.saveit.R
import com.brarelix.saveit.utils.extensions.getPrimaryColor
import com.brarelix.saveit.utils.extensions.isThisAppInstalled
import com.brarelix.saveit.utils.remote_config.RemoteConfig
import kotlin.random.Random

class AppSuggestions(context: Context) {
    /**
     * Filled only during init with packages not yet installed, so it holds zero to three entries.
     */
    private val arrayList: ArrayList<String> = arrayListOf()
    private var appItem: AppItem? = null

    var colorAccent: Int = context.getPrimaryColor()
        private set

    companion object {
        /**
         * Web store page link with a fixed referrer query. It becomes the picked item's playUrl.
         */
        fun getTrackingUrl(packageName: String) =
            "https://play.google.com/store/apps/details?id=${packageName}&referrer=utm_source%3DStatusSaver%2520In-App%2520Suggestions%26utm_medium%3DNotification%26utm_term%3DApp%2520Install%26utm_campaign%3DStatusSaver%2520In-App%2520Suggestions"

        /**
         * Uses the same referrer as getTrackingUrl but with the market scheme. It is not called
         * within this class.
         */
        fun getTrackingUri(packageName: String): Uri =
            Uri.parse("market://details?id=${packageName}&referrer=utm_source%3DStatusSaver%2520In-App%2520Suggestions%26utm_medium%3DNotification%26utm_term%3DApp%2520Install%26utm_campaign%3DStatusSaver%2520In-App%2520Suggestions")
    }

    init {

        if (!context.isThisAppInstalled("com.brarelix.tex")) arrayList.add("com.brarelix.tex")
        if (!context.isThisAppInstalled("com.brarelix.focus")) arrayList.add("com.brarelix.focus")
        if (!context.isThisAppInstalled("com.brarelix.instadp")) arrayList.add("com.brarelix.instadp")

        var icon = 0
        var title = ""
        var description = ""
        if (arrayList.isNotEmpty()) {

            // Random.nextInt(size) returns 0 to size-1. For example, two candidates give index 0
            // or 1 with equal odds.
            val packageName = arrayList[Random.nextInt(arrayList.size)]

            if (packageName == "com.brarelix.tex") {
                icon = R.drawable.texwalls_app_logo
                title = "TexWalls!"
                description = "Just Write, Customise and set Wallpaper!"
                colorAccent = Color.parseColor("#3F51B5")
            }

            if (packageName == "com.brarelix.focus") {
                icon = R.drawable.focus_app_logo
                title = "Focus - Be Productive!"
                description = "Quit Phone Addiction, Complete Phone Lock!"
                colorAccent = Color.parseColor("#1565C0")
            }

            if (packageName == "com.brarelix.instadp") {
                title = "InSaver - Save DPs"
                description =
                    "Save 'any' Instagram User's Profile Picture & Stories in full HD Resolution (1080p)!"
                icon = R.drawable.insaver_app_logo
                colorAccent = Color.parseColor("#FF4081")
            }

            // colorAccent was already set by the matching branch above, so the item and the public
            // property carry the same colour.
            appItem = AppItem(title, description, icon, colorAccent, getTrackingUrl(packageName))

        } else {
            if (RemoteConfig.isGamezopEnabled(context)) {
                appItem = AppItem(
                    appName = "Gamezop Games",
                    appDescription = "Earn Money, just by playing some cool and simple games!",
                    drawable = R.drawable.gamezop_logo,
                    color = colorAccent,
                    playUrl = "${context.packageName}.OPEN_GAMES_AND_EARN"
                )
            }
        }
    }

    /**
     * Returns null when every candidate is installed and remote config disables games.
     */
    fun getAppItem(): AppItem? {
        return appItem
    }

}
