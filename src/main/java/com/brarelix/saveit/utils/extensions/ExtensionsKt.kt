/*
 * Shared Context, Activity, view and String extension helpers used across the app. The ad helpers
 * work as a pair: saveDeviceWidth stores the screen width in dp in the "deviceWidthSize"
 * preferences once, and getBannerAdSize reads it back to size anchored adaptive banners, while
 * getBannerId picks the unit id from the concrete activity type. Preference helpers read the theme
 * flag and a rating flag, and dialog helpers build and tint AlertDialogs. The age checks on File
 * and CachedDocumentFile both run through getCurrentTime and getTimeDifferenceInHours, and they
 * treat a zero current time as unknown.
 */
package com.brarelix.saveit.utils.extensions

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.DisplayMetrics
import android.util.Patterns
import android.widget.TextView
import android.widget.Toast
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.work.WorkManager
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.brarelix.saveit.R
import com.brarelix.saveit.activities.main.MainActivity
import com.brarelix.saveit.activities.main.OtherStatuses
import com.brarelix.saveit.activities.socials.FacebookActivity
import com.brarelix.saveit.activities.socials.OnlineVideoPlayer
import com.brarelix.saveit.activities.viewers.ImageViewerActivity
import com.brarelix.saveit.activities.viewers.VideoPlayerActivity
import com.brarelix.saveit.ui.activities.main.SplashActivity
import com.brarelix.saveit.utils.documents.CachedDocumentFile
import com.brarelix.saveit.utils.ui.CircularProgressBar
import java.io.File
import java.time.Instant
import java.util.Calendar

/**
 * Resolves the package through PackageManager. NameNotFoundException is the only exception caught
 * and means the app is not installed, so any other exception still propagates.
 */
fun Context.isThisAppInstalled(packageName: String): Boolean {
    return try {
        packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}

/**
 * Picks the ad unit by the runtime class of this Context, checked in order. Any other context,
 * including non-activity contexts, gets the main banner.
 */
fun Context.getBannerId() = when (this) {
    is MainActivity, is OtherStatuses -> getString(R.string.banner)
    is ImageViewerActivity, is VideoPlayerActivity -> getString(R.string.media_banner)
    is OnlineVideoPlayer -> "ca-app-pub-0000000000000000/0000000000"
    is FacebookActivity -> getString(R.string.fb_banner)
    else -> getString(R.string.banner)
}

@Suppress("DEPRECATION")
fun Context.isNetworkConnected(): Boolean {
    val manager = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    // Before API 23 (M), activeNetwork and network capabilities are unavailable, so the older
    // NetworkInfo check is used, and a null active network counts as disconnected.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        val activeNetwork = manager.activeNetworkInfo
        return activeNetwork?.isConnected == true
    } else {
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network)
        // Only cellular or Wi-Fi counts as connected, so an ethernet-only network gives false, as
        // does a network that is already gone (no capabilities).
        return when {
            capabilities != null -> {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            }
            else -> false
        }
    }
}



/**
 * Measures only when the stored width is 0, the default for a missing key. The first call wins,
 * and later rotations never overwrite it.
 */
fun AppCompatActivity.saveDeviceWidth() {
    val sharedPrefs = getSharedPreferences("deviceWidthSize", Context.MODE_PRIVATE)

    if (sharedPrefs.getInt("width", 0) == 0) {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val widthPixels = outMetrics.widthPixels.toFloat()
        val density = outMetrics.density
        // Converts pixels to dp, the unit the adaptive banner size takes; for example, 1080 px at
        // density 3.0 stores 360.
        val adWidth = (widthPixels / density).toInt()

        sharedPrefs.edit()
            .putInt("width", adWidth)
            .apply()
    }
}

/**
 * Falls back to SMART_BANNER until saveDeviceWidth has stored a width, so that must run first for
 * the adaptive size to be used.
 */
fun Context.getBannerAdSize(): AdSize {
    val width = getSharedPreferences("deviceWidthSize", Context.MODE_PRIVATE).getInt("width", 0)
    return if (width == 0) {
        AdSize.SMART_BANNER
    } else
        AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, width)
}

fun AdView.fireAnAd() = loadAd(getAdRequest())

fun getAdRequest() = AdRequest.Builder().build()

fun Context.getWorkManager() = WorkManager.getInstance(this)

fun Fragment.getAccentColor() = requireContext().getAccentColor()

fun Fragment.getPrimaryColor() = requireContext().getPrimaryColor()

/**
 * Clears the activities above the splash and keeps the splash out of history and recents. It then
 * finishes the caller so it is not left on the stack.
 */
fun AppCompatActivity.navigateToSplash() {
    val intent = Intent(this, SplashActivity::class.java)
    intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK or
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
    startActivity(intent)
    finish()
}

fun Context.getAccentColor() =
    ContextCompat.getColor(this, R.color.colorAccent)

fun Context.getPrimaryColor() =
    ContextCompat.getColor(this, R.color.dialogTint)

/**
 * White in the dark theme, a fixed dark grey otherwise.
 */
fun Context.getTabIconColor() = if (isThemeDark()) Color.WHITE else Color.parseColor("#282C35")

/**
 * Both icons are optional and are skipped when null. The navigation icon is tinted with SRC_IN and
 * the overflow icon with MULTIPLY.
 */
fun Toolbar.checkTint() {
    navigationIcon?.setColorFilter(context.getTabIconColor(), PorterDuff.Mode.SRC_IN)
    overflowIcon?.setColorFilter(context.getTabIconColor(), PorterDuff.Mode.MULTIPLY)
}

/**
 * "dark" defaults to true when it was never set, so a fresh install counts as dark.
 */
