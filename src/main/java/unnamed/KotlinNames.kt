package unnamed

import android.content.pm.PackageManager
import android.os.Build
import androidx.annotation.RequiresApi
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.Executor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

// Kotlin library calls (lazy, Pair, stdlib and coroutine helpers) as the Java callers name them.

/** kotlin.Lazy built by `lazy {}` (kotlin's SynchronizedLazyImpl is internal). */
open class LazyValue<T>(initializer: () -> T) : Lazy<T> by lazy(initializer)

open class LazyImpl<T>(initializer: () -> T) : LazyValue<T>(initializer)

class SynchronizedLazy<T>(initializer: () -> T) : LazyImpl<T>(initializer)

/** A pair of strings: a Crashlytics key or analytics user property and its value. */
class KeyValue(@JvmField val key: String, @JvmField val value: String)

object NullChecks {
    /** What reading an unset `lateinit` property throws. */
    @JvmStatic
    fun throwUninitialized(propertyName: String): Nothing =
        throw UninitializedPropertyAccessException("lateinit property $propertyName has not been initialized")
}

object Strings {
    @JvmStatic
    fun contains(text: String, other: String, ignoreCase: Boolean) = text.contains(other, ignoreCase)
}

object ArrayUtils {
    @JvmStatic
    fun <T> listOf(elements: Array<T>): List<T> = elements.asList()

    @JvmStatic
    fun <T> asList(elements: Array<T>): List<T> = elements.asList()
}

object PackageFlags {
    @JvmStatic
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    fun getDefault(): PackageManager.PackageInfoFlags = PackageManager.PackageInfoFlags.of(0)
}

/**
 * androidx.profileinstaller.ProfileInstaller.writeProfile: the four-argument form is package-private
 * there; its public three-argument form is the same call with forceWriteProfile false, which is what
 * the callers pass.
 */
object ProfileInstaller {
    @JvmStatic
    fun writeProfile(
        context: android.content.Context,
        executor: Executor,
        diagnostics: androidx.profileinstaller.ProfileInstaller.DiagnosticsCallback,
        forceWriteProfile: Boolean
    ) {
        androidx.profileinstaller.ProfileInstaller.writeProfile(context, executor, diagnostics)
    }
}

object IoDispatchers {
    @JvmField
    val io: CoroutineDispatcher = Dispatchers.IO
}

/** Dispatchers.Main. */
class MainDispatcher(private val main: MainCoroutineDispatcher) : MainCoroutineDispatcher() {
    override val immediate: MainCoroutineDispatcher get() = main.immediate
    override fun isDispatchNeeded(context: CoroutineContext) = main.isDispatchNeeded(context)
    override fun dispatch(context: CoroutineContext, block: Runnable) = main.dispatch(context, block)
}

object DispatchersHolder {
    @JvmField
    val dispatcher = MainDispatcher(Dispatchers.Main)
}

object Scopes {
    @JvmStatic
    fun createScope(context: CoroutineContext): CoroutineScope = CoroutineScope(context)
}

/** scope.launch(context, start, block); mask bit 1 and 2 mean context and start take their defaults. */
object Coroutines {
    @JvmStatic
    fun launch(
        scope: CoroutineScope,
        context: CoroutineContext?,
        start: CoroutineStart?,
        block: suspend CoroutineScope.() -> Unit,
        mask: Int
    ): Job = scope.launch(
        if (mask and 1 != 0 || context == null) EmptyCoroutineContext else context,
        if (mask and 2 != 0 || start == null) CoroutineStart.DEFAULT else start,
        block
    )
}

/** Launches app start work off the main thread, in a scope that lives as long as the process. */
object CoroutineLauncher {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @JvmStatic
    fun launch(block: suspend CoroutineScope.() -> Unit): Job = scope.launch(block = block)
}
