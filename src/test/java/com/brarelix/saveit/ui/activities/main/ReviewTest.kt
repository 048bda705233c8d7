/*
 * Checks BaseActivity.askForReview through the review handler's preferences file. remoteDefaults
 * reaches FirebaseRemoteConfig's private defaults map by reflection so a test can switch review
 * flags, and clearRemote empties it after every test because the config instance is shared. screen
 * touches the app's reviewHandler before building FAQActivity and idles the main looper, so review
 * info is requested before any askForReview call.
 */
package com.brarelix.saveit.ui.activities.main

import android.os.Looper
import com.brarelix.saveit.app.BaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.preferences

/** askForReview, through the app's ReviewHandler and the Play review stand-in. */
@RunWith(RobolectricTestRunner::class)
class ReviewTest {
    private val app = RuntimeEnvironment.getApplication()
    private val review = preferences(app, "reviewHandler")

    /**
     * Returns the live map held by the shared instance, so entries added here change what every
     * later config read sees until clearRemote runs.
     */
    @Suppress("UNCHECKED_CAST")
    private fun remoteDefaults() = FirebaseRemoteConfig::class.java.getDeclaredField("defaults")
        .apply { isAccessible = true }.get(FirebaseRemoteConfig.getInstance()) as MutableMap<String, String>

    private fun screen(): BaseActivity {
        preferences(app, "persistedTreeUri").edit().putString("uri", "content://tree").apply()
        (app as BaseApp).reviewHandler // asks Play for the review info ahead, as the app start does
        return Robolectric.buildActivity(FAQActivity::class.java).setup().get().also { idle() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @After
    fun clearRemote() = remoteDefaults().clear()

    @Test
    fun theReviewFlowRunsAndIsRemembered() {
        // With no counting flags set, a single call runs the review flow and records
        // hasGivenReview.
        screen().askForReview("Status")
        idle()
        assertTrue(review.getBoolean("hasGivenReview", false))
    }

    @Test
    fun withCountingTheReviewWaitsForTheThreshold() {
        // With counting and the short threshold on, the first call must not record a review. The
        // second call reaches the threshold, so hasGivenReview turns true and reviewThreshold is
        // stored as 2.
        remoteDefaults() += mapOf("is_review_counting_enabled" to "true", "is_short_review_threshold" to "true")
        val screen = screen()
        screen.askForReview()
        idle()
        assertFalse(review.getBoolean("hasGivenReview", false))
        screen.askForReview()
        idle()
        assertTrue(review.getBoolean("hasGivenReview", false))
        assertEquals(2, review.getInt("reviewThreshold", 0))
    }
}
