/*
 * Gives Java callers a plain string pair for Crashlytics keys and analytics properties, plus a
 * static launcher whose coroutines run on the IO dispatcher for the life of the process.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

// A key-value pair and the app start's coroutine launcher, as the Java callers name them.

/** A pair of strings: a Crashlytics key or analytics user property and its value. */
class KeyValue(@JvmField val key: String, @JvmField val value: String)

/** Launches app start work off the main thread, in a scope that lives as long as the process. */
object CoroutineLauncher {
    /**
     * Because of the SupervisorJob, a failing coroutine doesn't cancel its siblings or the scope;
     * nothing ever cancels this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @JvmStatic
    fun launch(block: suspend CoroutineScope.() -> Unit): Job = scope.launch(block = block)
}
