/*
 * Brings MainActivity to the front whenever this broadcast arrives, then logs a "user_attention"
 * analytics event with event_type "user_tapped_notification".
 */
package com.brarelix.saveit.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.brarelix.saveit.activities.main.MainActivity

class ComeBackReceiver : BroadcastReceiver() {
	
	override fun onReceive(context: Context, intent: Intent?) {
		// NEW_TASK is needed from a receiver context, and CLEAR_TOP reuses an existing
		// MainActivity by clearing the activities above it.
		context.startActivity(Intent(context, MainActivity::class.java).addFlags(
			Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
		
		logFirebaseEvent(context)

	}
	
	private fun logFirebaseEvent(context: Context) {
		val mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
		val bundle = Bundle()
		bundle.putString("event_type", "user_tapped_notification")
		mFirebaseAnalytics.logEvent("user_attention", bundle)
	}
}
