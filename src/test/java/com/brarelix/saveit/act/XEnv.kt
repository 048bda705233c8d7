package com.brarelix.saveit.act

import android.Manifest
import android.content.pm.Signature
import android.os.Environment
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/** Version X's device: storage granted, a signing certificate (not the publisher's), status files. */
object XEnv {
    val app get() = RuntimeEnvironment.getApplication()

    /** One external storage for the whole run (FileProvider keeps the roots it first saw), emptied per test. */
    private val storage = kotlin.io.path.createTempDirectory("x-external")

    fun device(grant: Boolean = true) {
        storage.toFile().listFiles()!!.forEach { it.deleteRecursively() }
        ShadowEnvironment.setExternalStorageDirectory(storage)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("0ddba110"))
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /** Files (newest last) in the folder under external storage; returns their paths. */
    fun place(folder: String, vararg names: String): List<String> {
        val dir = File(Environment.getExternalStorageDirectory(), folder).apply { mkdirs() }
        return names.mapIndexed { i, name ->
            File(dir, name).apply { writeText(name); setLastModified(1_000_000L + i * 1000) }.absolutePath
        }
    }

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms))

    /** Lets background tasks (AsyncTask) finish and their results reach the main thread. */
    fun settle(until: () -> Boolean) {
        repeat(100) { idle(); if (until()) return; Thread.sleep(20) }
    }

    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    fun dialogs(): List<AlertDialog> = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().filter { it.isShowing }
}
