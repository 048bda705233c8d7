/*
 * Opens the other-statuses screen with a type and a rewarded flag in its intent, the same extras
 * the main screen's drawer sends. Without a reward the screen finishes at once with a toast asking
 * for an unlock. With one it lists the business folder's statuses in its image tab, sets its
 * title, fills its ad holder and stores the type in the status_type preferences. Storage is
 * granted first so the folders can be read.
 */
package com.brarelix.saveit.activities.main

import android.content.Intent
import androidx.viewpager.widget.ViewPager
import com.brarelix.saveit.R
import com.brarelix.saveit.activities.LegacyStatuses
import com.brarelix.saveit.activities.LegacyStatuses.idleUntil
import com.brarelix.saveit.adapter.TabPagerAdapter
import com.brarelix.saveit.fragments.LegacyStatusFragment
import com.brarelix.saveit.utils.constants.Constants
import com.brarelix.saveit.utils.ui.ads.AdContainerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OtherStatusesTest {
    private fun open(type: String, rewarded: Boolean) = Robolectric.buildActivity(
        OtherStatuses::class.java,
        Intent(RuntimeEnvironment.getApplication(), OtherStatuses::class.java).putExtra("type", type).putExtra("isRewarded", rewarded)
    ).setup().visible().get()

    @Test
    fun unpaidStatusesCloseWithANotice() {
        LegacyStatuses.grant()
        // The ps type with rewarded false finishes during setup, and the toast names what must be
        // bought.
        assertTrue(open("ps", rewarded = false).isFinishing)
        assertEquals("Please 'Unlock' Parallel Space Statuses by Purchasing!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aRewardedVisitListsTheBusinessStatusesUnderABanner() {
        LegacyStatuses.grant()
        // One file goes in the business folder and one in the main folder. Only w4b.jpg may be
        // listed, which shows the screen reads the business path.
        LegacyStatuses.add("w4b.jpg", dir = Constants.business_Path); LegacyStatuses.add("normal.jpg")
        val others = open("business", rewarded = true)
        val images = (others.findViewById<ViewPager>(R.id.viewPager).adapter as TabPagerAdapter).getItem(0) as LegacyStatusFragment
        idleUntil { images.myLegacyAdapter?.itemCount == 1 }
        assertEquals("Business Statuses", others.supportActionBar!!.title)
        assertEquals("w4b.jpg", File(images.myLegacyAdapter!!.statusList[0]).name)
        // newAdView must be set once the screen is visible, meaning the banner holder was filled.
        assertNotNull(others.findViewById<AdContainerView>(R.id.adHolder).newAdView)
        assertEquals("business", others.getSharedPreferences("status_type", 0).getString("type", null))
    }
}
