/*
 * Saves, deletes and reports on media for the app: local files are copied into a folder read from
 * default shared preferences, and remote media are streamed over HTTP into a per-type subfolder.
 * Both save paths end in a media scan so the gallery sees the new file. The adapter overloads walk
 * the selected positions and pass each path to the single-file method. Other members check for a
 * running service, check storage permissions and compare a stored version number to decide on a
 * one-time dialog. The companion object sends analytics events and needs only a Context.
 */
package com.brarelix.saveit.utils.helpers

import android.Manifest
import android.app.ActivityManager
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.webkit.MimeTypeMap
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.analytics.FirebaseAnalytics
import com.brarelix.saveit.R
import com.brarelix.saveit.adapter.LegacyAdapter
import com.brarelix.saveit.services.NotificationService
import com.brarelix.saveit.utils.extensions.isThisAppInstalled
import com.brarelix.saveit.utils.extensions.saveDeviceWidth
import com.brarelix.saveit.utils.extensions.showTinted
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.commons.io.FileUtils

class HelperMethods(private val context: Context) {

    init {
        // Only an AppCompatActivity context records the device width; an application or service
        // context skips this step.
        if (context is AppCompatActivity) saveDeviceWidth(context)
    }

    fun isBusinessInstalled(): Boolean = isThisAppInstalled(context, "com.whatsapp.w4b")

    /**
     * Copies one file under a new name made of the source base name, an underscore and the current
     * millisecond time, so saving the same file twice gives two copies, e.g. a.jpg saved at time
     * 1234 becomes a_1234.jpg.
     */
    fun transfer(source: String) {
        val sourceFile = File(source)
        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        // A set "storage" preference wins; otherwise the default is a StorySaver folder at the
        // root of external storage.
        val storagePath = pref.getString(
            "storage",
            Environment.getExternalStorageDirectory().absolutePath + "/StorySaver/"
        )
        val dest = File(storagePath)
        if (!dest.exists()) dest.mkdirs()
        // A plain file sitting at the target path is removed so the directory can be created in
        // its place.
        if (!dest.isDirectory) {
            dest.delete()
            dest.mkdirs()
        }
        val destFile: File =
            File(dest.toString() + '/'.toString() + sourceFile.nameWithoutExtension + '_'.toString() + System.currentTimeMillis() + "." + sourceFile.extension)

        FileUtils.copyFile(sourceFile, destFile)
        // Dated at the save, not at the source's time that copyFile keeps.
        destFile.setLastModified(System.currentTimeMillis())
        //Media-Scan
        scanFileByMediaScanner(destFile)
    }

    fun transfer(adapter: LegacyAdapter) {
        // selectedItems holds positions into statusList; each is converted to Int and its entry
        // cast to a String path.
        for (num in adapter.selectedItems) {
            transfer(adapter.statusList[num.toInt()] as String)
        }
    }

    /**
     * Runs on the IO dispatcher, so callers must be in a coroutine; a read error deletes the file
     * and is rethrown to them.
     */
    suspend fun saveVideo(mediaUrl: String, type: String) {

        withContext(Dispatchers.IO) {
            var videoType: String
            // Any type value other than the first three falls through to the last folder name.
            videoType = if (type == "tiktok") "TikTok"
            else if (type == "instagram") "Instagram"
            else if (type == "fb") "Facebook"
            else "Twitter"

            val pref = PreferenceManager.getDefaultSharedPreferences(context)
            // Unlike transfer, a set "storage" preference replaces the whole path, so the per-type
            // subfolder only appears in the default path.
            val storagePath = pref.getString(
                "storage",
                Environment.getExternalStorageDirectory().absolutePath + "/StorySaver/" + videoType + '/'
            )
            val dest = File(storagePath)
            if (!dest.exists()) dest.mkdirs()
            if (!dest.isDirectory) {
                dest.delete()
                dest.mkdirs()
            }

            // videoType is reused as the file name prefix, e.g. type "fb" gives
            // fb_video_<millis>.<ext>.
            videoType = type + "_video"

            val connection = URL(mediaUrl).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.doOutput = false
            //Redirect Urls as well
            connection.instanceFollowRedirects = true
            // This static call also sets the process-wide default for HttpURLConnection instances
            // created later.
            HttpURLConnection.setFollowRedirects(true)
            connection.connect()

            val urlUri: Uri = Uri.parse(mediaUrl)
            // The extension is worked out from the URL text first, before any bytes are read.
            var extension = getExtension(urlUri)
            //Fall back to mp4 for TikTok when no extension is found
            if ((extension == null) && (type == "tiktok")) extension = "mp4"
            // Other media without one in the URL take it from the response's content type.
            if (extension == null) extension = connection.contentType?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it.substringBefore(';').trim()) }

