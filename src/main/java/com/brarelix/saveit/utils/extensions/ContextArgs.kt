/*
 * Each wrapper forwards straight to the helper of the same name and returns its result unchanged;
 * only showTinted adds anything, a default colour.
 */
package com.brarelix.saveit.utils.extensions

import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.brarelix.saveit.utils.documents.CachedDocumentFile

// The ExtensionsKt helpers in the forms older callers use: the receiver passed as the first
// argument, and functions read as properties (and the reverse).
fun getPrimaryColor(context: Context) = context.getPrimaryColor()

fun getAccentColor(context: Context) = context.getAccentColor()

fun getTabIconColor(context: Context) = context.getTabIconColor()

fun isThemeDark(context: Context) = context.isThemeDark()

fun navigateToSplash(activity: AppCompatActivity) = activity.navigateToSplash()

fun showToast(context: Context, message: String) = context.showToast(message)

fun isRatingClickedOnSnackbar(context: Context) = context.isRatingClickedOnSnackbar()

fun ratingsClickedOnSnackbar(context: Context) = context.ratingsClickedOnSnackbar()

fun getLoadingDialog(context: Context, msg: String) = context.getLoadingDialog(msg)

fun readFromClipboard(context: Context) = context.readFromClipboard()

fun isThisAppInstalled(context: Context, packageName: String) = context.isThisAppInstalled(packageName)

fun saveDeviceWidth(activity: AppCompatActivity) = activity.saveDeviceWidth()

/**
 * The default colour is read from the dialog's own context on each call, so it follows that
 * context's theme.
 */
fun showTinted(dialog: AlertDialog, color: Int = dialog.context.getPrimaryColor()) = dialog.showTinted(color)

fun String.isImage() = isImage

fun String.isVideo() = isVideo

/**
 * Although it reads without parentheses, the check still runs on each access.
 */
val CachedDocumentFile.isOlderThan26Hours get() = isOlderThan26Hours()

/**
 * A getter, so each read calls getCurrentTime again instead of keeping the first value.
 */
val currentTime get() = getCurrentTime()

/**
 * The receiver is the first operand: now.getTimeDifferenceInHours(modified) is
 * getTimeDifferenceInHours(now, modified).
 */
fun Long.getTimeDifferenceInHours(lastModified: Long) = getTimeDifferenceInHours(this, lastModified)
