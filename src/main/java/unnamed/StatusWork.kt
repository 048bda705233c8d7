/*
 * Defines the input and the steps of bulk status work. StatusRequest reads URIs from a temporary
 * file named in the work data and turns each line into a StatusAction. A StatusAction deletes its
 * file through java.io for file URIs and through DocumentsContract for any other URI.
 * StatusFileSaver copies a status's content into the save folder. The request file is deleted once
 * it has been read, so only one StatusRequest can be built from the same input.
 */
package unnamed

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import java.io.File
import java.io.IOException
import androidx.work.Data as WorkData

/** The input of the bulk status workers (BaseStatusWorker.mData). */
typealias Data = StatusRequest

/** The SDK check the status workers call, BuildInfo.isAtLeast. */
typealias Android = BuildInfo

/** The statuses a bulk save or delete works on: one URI a line in the file the work input's "statuses" names. */
class StatusRequest(input: WorkData) {
    /**
     * Every line is read before the file is deleted. The !! throws when the "statuses" key is
     * absent, and readLines throws when the file no longer exists.
     */
    val statuses = File(input.getString("statuses")!!).run { readLines().also { delete() } }.map { StatusAction(it) }
}

/** One selected status: a file:// URI below Android 11, a document of the granted tree from then on. */
class StatusAction(val uri: String) {
    fun interface Operation {
        fun execute()
    }

    /** The delete of this status; it throws when the file or document could not be deleted. */
    fun createOperation(context: Context): Operation? = Operation {
        val target = Uri.parse(uri)
        // A file URI is deleted through its path. Any other scheme is handed to the content
        // resolver as a document URI.
        val deleted = if (target.scheme == "file") File(target.path!!).delete()
        else DocumentsContract.deleteDocument(context.contentResolver, target)
        if (!deleted) throw IOException("Could not delete $uri")
    }
}

enum class StatusType { STATUS }

/** Copies statuses into the app's save folder: the "storage" setting, by default StorySaver on external storage. */
object StatusFileSaver {
    fun saveStatus(context: Context, status: StatusAction, type: StatusType): File {
        val folder = File(
            context.defaultPreferences().getString("storage", null)
                ?: (Environment.getExternalStorageDirectory().absolutePath + "/StorySaver/")
        )
        // mkdirs also creates missing parent folders. The save goes ahead only when the folder
        // exists afterwards.
        if (!folder.isDirectory && !folder.mkdirs()) throw IOException("Cannot write to $folder")
        val source = Uri.parse(status.uri)
        // A document's last segment is its id ("primary:Android/.../name.jpg"): the name follows the last slash.
        val target = File(folder, source.lastPathSegment!!.substringAfterLast('/'))
        context.contentResolver.openInputStream(source)!!.use { input ->
            target.outputStream().use { input.copyTo(it) }
        }
        return target
    }
}
