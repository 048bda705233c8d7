/*
 * Function objects for AsyncViewStub: a factory for its inflater, a callback that passes the
 * inflated view back to the stub, and a suspend task that inflates a layout and delivers the view
 * on the main thread. InflateTask ties them together by calling the inflater and then switching to
 * Dispatchers.Main before invoking the callback.
 */
package unnamed

import android.view.View
import com.brarelix.saveit.utils.ui.AsyncViewInflater
import com.brarelix.saveit.utils.ui.AsyncViewStub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation

// The lambdas of utils/ui/AsyncViewStub.

/** A callback with no arguments. */
fun interface Action {
    fun invoke()
}

/** 2: the stub's inflater. */
class AsyncViewInflaterFactory(private val variant: Int, private val stub: AsyncViewStub) : () -> AsyncViewInflater {
    override fun invoke() = AsyncViewInflater(stub)
}

/** The reference `stub::onViewInflated`. */
class ViewInflatedCallback(
    arity: Int,
    flags: Int,
    owner: Class<*>,
    private val stub: AsyncViewStub,
    name: String,
    signature: String
) : (View) -> Unit {
    /**
     * Only stub is stored; the other constructor arguments describe the reference and are not
     * kept.
     */
    override fun invoke(view: View) = stub.onViewInflated(view)
}

/** Inflates [layoutRes] off the main thread, then hands the view to [callback] on the main thread. */
class InflateTask(
    private val inflater: AsyncViewInflater,
    private val layoutRes: Int,
    private val stub: AsyncViewStub,
    private val callback: (View) -> Unit,
    completion: Continuation<*>?,
    private val variant: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val view = AsyncViewInflater.inflate(inflater, layoutRes, stub)
        // Views must be handled on the main thread, so the callback is dispatched there wherever
        // inflate ran, and the coroutine suspends until the callback returns.
        withContext(Dispatchers.Main) { callback(view) }
    }
}
