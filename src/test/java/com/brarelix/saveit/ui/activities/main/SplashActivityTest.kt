/*
 * Drives SplashActivity's storage-permission gate. Without permission it shows a non-cancelable
 * dialog: the positive button requests WRITE_EXTERNAL_STORAGE with request code 101, and the
 * negative button finishes the screen. A granted result, delivered by hand through
 * onRequestPermissionsResult, leads after a short delay to MainActivity carrying the incoming
 * extras. When permission is already held, an isUpdate extra routes to AppUpdaterNoticeActivity
 * instead.
 */
package com.brarelix.saveit.ui.activities.main

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.brarelix.saveit.ui.activities.updater.AppUpdaterNoticeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun freshInstallAsksForStorageAndGrantLeadsHome() {
        val intent = Intent(RuntimeEnvironment.getApplication(), SplashActivity::class.java).putExtra("isStickersNotification", true)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        val dialog = dialog()
        assertTrue(dialog.isShowing)
        assertFalse(shadowOf(dialog).isCancelable)

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(splash).lastRequestedPermission
        assertEquals(101, request.requestCode)
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0])

        // Both permissions are granted before the result is reported, so any check the activity
        // makes after the callback sees them held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        splash.onRequestPermissionsResult(101, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // idleFor 300 ms is used rather than idle, because the move to MainActivity must happen
        // within that much simulated time after the grant.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // The isStickersNotification extra given to the splash must be passed on unchanged to
        // MainActivity.
        assertTrue(next.getBooleanExtra("isStickersNotification", false))
        assertTrue(splash.isFinishing)
    }

    @Test
    fun exitFinishes() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(splash.isFinishing)
    }

    @Test
    fun withPermissionAnUpdateIntentOpensTheUpdateNotice() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        // isUpdate is passed as the String "true", not as a boolean extra.
        val intent = Intent(RuntimeEnvironment.getApplication(), SplashActivity::class.java).putExtra("isUpdate", "true")
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AppUpdaterNoticeActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }
}