fun Context.isThemeDark() =
    PreferenceManager.getDefaultSharedPreferences(this).getBoolean("dark", true)

/**
 * Shares its file and key with ratingsClickedOnSnackbar. The flag stays false until that has run
 * once, and nothing here sets it back.
 */
fun Context.isRatingClickedOnSnackbar() =
    getSharedPreferences("app_ratings_snackbar", Context.MODE_PRIVATE)
        .getBoolean("isRatingClicked", false)

fun Context.ratingsClickedOnSnackbar() = getSharedPreferences("app_ratings_snackbar", Context.MODE_PRIVATE)
    .edit()
    .putBoolean("isRatingClicked", true)
    .apply()

@Suppress("DEPRECATION")
fun Context.isAppInForeground(): Boolean {
    val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // Looks for a process whose name equals the package name at foreground importance. A null
    // process list gives false.
    val runningAppProcesses = activityManager.getRunningAppProcesses() ?: return false
    return runningAppProcesses.any { it.processName == packageName && it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND }
}


fun Context.showToast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

/**
 * show() comes first because the dialog's buttons are created when it is shown. Each of the three
 * buttons then gets the same text color, a transparent background and mixed case.
 */
fun AlertDialog.showTinted(color: Int = context.getPrimaryColor()) {
    this.show()
    this@showTinted.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color)
    this@showTinted.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(Color.TRANSPARENT)
    this@showTinted.getButton(AlertDialog.BUTTON_POSITIVE).isAllCaps = false
    this@showTinted.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color)
    this@showTinted.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundColor(Color.TRANSPARENT)
    this@showTinted.getButton(AlertDialog.BUTTON_NEGATIVE).isAllCaps = false
    this@showTinted.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(color)
    this@showTinted.getButton(AlertDialog.BUTTON_NEUTRAL).setBackgroundColor(Color.TRANSPARENT)
    this@showTinted.getButton(AlertDialog.BUTTON_NEUTRAL).isAllCaps = false
}

@SuppressLint("InflateParams")
fun Context.getLoadingDialog(msg: String): AlertDialog {
    val builder = MaterialAlertDialogBuilder(this)
    val view = View.inflate(this, R.layout.dialog_progress, null)
    val text = view.findViewById<TextView>(R.id.text)
    view.findViewById<CircularProgressBar>(R.id.pscheckProgressBar1).setProgressBarColor(getPrimaryColor())
    text.text = msg
    builder.setView(view)
    builder.setCancelable(false)
    return builder.create()
}

/**
 * Returns an empty string when there is no clip, when the clip is not plain text, or when reading
 * throws. Only item 0 is read.
 */
fun Context.readFromClipboard(): String {
    val manager = this.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val hasClip = manager.hasPrimaryClip()
    var copiedData = ""
    if (hasClip) {
        val clipDesc = manager.primaryClipDescription
        val clipData = manager.primaryClip
        if (clipData != null && clipDesc != null && clipDesc.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            try {
                val item = clipData.getItemAt(0)
                copiedData = item.text.toString()
            } catch (e: Exception) {}
        }
    }
    return copiedData
}

/**
 * Case-sensitive suffix test, so "a.JPG" counts as neither image nor video.
 */
val String.isImage get() = endsWith(".jpg") || endsWith(".jpeg") || endsWith(".gif") || endsWith(".png")

val String.isVideo get() = endsWith(".mp4") || endsWith(".avi") || endsWith(".mkv") || endsWith(".3gp")

/**
 * Keeps only the last URL found: for "see a.com then b.org" it returns "b.org". With no match it
 * returns "".
 */
fun String.extractLinks(): String {
    val matcher = Patterns.WEB_URL.matcher(this)
    var url = ""
    while (matcher.find()) {
        url = matcher.group()
    }
    return url
}

/**
 * A zero current time means the clock could not be read, and the file is then never treated as
 * old.
 */
fun File.isOlderThan26Hours(): Boolean {
    val currentTime = getCurrentTime()

    if (currentTime == 0L) {
        // We weren't able to fetch the date, still return false.
        return false
    }
    // Hours are truncated, so 25 h 59 min gives 25 and the result is false, while exactly 26 h
    // gives true.
    val hoursDifference = getTimeDifferenceInHours(currentTime, lastModified())
    return hoursDifference >= 26
}

/**
 * Follows the same rule as the File version, using the modification time captured when the
 * CachedDocumentFile was built.
 */
fun CachedDocumentFile.isOlderThan26Hours(): Boolean {
    val currentTime = getCurrentTime()

    if (currentTime == 0L) {
        // We weren't able to fetch the date, still return false.
        return false
    }
    val hoursDifference = getTimeDifferenceInHours(currentTime, lastModified)
    return hoursDifference >= 26
}

/**
 * Integer division of the millisecond gap by 3,600,000 drops any partial hour: 93,600,000 ms gives
 * 26. A modification time in the future gives a negative value.
 */
fun getTimeDifferenceInHours(currentTime: Long, lastModified: Long) =
    ((currentTime - lastModified) / (1000 * 60 * 60)).toInt()

/**
 * API 28 and above use Instant; on API 26 and 27, where Instant may throw an AssertionError,
 * getTimeOrZero guards it; older devices take the time from Calendar.
 */
fun getCurrentTime() = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
    Instant.now().toEpochMilli()
} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
    getTimeOrZero()
} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
    getTimeOrZero()
} else {
    // Every branch yields epoch milliseconds, so callers compare the result with lastModified
    // directly.
    val currentTime = Calendar.getInstance()
    currentTime.timeInMillis
}

/**
 * Zero is the failure value that the age checks test for.
 */
fun getTimeOrZero() = try {
    Instant.now().toEpochMilli()
} catch (assertionError: AssertionError) {
    0L
}
