/*
 * Checks the timed dialogs by calling them directly from a themed AppCompat activity: rate, app
 * suggestion, the parallel space check and the what's-new notice. Each dialog decides from launch
 * counts, install age and stored preferences, so installedDaysAgo rewrites the package's first
 * install time and the tests read the SharedPreferences each dialog writes. shown returns the
 * latest dialog only while it is showing, so null means nothing is on screen.
 */
package com.brarelix.saveit.utils

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.brarelix.saveit.act.XEnv
import com.brarelix.saveit.utils.dialogs.AppSuggestionDialog
import com.brarelix.saveit.utils.dialogs.RateAppDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import android.content.pm.PackageInfo
import android.os.Environment

@RunWith(RobolectricTestRunner::class)
class XDialogsTest {

    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        .apply { setTheme(com.brarelix.saveit.R.style.AppTheme) }

    private fun shown() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } as AlertDialog?

    private fun installedDaysAgo(days: Int) {
        // 86,400,000 ms is one day, so installedDaysAgo(2) sets the install time 172,800,000 ms
        // before now.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).firstInstallTime =
            System.currentTimeMillis() - days * 86_400_000L
    }

    @Test
    fun rateShowsOnTheThirdLaunchAfterADayUntilNever() {
        installedDaysAgo(2)
        fun launch() = RateAppDialog(activity).apply { setLaunchCount(3); setDays(1) }.start()
        // With a launch count of 3 and a two-day-old install against a one-day minimum, the first
        // two launches stay silent and the third shows the dialog.
        launch(); launch()
        assertEquals(null, shown())
        launch()
        // The neutral button is expected to store neverRate, after which three more launches show
        // nothing.
        shown()!!.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        XEnv.idle()
        assertTrue(activity.getSharedPreferences("rateThreshold", Context.MODE_PRIVATE).getBoolean("neverRate", false))
        repeat(3) { launch() }
        assertEquals(null, shown())
    }

    @Test
    fun suggestionWaitsForItsDaysThenOpensThePublisher() {
        installedDaysAgo(1)
        fun launch() = AppSuggestionDialog(activity).apply { setLaunchCount(1); setDays(2) }.start()
        launch()
        assertEquals(null, shown())
        installedDaysAgo(3)
        // The install time moves three days back and the date stored by the first launch is
        // removed, so the second launch passes the two-day minimum.
        activity.getSharedPreferences("suggestionsThreshold", Context.MODE_PRIVATE).edit().remove("date").apply()
        launch()
        shown()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        XEnv.idle()
        assertEquals("market://search?q=pub:Example+Dev+Studio", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun parallelSpaceFoundOffersThePurchase() {
        XEnv.device()
        File(Environment.getExternalStorageDirectory(), Constants.Ps_Lite_Path).mkdirs()
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.parallel.space.lite" })
        var clicked = false
        // The callback fires from the dialog's positive button, and the dialog appears only after
        // a delay, hence idling 2500 ms.
        ParallelSpaceUtils(activity).apply { setCallback { clicked = true } }.checkPsEnvironment()
        XEnv.idle(2500)
        shown()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        XEnv.idle()
        assertTrue(clicked)
    }

    @Test
    fun whatsNewOncePerVersion() {
        HelperMethods(activity).CheckIfNewVersion(activity)
        shown()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        XEnv.idle()
        // A second check for the same version shows no dialog, and the stored version_number is no
        // longer 0.
        HelperMethods(activity).CheckIfNewVersion(activity)
        assertEquals(null, shown())
        assertFalse(activity.getSharedPreferences("myapp", Context.MODE_PRIVATE).getInt("version_number", 0) == 0)
    }
}
