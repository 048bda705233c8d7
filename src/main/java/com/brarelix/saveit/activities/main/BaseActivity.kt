/*
 * Base activity for the app's screens. On creation it sends the user to the splash screen when
 * HelperMethods reports missing permissions. It then applies the light or dark theme and sets the
 * recents-screen task label, icon and primary color. Every startActivity call also plays a slide
 * animation. Subclasses call super.onCreate before setContentView, so the theme is in place when
 * their layout inflates.
 */
package com.brarelix.saveit.activities.main

import android.app.ActivityManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.brarelix.saveit.R
import com.brarelix.saveit.utils.extensions.getPrimaryColor
import com.brarelix.saveit.utils.extensions.isThemeDark
import com.brarelix.saveit.utils.extensions.navigateToSplash
import com.brarelix.saveit.utils.helpers.HelperMethods

open class BaseActivity : AppCompatActivity() {

    /**
     * Assigned in setThemeAndTaskDescription for API 21 and above, the same condition under which
     * it is read.
     */
    private lateinit var taskDescription: ActivityManager.TaskDescription

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val helperMethods = HelperMethods(this)
        // Execution continues after navigateToSplash, so the theme and task description are set
        // either way.
        if (!helperMethods.arePermsGranted())
            navigateToSplash(this)
        setThemeAndTaskDescription()
    }

    @Suppress("DEPRECATION")
    private fun setThemeAndTaskDescription() {
        if (!isThemeDark(this))
            setTheme(R.style.AppTheme)
        else
            setTheme(R.style.AppThemeDark)

        val color = getPrimaryColor(this)

        // Below Android P the TaskDescription constructor takes a decoded Bitmap; from P on it
        // takes the drawable resource id directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            taskDescription = ActivityManager.TaskDescription(
                "Status Saver",
                BitmapFactory.decodeResource(
                    resources,
                    getAppropriateIcon()
                ), color
            )
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            taskDescription = ActivityManager.TaskDescription(
                "Status Saver",
                getAppropriateIcon(), color
            )
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            setTaskDescription(taskDescription)
    }

    override fun startActivity(intent: Intent) {
        super.startActivity(intent)
        // Called right after the start, so this transition uses the slide pair instead of the
        // theme default.
        overridePendingTransition(
            R.anim.slide_right_enter,
            R.anim.slide_left_enter
        )
    }

    internal fun getAppropriateIcon(): Int {
        return R.drawable.ic_ss_icon
    }
}
