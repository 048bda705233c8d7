/*
 * Inflates layouts inside a coroutine scope whose job is cancelled when the stub view leaves the
 * window or, once registered as a lifecycle observer, when that lifecycle is destroyed. inflate
 * runs on the caller's dispatcher; if that inflation throws a RuntimeException, it is logged and
 * repeated on the main thread.
 */
package com.brarelix.saveit.utils.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.core.view.ViewCompat
import androidx.core.view.doOnDetach
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import unnamed.Logger

class AsyncViewInflater(view: AsyncViewStub) : LifecycleEventObserver {

    val context: Context = view.context

    /**
     * The inflater is created on first use, on whichever thread first calls inflate.
     */
    val inflaterLazy = lazy { LayoutInflater.from(context) }
    val job: Job = Job()
    @JvmField
    val scope = CoroutineScope(Dispatchers.Default + job)

    init {
        when {
            // A stub that is already detached cancels the job at once, so coroutines launched
            // later in scope start cancelled.
            !ViewCompat.isAttachedToWindow(view) -> job.cancel()
            else -> view.doOnDetach { job.cancel() }
        }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            job.cancel(null)
        }
    }

    companion object {

        @JvmStatic
        suspend fun inflate(
            inflater: AsyncViewInflater,
            viewRes: Int,
            parent: ViewGroup?
        ): View = try {
            // Passing false for attachToRoot means the parent only supplies layout params, and the
            // caller must add the view itself.
            inflater.inflaterLazy.value.inflate(viewRes, parent, false)
        } catch (e: RuntimeException) {
            Logger.log(
                "The background thread failed to inflate.",
                "Inflation falls back to the main thread. Error message=${e.message}"
            )
            // Retry the inflation on the main thread
            withContext(Dispatchers.Main) { inflater.inflaterLazy.value.inflate(viewRes, parent, false) }
        }
    }
}
