/*
 * Handles the actions on the app-suggestion notification. With mode "install" it opens the
 * intent's "url" in a viewing activity, or a fixed web page when the URL contains the games
 * marker. Any other mode turns off the "recommendations" preference. Either way it then cancels
 * notification 901 and closes system dialogs. An intent without a mode is ignored.
 */
package com.brarelix.saveit.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.core.app.NotificationManagerCompat
import androidx.preference.PreferenceManager

class AppSuggestionReceiver : BroadcastReceiver() {

	override fun onReceive(context: Context, intent: Intent) {
		
		val mode: String? = intent.getStringExtra("mode")
		
		if (mode != null) {
			
			val notificationManager = NotificationManagerCompat.from(context)
			
			if (mode == "install") {
				val url: String = intent.getStringExtra("url")!!
				if (url.contains("OPEN_GAMES_AND_EARN")) {
					try {
						// FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not
						// an activity.
						context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.gamezop.com/?id=GAMEZOP_PARTNER_ID")).addFlags(
							Intent.FLAG_ACTIVITY_NEW_TASK))
					} catch (ex: Exception) {
						ex.printStackTrace()
						try
						{
							// A failed launch falls back to a short toast, and any error from the
							// toast itself is swallowed.
							Toast.makeText(context, "Browser not found.", Toast.LENGTH_SHORT).show()
						} catch (ignored: java.lang.Exception) {}
					}
				} else {
					try {
						context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(
							Intent.FLAG_ACTIVITY_NEW_TASK))
					} catch (ex: Exception) {
						ex.printStackTrace()
						try
						{
							Toast.makeText(
								context,
								"Browser or PlayStore not found.",
								Toast.LENGTH_SHORT
							).show()
						} catch (ignored: java.lang.Exception) {}
					}
				}
			} else {
				//Nevermind, Not interested.
				PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(
					"recommendations", false).apply()
			}
			
			notificationManager.cancel(901)
			// Closing system dialogs also collapses the notification shade, so the opened page or
			// the dismissal is seen at once.
			context.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
		}
	}
}
