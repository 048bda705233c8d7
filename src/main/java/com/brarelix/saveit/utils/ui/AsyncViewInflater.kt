package com.brarelix.saveit.utils.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import b9.d_2
import com.google.android.gms.internal.measurement.n4_2
import kotlinx.coroutines.withContext
import o0.q0_2
import tg.g0_2
import tg.s1_2
import u5.g_2
import ue.i_2
import yg.s_2
import z8.q1_2

class AsyncViewInflater(view: AsyncViewStub) : LifecycleEventObserver {

    val context: Context = view.context

    /**
     * Built on first use by inflate, not when this object is constructed.
     */
    val inflaterLazy = lazy { LayoutInflater.from(context) }
    val job: s1_2 = com.bumptech.glide.d_2.a()
    val scope = d_2.a(q1_2.y(g0_2.a, job))

    init {
        when {
            !q0_2.b(view) -> n4_2.c(job)
            else -> view.addOnAttachStateChangeListener(g_2(view, this, 1))
        }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Only ON_DESTROY acts here; every other lifecycle event is ignored.
        if (event == Lifecycle.Event.ON_DESTROY) {
            job.d(null)
            n4_2.c(job)
        }
    }

    companion object {

        @JvmStatic
        suspend fun inflate(
            inflater: AsyncViewInflater,
            viewRes: Int,
            parent: ViewGroup?
        ): View = try {
            // attachToRoot is false, so parent only supplies layout params and the caller must add
            // the returned view. Only a RuntimeException triggers the retry below; other
            // throwables reach the caller.
            inflater.inflaterLazy.value.inflate(viewRes, parent, false)
        } catch (e: RuntimeException) {
            i_2.R(
                "The background thread failed to inflate.",
                "Inflation falls back to the main thread. Error message=${e.message}"
            )
            // Retry the inflation on the main thread
            withContext(s_2.a) { inflater.inflaterLazy.value.inflate(viewRes, parent, false) }
        }
    }
}
