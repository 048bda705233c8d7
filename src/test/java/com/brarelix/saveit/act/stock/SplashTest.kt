package com.brarelix.saveit.act.stock

import android.Manifest
import android.content.Context
import android.os.Environment
import androidx.appcompat.app.AlertDialog
import com.brarelix.saveit.act.XEnv
import com.brarelix.saveit.utils.update_helper.activity.UpdateActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SplashTest {

    @Test
    fun grantCreatesTheFoldersAndOpensMain() {
        XEnv.device(grant = false)
        val splash = Robolectric.buildActivity(Splash::class.java).setup().get()
        XEnv.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        XEnv.idle()
        val request = shadowOf(splash).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        XEnv.device()
        splash.onRequestPermissionsResult(101, request.requestedPermissions, intArrayOf(0))
        XEnv.idle(300)
        val root = Environment.getExternalStorageDirectory()
        listOf("WhatsApp/Media/.Statuses", "WhatsApp Business/Media/.Statuses", "GBWhatsApp/Media/.Statuses", "StorySaver")
            .forEach { assertTrue(it, File(root, it).isDirectory) }
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertEquals(1, splash.getSharedPreferences("shouldShowUpdate", Context.MODE_PRIVATE).getInt("shouldShow", 0))
    }

    @Test
    fun deniedOrExitCloses() {
        XEnv.device(grant = false)
        val splash = Robolectric.buildActivity(Splash::class.java).setup().get()
        splash.onRequestPermissionsResult(101, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(-1))
        assertTrue(splash.isFinishing)
        val other = Robolectric.buildActivity(Splash::class.java).setup().get()
        XEnv.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        XEnv.idle()
        assertTrue(other.isFinishing)
    }

    @Test
    fun everySixthLaunchWithACachedUpdateOpensTheUpdateScreen() {
        XEnv.device()
        XEnv.app.getSharedPreferences("isAppUpdated", Context.MODE_PRIVATE).edit().putInt("version_code", 99999).apply()
        val counter = XEnv.app.getSharedPreferences("shouldShowUpdate", Context.MODE_PRIVATE)
        counter.edit().putInt("shouldShow", 3).apply()
        val fourth = Robolectric.buildActivity(Splash::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(fourth).nextStartedActivity.component!!.className)
        val fifth = Robolectric.buildActivity(Splash::class.java).setup().get()
        assertEquals(UpdateActivity::class.java.name, shadowOf(fifth).nextStartedActivity.component!!.className)
        Robolectric.buildActivity(Splash::class.java).setup()
        assertEquals(0, counter.getInt("shouldShow", -1))
    }
}