            // The millisecond suffix keeps repeated downloads of one URL from overwriting each
            // other.
            val fileLocation: File =
                File(dest.toString() + '/'.toString() + videoType + '_'.toString() + System.currentTimeMillis() + "." + extension)
            fileLocation.setLastModified(System.currentTimeMillis())
            val output = FileOutputStream(fileLocation)
            try {
                val input: InputStream = connection.inputStream
                val buffer = ByteArray(2048)
                // The loop stops as soon as read returns a count that is not positive, including
                // -1 at end of stream.
                var count: Int = input.read(buffer)
                while (count > 0) {
                    output.write(buffer, 0, count)
                    count = input.read(buffer)
                }
            } catch (e: Exception) {
                // A download cut short leaves no partial file behind.
                fileLocation.delete(); throw e
            } finally {
                // Runs on success and failure alike, so the stream and connection are released
                // even after the rethrow above.
                output.close()
                connection.disconnect()
            }
            scanFileByMediaScanner(fileLocation)
        }
    }

    /**
     * Maps a URI to an extension through its MIME type: content URIs ask the ContentResolver, and
     * other URIs take the extension from the URL text, look up its MIME type and turn that back
     * into an extension.
     */
    private fun getExtension(uri: Uri): String? {
        val mimeType: String? = if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            val contentResolver = context.contentResolver
            contentResolver.getType(uri)
        } else {
            val fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
            // Lowercasing with Locale.ROOT keeps the lookup independent of the device language,
            // e.g. "MP4" becomes "mp4".
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                fileExtension.lowercase(
                    Locale.ROOT
                )
            )
        }
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType ?: "")
    }

    fun delete(adapter: LegacyAdapter) {
        // The Boolean result of each single delete is dropped, so a failed delete does not stop
        // the loop.
        for (num in adapter.selectedItems) {
            delete(adapter.statusList[num.toInt()] as String)
        }
    }

    /**
     * Returns false when the file was not removed, for instance when nothing exists at path.
     */
    fun delete(path: String): Boolean {
        return File(path).delete()
    }

    private fun scanFileByMediaScanner(file: File) {
        // The MIME type is guessed from the file extension; the completion callback only logs the
        // path and content URI.
        MediaScannerConnection.scanFile(
            context, arrayOf(file.absolutePath), arrayOf(
                MimeTypeMap
                    .getSingleton().getMimeTypeFromExtension(file.extension)
            )
        ) { path, uri ->
            Log.d("StatusSaver", "onScanCompleted() -> Saved File Path = $path, Uri = $uri")
        }
        // The scan broadcast is sent in addition to the direct scan request above.
        val intent = Intent(
            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
            Uri.fromFile(file)
        )
        context.sendBroadcast(intent)
    }

    //To check if service is running
    fun isMyServiceRunning(): Boolean {
        val manager: ActivityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as
                ActivityManager
        // Compares each running service's class name with NotificationService and returns on the
        // first match.
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (NotificationService::class.java.name == service.service.className) {
                return true
            }
        }
        return false
    }

    //Check & Show Whats New
    fun checkIfNewVersion() {
        val packageName = context.packageName
        //Get Versions
        val preferences = context.getSharedPreferences("myapp", Context.MODE_PRIVATE)

        // A first run reads 0, so any positive installed version shows the dialog once.
        val versionNumberPrefs = preferences.getInt("version_number", 0)
        val versionNumber = try {
            val pInfo = context.packageManager.getPackageInfo(packageName, 0)
            // On API 28 and above the long version code is cut to an Int.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo.longVersionCode.toInt()
            else pInfo.versionCode
        } catch (e: Exception) {
            // A failed lookup gives 0, which never exceeds the stored value, so no dialog follows.
            0
        }

        if (versionNumber > versionNumberPrefs) {
            // The new number is stored before the dialog opens, so the dialog appears at most once
            // per version.
            preferences.edit().putInt("version_number", versionNumber).apply()
            showWhatsNewDialog()
        }
    }

    private fun showWhatsNewDialog() {
        val dialogView: View = View.inflate(context, R.layout.dialog_whats_new, null)

        // The dialog is not cancelable, so only the positive button closes it.
        val builder = MaterialAlertDialogBuilder(context)
            .setTitle(
                """
            Whats New
            """.trimIndent()
            )
            .setCancelable(false)
            .setView(dialogView)
            .setPositiveButton("Great!") { dialog, _ ->
                dialog.dismiss()
            }
        builder.create().showTinted()
    }

    //Checks if perms granted
    fun arePermsGranted(): Boolean {
        val READ_EXTERNAL_PERM = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        val WRITE_EXTERNAL_PERM = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        // Read and write storage permissions must both be granted; either one missing returns
        // false.
        return READ_EXTERNAL_PERM == PackageManager.PERMISSION_GRANTED &&
                WRITE_EXTERNAL_PERM == PackageManager.PERMISSION_GRANTED

    }

    companion object {
        /**
         * Each log method builds a Bundle and sends it under the event name shown; the first three
         * methods share one event name and differ only in their parameters.
         */
        fun logGamezopTabEvent(context: Context) {
            val bundle = Bundle()
            bundle.putString("event_type", "event_tab")
            FirebaseAnalytics.getInstance(context).logEvent("gamezop_event", bundle)
        }

        fun logGamezopIconEvent(context: Context) {
            val bundle = Bundle()
            bundle.putString("event_type", "event_icon")
            FirebaseAnalytics.getInstance(context).logEvent("gamezop_event", bundle)
        }

        fun logGamezopEngagementDifference(context: Context, diff: Long) {

            // Splits diff into whole minutes and leftover seconds, e.g. 125000 ms gives 2 min and
            // 125 − 120 = 5 sec, shown as "02 min, 05 sec".
            val gamezopEngagementTime = String.format(
                "%02d min, %02d sec",
                TimeUnit.MILLISECONDS.toMinutes(diff), TimeUnit.MILLISECONDS.toSeconds(diff)
                        - TimeUnit.MINUTES.toSeconds(
                    TimeUnit.MILLISECONDS
                        .toMinutes(diff)
                )
            )

            val bundle = Bundle()
            bundle.putString("approx_engagement_time", gamezopEngagementTime)
            FirebaseAnalytics.getInstance(context).logEvent("gamezop_event", bundle)
        }

        fun logTabsFirebaseEvent(context: Context, tab: String) {
            val bundle = Bundle()
            // tab is embedded in the value, e.g. "home" becomes "home_tab".
            bundle.putString("event_type", "${tab}_tab")
            FirebaseAnalytics.getInstance(context).logEvent("tabs_event", bundle)
        }
    }
}
