package com.brarelix.saveit.utils.extensions

import android.app.ActivityManager
import android.content.Context
import androidx.core.content.ContextCompat
import com.brarelix.saveit.R

// The context helpers of the workers (isAppInForeground moved here from ExtensionsKt.kt, which is
// not built yet) and PrimitiveKt's JSON parse in its extension form.

@Suppress("DEPRECATION")
fun Context.isAppInForeground(): Boolean {
    val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // A null process list is treated as not in the foreground.
    val runningAppProcesses = activityManager.getRunningAppProcesses() ?: return false
    return runningAppProcesses.any { it.processName == packageName && it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND }
}

val Context.accentColor get() = ContextCompat.getColor(this, R.color.colorAccent)

fun Context.systemService(name: String): Any? = getSystemService(name)

fun String.parseJsonObject() = PrimitiveKt.parseJsonObject(this)
