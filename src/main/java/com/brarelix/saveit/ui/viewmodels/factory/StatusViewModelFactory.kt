/*
 * Passes the tab's type and folder to each StatusObserverModel it builds, because the model's
 * constructor needs them and the default factory cannot supply them; ViewModelProvider keeps the
 * instance for its owner.
 */
package com.brarelix.saveit.ui.viewmodels.factory

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.brarelix.saveit.ui.viewmodels.StatusObserverModel

/** Makes a status tab's model for its type (0 images, 1 videos) and folder. */
class StatusViewModelFactory(
    private val application: Application,
    private val statusType: Int,
    private val directoryPath: String
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        StatusObserverModel(application, statusType, directoryPath) as T
}
