/*
 * The ViewModel lists its folder on demand into statusList. From construction until onCleared, it
 * also pushes the path of each file created in or moved into that folder to newStatus.
 */
package com.brarelix.saveit.ui.viewmodels

import android.app.Application
import android.os.FileObserver
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.brarelix.saveit.utils.extensions.isImage
import com.brarelix.saveit.utils.extensions.isVideo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * A status tab's data: the statuses of its type (0 images, 1 videos) in its folder as file paths,
 * and each file that appears in the folder while the model lives ([newStatus]).
 */
class StatusObserverModel(
    application: Application,
    private val statusType: Int,
    private val directoryPath: String
) : AndroidViewModel(application) {
    val statusList = MutableLiveData<ArrayList<String>>()
    val newStatus = MutableLiveData<String>()

    @Suppress("DEPRECATION")
    private val folderObserver = object : FileObserver(directoryPath, CREATE or MOVED_TO) {
        override fun onEvent(event: Int, path: String?) {
            // FileObserver reports on its own thread, hence postValue; names starting with "." are
            // skipped, and the relative name is joined to the folder.
            if (path != null && !path.startsWith(".")) newStatus.postValue(File(directoryPath, path).path)
        }
    }.also { if (File(directoryPath).isDirectory) it.startWatching() } // a missing folder has nothing to watch

    /** Lists the folder again, newest first; a reload after a delete lists it the same way. */
    suspend fun loadStatuses(fromDelete: Boolean) {
        // The list is assigned with setValue after the IO work returns, so this must run in a
        // main-thread coroutine.
        statusList.value = withContext(Dispatchers.IO) {
            // listFiles gives null for a missing or unreadable folder, which is read as an empty
            // list.
            File(directoryPath).listFiles().orEmpty()
                .filter { it.isFile && if (statusType == 0) it.isImage() else it.isVideo() }
                .sortedByDescending { it.lastModified() }
                .mapTo(ArrayList()) { it.path }
        }
    }

    override fun onCleared() = folderObserver.stopWatching()
}
