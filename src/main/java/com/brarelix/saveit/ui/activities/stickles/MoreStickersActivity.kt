/*
 * Shows the more-stickers screen. onCreate runs a MoreStickersActions step, sets a toolbar with a
 * bold serif title, loads a bottom banner whose load failure goes to another MoreStickersActions,
 * and observes sticker data through Observers. Launches from a stickers notification are logged.
 * When a new intent reaches an existing instance, the activity restarts with that intent, so the
 * logging happens only in onCreate.
 */
package com.brarelix.saveit.ui.activities.stickles

import analytics.Analytics
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import callbacks.ActivityActions
import com.brarelix.acv.AdContainerView
import com.brarelix.saveit.R
import com.brarelix.saveit.ui.activities.main.BaseActivity
import handlers.StickersLifecycleHandler
import observing.Observers
import stickerdata.StickerData
import stickers.MoreStickersActions

class MoreStickersActivity : BaseActivity() {

    /**
     * Logs only when the "is_stickers_notif" extra is true. With shouldRestart, the activity
     * finishes and starts again with this intent so onCreate handles it, and logs it there. onCreate
     * passes false, so the restarted instance does not restart again.
     */
    private fun handleNotificationIntent(intent: Intent?, shouldRestart: Boolean) {
        val isStickersNotification = intent?.getBooleanExtra("is_stickers_notif", false) ?: false
        if (isStickersNotification) {
            if (!shouldRestart) Analytics.logEvent("stickers_user_action", "action", "Push Notification")
            // The null check cannot fail here, since a null intent already makes
            // isStickersNotification false; with and, both sides are evaluated.
            if (shouldRestart and (intent != null)) {
                // finish comes before startActivity, so the old instance goes away and the new one
                // gets the intent in onCreate.
                finish(); startActivity(intent)
            }
        }
    }

    override fun onBackPressedCompat() {
        super.onBackPressedCompat()
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This runs before setContentView, so the layout's views do not exist yet at this point.
        MoreStickersActions(this, 0).invoke()

        setContentView(R.layout.activity_more_stickers)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        (findViewById<Toolbar>(R.id.toolbar).getChildAt(0) as? TextView)?.setTypeface(Typeface.SERIF, Typeface.BOLD)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        loadBanner()

        // The value is read and thrown away; only the getter's effects, or loading StickerData,
        // come from this line.
        StickerData.liveData
        Observers.observe(this, ActivityActions(this, 5))

        // Passing false logs the notification launch and does not restart.
        handleNotificationIntent(intent, false)
    }

    private fun loadBanner() {
        val adContainerView = findViewById<AdContainerView>(R.id.adContainerView)
        adContainerView.loadAdView(
            getString(R.string.stickers_bottom_banner),
            onFailedToLoad = MoreStickersActions(this, 1)
        )
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Passing true makes a notification intent restart the activity instead of logging here.
        handleNotificationIntent(intent, true)
    }

    override fun onStart() {
        super.onStart()
        // Each start passes the application to the stickers lifecycle handler.
        application?.let { StickersLifecycleHandler.instance.onAppForegrounded(it) }
    }
}
