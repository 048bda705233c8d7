/*
 * Top-level actions shared by the viewer screens. Each takes the current status and returns early
 * when there is none. Otherwise it hands the status URI to the saver, to a share chooser or to a
 * share intent aimed at one app. The ImageViewerActivity extensions bind these actions to that
 * screen's current item, type and snackbar.
 */
package com.brarelix.saveit.ui.activities.viewers

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.brarelix.saveit.ui.activities.main.BaseActivity
import com.brarelix.saveit.utils.documents.UriHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.Logger
import unnamed.StatusAction
import unnamed.StatusFileSaver
import unnamed.StatusType
import unnamed.statusShareIntent
import java.io.File

/** The viewers' buttons, on the status on screen (none when the viewer has no statuses). */
internal fun saveStatus(activity: BaseActivity, status: UriHolder?, showSnackbar: (String) -> Unit) {
    status ?: return
    activity.lifecycleScope.launch {
        try {
            // The copy runs on the IO dispatcher; the snackbar calls follow on lifecycleScope's
            // main dispatcher once it returns.
            withContext(Dispatchers.IO) { StatusFileSaver.saveStatus(activity, StatusAction(status.uri), StatusType.STATUS) }
            showSnackbar("Status Saved")
        } catch (e: Exception) {
            Logger.warn(e.message)
            showSnackbar("Couldn't save this status")
        }
    }
}

internal fun shareStatus(activity: Activity, status: UriHolder?, mimeType: String) {
    status ?: return
    activity.startActivity(Intent.createChooser(statusShareIntent(activity, listOf(Uri.parse(status.uri)), mimeType), "Share via"))
}

/** Sends the status to WhatsApp, or WhatsApp Business for the "business" type. */
internal fun repostStatus(activity: Activity, status: UriHolder?, mimeType: String, type: String, showSnackbar: (String) -> Unit) {
    status ?: return
    val intent = statusShareIntent(activity, listOf(Uri.parse(status.uri)), mimeType)
        .setPackage(if (type == "business") "com.whatsapp.w4b" else "com.whatsapp")
    try {
        activity.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        showSnackbar("WhatsApp is not installed")
    }
}

/**
 * Falls back to "normal" both when the intent has no extras and when the key is absent.
 */
private val ImageViewerActivity.type get() = intent.extras?.getString("type", "normal") ?: "normal"

fun ImageViewerActivity.saveImage() = saveStatus(this, getCurrentItem()) { ImageViewerActivity.showSnackbar(this, it) }

fun ImageViewerActivity.repostImage() = repostStatus(this, getCurrentItem(), "image/*", type) { ImageViewerActivity.showSnackbar(this, it) }

fun ImageViewerActivity.shareImage() = shareStatus(this, getCurrentItem(), "image/*")

/** Offers the image to the apps that set wallpapers ("Set as"). */
fun ImageViewerActivity.setAsWallpaper() {
    val uri = Uri.parse((getCurrentItem() ?: return).uri)
    // file: URIs are turned into content: URIs of this app's FileProvider, because the platform
    // refuses to pass file: URIs to other apps; other schemes pass through unchanged.
    val shared = if (uri.scheme == "file") FileProvider.getUriForFile(this, "$packageName.provider", File(uri.path!!)) else uri
    val intent = Intent(Intent.ACTION_ATTACH_DATA).setDataAndType(shared, "image/*")
        .putExtra("mimeType", "image/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    startActivity(Intent.createChooser(intent, "Set as: "))
}
