/*
 * Handles taps on the update screen's buttons: the type code given at construction picks either
 * closing the screen and opening the market page for the app's own package, or closing it and
 * returning to MainActivity.
 */
package com.brarelix.saveit.utils.update_helper.activity

import android.content.Intent
import android.net.Uri
import android.view.View

import com.brarelix.saveit.activities.main.MainActivity

/**
 * Both branches cast activity to UpdateActivity; a type other than UPDATE or NOT_NOW throws on
 * click.
 */
class ButtonClickListener(private val type: Int, private val activity: Any): View.OnClickListener {

    override fun onClick(v: View?) {
        when (type) {
            UPDATE -> {
                (activity as UpdateActivity).finish()
                activity.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=${activity.packageName}")
                    )
                )
            }
            NOT_NOW -> {
                (activity as UpdateActivity).finish()
                activity.startActivity(
                    Intent(
                        activity,
                        MainActivity::class.java
                    )
                )
            }
            else -> throw NullPointerException()
        }
    }

}

internal const val UPDATE = 0
internal const val NOT_NOW = 1
