/*
 * Plain types with no behavior of their own, except AdDelay, whose toMillis turns days into
 * milliseconds.
 */
package unnamed

import android.app.Application
import com.brarelix.aoa.base.BaseAdManager
import java.util.concurrent.TimeUnit

// The parts com.brarelix.aoa.base.BaseAdManager (the app-open ad manager's base) is built from.

/** A class made with the Application. */
abstract class AppAwareBase(application: Application)

/** The app-open ad manager's settings; the code sets none. */
class AdConfig

/** How long after the app's first start app-open ads wait: [amount] days (the code's only unit, 1). */
data class AdDelay(val amount: Int, val unit: Int) {
    /**
     * unit is ignored and days are always assumed; for example, AdDelay(1, 1) gives 86,400,000 ms.
     */
    fun toMillis() = TimeUnit.DAYS.toMillis(amount.toLong())

    companion object {
        // A zero delay, whose toMillis is 0.
        @JvmField
        val NONE = AdDelay(0, 0)
    }
}

/** Watches the activities the manager would show its ad over; its callers give it no job of its own. */
class AdLifecycleObserver(private val manager: BaseAdManager)

/** Told when an ad load ends; nothing sets one. */
interface LoadListener

/** Told when an ad is shown; nothing sets one. */
interface ShowListener

/** What androidx.startup's StartupException reads as; the int is a Kotlin default-arguments mask. */
class InitializationException(message: String, mask: Int) : RuntimeException(message)
