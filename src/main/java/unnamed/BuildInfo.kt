/*
 * Gathers SDK level checks, debug flags, event logging and three Remote Config booleans behind
 * static methods that Java can call. Several methods are aliases: isSdkAtLeast and isAtLeastSdk
 * call isAtLeast, trackEvent and logEvent both call Logger.logEvent, and isDebugBuild calls
 * isDebug, so changing the target changes every alias. The Remote Config flags read false until a
 * value is fetched or given a default. The two @JvmField lazies expose the Lazy object itself to
 * Java.
 */
package unnamed

import android.os.Build
import com.brarelix.saveit.BuildConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/** Build and SDK checks, and the remote flags the screens read. */
object BuildInfo {

    /**
     * On API 30, isAtLeast(30) is true and isAtLeast(31) is false.
     */
    @JvmStatic
    fun isAtLeast(sdk: Int) = Build.VERSION.SDK_INT >= sdk

    @JvmStatic
    fun isSdkAtLeast(sdk: Int) = isAtLeast(sdk)

    /** Analytics events are sent from release builds only. */
    @JvmStatic
    fun isEnabled() = !BuildConfig.DEBUG

    @JvmStatic
    fun trackEvent(event: EventParams) = Logger.logEvent(event)

    @JvmStatic
    fun logEvent(event: EventParams) = Logger.logEvent(event)

    /** Below Android 9 (Pie). */
    @JvmStatic
    fun preP() = Build.VERSION.SDK_INT < Build.VERSION_CODES.P

    /** Whether the review prompt waits for a count of askForReview calls. */
    @JvmStatic
    fun isReviewCountingEnabled() = FirebaseRemoteConfig.getInstance().getBoolean("is_review_counting_enabled")

    /** Whether that count is the short one. */
    @JvmStatic
    fun isShortReviewThreshold() = FirebaseRemoteConfig.getInstance().getBoolean("is_short_review_threshold")

    /** Whether background reminders and ad preloads keep to the productive hours (remote flag). */
    @JvmStatic
    fun isRestrictedHours() = FirebaseRemoteConfig.getInstance().getBoolean("is_restricted_hours")

    /** The app's version name, for the settings' About line. */
    @JvmField
    val versionName = lazy { BuildConfig.VERSION_NAME }

    /** The build type, which release builds add after the version name. */
    @JvmField
    val buildSuffix = lazy { BuildConfig.BUILD_TYPE }

    @JvmStatic
    fun isDebug() = BuildConfig.DEBUG

    @JvmStatic
    fun isDebugBuild() = isDebug()

    @JvmStatic
    fun isAtLeastSdk(sdk: Int) = isAtLeast(sdk)
}
