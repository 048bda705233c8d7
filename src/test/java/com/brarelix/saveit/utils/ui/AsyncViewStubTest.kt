/*
 * Checks that AsyncViewStub inflates its layout in the background, becomes its single child, and
 * then runs a callback that was registered before inflate was called.
 */
package com.brarelix.saveit.utils.ui

import android.app.Activity
import android.os.Looper
import com.brarelix.saveit.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AsyncViewStubTest {
    @Test
    fun inflatesItsLayoutInTheBackgroundThenRunsTheWaitingCallbacks() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val stub = AsyncViewStub(activity, null).apply { setLayoutRes(R.layout.activity_blank) }
        activity.setContentView(stub)
        var ran = false
        stub.runWhenInflated { ran = true }
        stub.inflate()
        // Polls up to 50 times, each time sleeping 20 ms and draining the main looper so work
        // posted from the background runs. After about one second it stops waiting and lets the
        // asserts report.
        repeat(50) { if (!stub.inflated) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
        assertTrue(ran)
        assertEquals(1, stub.childCount)
    }
}
