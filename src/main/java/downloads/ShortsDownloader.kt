/*
 * Each call starts its own background thread; nothing waits on it, and the only result is the file
 * on disk.
 */
package downloads

import android.net.Uri
import unnamed.Logger
import java.io.File
import java.io.IOException
import java.net.URL
import kotlin.concurrent.thread

object ShortsDownloader {
    /**
     * Fetches the short at [url] into [folder] (a file: URI) under its own name, off the main
     * thread. A short already there is not fetched again; a failed fetch leaves no file.
     */
    fun downloadShort(url: String, folder: Uri) {
        // A URL without a last path segment is skipped. For example, a URL ending in /v/abc.mp4 is
        // saved as abc.mp4.
        val target = File(folder.path!!, Uri.parse(url).lastPathSegment ?: return)
        if (target.exists()) return
        thread {
            try {
                target.parentFile?.mkdirs()
                URL(url).openStream().use { input -> target.outputStream().use { input.copyTo(it) } }
            } catch (e: IOException) {
                // Deleting the partly written file keeps the exists check from skipping this short
                // next time.
                target.delete()
                Logger.logError(e)
            }
        }
    }
}
