/*
 * Small function objects run during app startup, each with an integer fixed at construction that
 * some of them use to pick a body. ProviderFactory builds BaseApp's helpers on demand. The suspend
 * tasks set up analytics and fetch early data inside a coroutine scope. The profile-installer
 * classes run the baseline profile write, execute its callbacks inline and pass its reports to
 * Logger.
 */
package unnamed

import android.content.Context
import androidx.profileinstaller.ProfileInstaller
import com.brarelix.saveit.app.BaseApp
import com.brarelix.saveit.utils.initializers.startup.AppContentPreloader
import com.brarelix.saveit.utils.initializers.startup.BaselineInstallerInitializer
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.Executor
import kotlin.coroutines.Continuation

// The lambdas of the app start, each a class whose int argument picks its body.

/** BaseApp's lazy helpers: variant n makes helper n. */
class ProviderFactory(private val app: BaseApp, private val variant: Int) : () -> Any {
    /**
     * Only variants 5 to 13 are mapped; any other value throws IllegalArgumentException, so a new
     * helper needs its own branch here. For example, variant 8 returns the local update helper.
     */
    override fun invoke(): Any = when (variant) {
        5 -> BaseApp.createUpdateHelper(app)
        6 -> BaseApp.createReviewHandler(app)
        7 -> BaseApp.createInAppPurchasesHandler(app)
        8 -> BaseApp.createLocalUpdateHelper(app)
        9 -> BaseApp.createWorkmanagerCompatHandler(app)
        10 -> BaseApp.createAppNotificationManager(app)
        11 -> BaseApp.createGlobalNotificationHelper(app)
        12 -> BaseApp.createAppwriteStickerServices(app)
        13 -> BaseApp.createStickersRepositorySingleton(app)
        else -> throw IllegalArgumentException("no provider $variant")
    }
}

/** 2: the initializers AppContentPreloader depends on. */
class DependenciesFactory(private val variant: Int) : () -> List<*> {
    /**
     * Returns the same list whatever the variant.
     */
    override fun invoke(): List<*> = AppContentPreloader.getInitializerClasses()
}

/** 0: registers the app's notification channels (API 26+). */
class ChannelRegistrar(private val manager: AppNotificationManager, private val variant: Int) : () -> Unit {
    /**
     * The channels are created on the manager instance captured at construction, at the moment the
     * lambda is invoked.
     */
    override fun invoke() = manager.createNotificationChannels()
}

/** 3: when the app is left, the app-open ad lets go of its full-screen callback. */
class ExitCallback(private val variant: Int) : () -> Unit {
    /**
     * The safe cast makes this a no-op when application is unset or is not a BaseApp.
     */
    override fun invoke() {
        (AppExitWatcher.application as? BaseApp)?.clearAdInstance()
    }
}

/** 2: the app start work that need not run on the main thread: the analytics instance. */
class OffloadTask(
    private val app: BaseApp,
    completion: Continuation<*>?,
    private val variant: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Writes a shared field, so any read of Analytics.firebaseAnalytics before this task has
        // run sees the earlier value.
        Analytics.firebaseAnalytics = FirebaseAnalytics.getInstance(app)
    }
}

/** 0: fetches ahead what the first screens ask for: the review info of the ReviewHandler. */
class PreloadTask(
    private val context: Context,
    completion: Continuation<*>?,
    private val variant: Int
) : suspend (CoroutineScope) -> Unit {
    /**
     * The property is read only for the side effect of its getter; the returned handler is
     * discarded.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        (context.applicationContext as? BaseApp)?.reviewHandler
    }
}

/** 0: writes the baseline profile; 1: moves that write to a background thread. */
class InstallTask(
    private val initializer: BaselineInstallerInitializer,
    private val context: Context,
    private val variant: Int
) : Runnable {
    override fun run() {
        // Variant 0 writes at once; every other value takes the delayed path.
        if (variant == 0) BaselineInstallerInitializer.runProfileInstall(initializer, context)
        else BaselineInstallerInitializer.runDelayedWrite(initializer, context)
    }
}

/** 2: runs the profile installer's callbacks on the calling thread. */
class InstallCallback(private val variant: Int) : Executor {
    /**
     * Runs the command synchronously on the thread that calls execute, so the callbacks never
     * switch threads.
     */
    override fun execute(command: Runnable) = command.run()
}

/** 4: logs what the profile installer reports. */
class DiagnosticCallback(private val variant: Int) : ProfileInstaller.DiagnosticsCallback {
    /**
     * Both callbacks pass the code and data to Logger unchanged, and the label tells diagnostics
     * apart from results.
     */
    override fun onDiagnosticReceived(code: Int, data: Any?) = Logger.log("ProfileInstaller diagnostic", code, data)

    override fun onResultReceived(code: Int, data: Any?) = Logger.log("ProfileInstaller result", code, data)
}
