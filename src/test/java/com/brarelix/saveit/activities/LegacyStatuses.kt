/*
 * Prepares the status folders from Constants for the middle-version tests and supplies a wait loop
 * for asynchronous work. grant must run before files go through FileProvider, since it also
 * empties the provider's cache. add writes files whose text is their own name, with a back-dated
 * modification time that the screens' age filters act on. place uses both to seed the main folder
 * from a directory, and the snackbar helper builds on idleUntil.
 */
package com.brarelix.saveit.activities

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import androidx.core.content.FileProvider
import com.brarelix.saveit.utils.constants.Constants
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** The middle version's status folders (Constants: WhatsApp's, Business', Parallel Space's) for tests and the start command. */
object LegacyStatuses {
    /** Storage permission granted, as the middle screens require. */
    fun grant() {
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // FileProvider keeps its roots from the first use in the JVM, when storage was another test's folder
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Writes a status file [age] seconds old into [dir]. */
    fun add(name: String, age: Int = 60, dir: String = Constants.path): File =
        File(dir, name).apply {
            parentFile!!.mkdirs()
            writeText(name)
            // Age is in seconds: the default 60 sets the time one minute before now, and 30 * 3600
            // sets it thirty hours back.
            setLastModified(System.currentTimeMillis() - age * 1000L)
        }

    /** For the start command (-Dlegacy=DIR): DIR's files become WhatsApp's statuses; storage granted. */
    fun place(source: File) {
        grant()
        // Non-files are skipped. Each file is first added with its name as text, then overwritten
        // by a copy of the real content.
        source.listFiles().orEmpty().filter { it.isFile }.forEach { add(it.name).also { f -> it.copyTo(f, true) } }
        println("-- middle-version statuses in ${Constants.path}: ${File(Constants.path).list().orEmpty().sorted()}")
    }

    /** Runs the main looper (and waits for background work) until [done], at most 10 s. */
    fun idleUntil(done: () -> Boolean) {
        // Runs up to 100 rounds of 100 ms of looper time, with 10 ms real sleeps for background
        // threads. It returns early once done is true and otherwise returns after the last round
        // without failing.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(10)
        }
    }

    /** Taps the shown Snackbar's action, with no activity to open a link (no store), and gives the toast that follows. */
    fun tapSnackbarActionWithoutAStore(host: Activity): CharSequence? {
        // checkActivities(true) makes starting an unresolvable activity throw, as on a device
        // without a store, so the screen's fallback toast is shown.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        idleUntil { host.findViewById<View>(com.google.android.material.R.id.snackbar_action) != null }
        host.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "PlayStore not Installed or is Disabled!" }
        return ShadowToast.getTextOfLatestToast()
    }
}
