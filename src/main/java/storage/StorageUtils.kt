/*
 * Builds a file: URI from a path, using the stored setting as given; File drops the default path's
 * trailing slash.
 */
package storage

import android.content.Context
import android.net.Uri
import android.os.Environment
import unnamed.defaultPreferences
import java.io.File

object StorageUtils {
    /** The folder saved media go to: the "storage" setting, by default StorySaver on external storage. */
    fun savedMediaStorageUri(context: Context): Uri = Uri.fromFile(
        File(context.defaultPreferences().getString("storage", null) ?: (Environment.getExternalStorageDirectory().absolutePath + "/StorySaver/"))
    )
}
