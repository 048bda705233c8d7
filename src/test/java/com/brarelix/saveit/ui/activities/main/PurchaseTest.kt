/*
 * Tests the remove-ads purchase through app.billingManager against BillingClient's static
 * testCatalog and testPurchase. resetStore empties both after every test so that no catalogue or
 * purchase leaks into the next one. buyRemoveAds installs a one-product catalogue and the purchase
 * to return, then builds MainActivity with a folder and notification permission in place. It
 * checks the listed price, starts the purchase and drains the main looper, so the purchase
 * callback and the screen's reaction have run before the activity is returned.
 */
package com.brarelix.saveit.ui.activities.main

import android.Manifest
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.brarelix.saveit.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.BillingProduct
import unnamed.billingManager
import unnamed.preferences
import unnamed.purchaseStore

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Resets to an empty map rather than null, which is the state theStoreHereSellsNothing relies
     * on to find no price.
     */
    @After
    fun resetStore() {
        BillingClient.testCatalog = HashMap()
        BillingClient.testPurchase = null
    }

    /**
     * The price check runs after setup, so the catalogue set on the first line must already be in
     * place when the billing manager queries it.
     */
    private fun buyRemoveAds(purchaseJson: String): MainActivity {
        BillingClient.testCatalog = mapOf("remove_ads" to "$1.99")
        BillingClient.testPurchase = Purchase(purchaseJson, "")
        preferences(app, "persistedTreeUri").edit().putString("uri", "content://statuses/tree/x").apply()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("$1.99", app.billingManager.getPrice(BillingProduct.REMOVE_ADS))
        app.billingManager.purchase(controller.get(), BillingProduct.REMOVE_ADS)
        shadowOf(Looper.getMainLooper()).idle()
        return controller.get()
    }

    @Test
    fun theStoreHereSellsNothing() {
        // The activity is only created, not set up, since purchase merely needs an activity to
        // launch from.
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        // With an empty catalogue there is no price, and the purchase leaves the stored ad flag
        // false.
        assertNull(app.billingManager.getPrice(BillingProduct.REMOVE_ADS))
        app.billingManager.purchase(activity, BillingProduct.REMOVE_ADS)
        assertFalse(app.purchaseStore().isAdRemoved())
    }

    @Test
    fun aPurchasedRemoveAdsIsStoredAndTheHomeScreenComesBackWithoutAds() {
        // A purchase with purchaseState 0 must be stored as ads removed, and the home screen must
        // come back without the remove-ads item and with an empty ad container.
        val main = buyRemoveAds("""{"productId":"remove_ads","purchaseState":0}""")
        assertTrue(app.purchaseStore().isAdRemoved())
        assertNull(main.activityBinding.navigationView.menu.findItem(R.id.rads))
        assertEquals(0, main.activityBinding.adContainerViewHolder.childCount)
    }

    @Test
    fun aPendingPurchaseRemovesNothing() {
        // A purchase with purchaseState 4 must leave the flag false and keep the remove-ads item
        // in the drawer.
        val main = buyRemoveAds("""{"productId":"remove_ads","purchaseState":4}""")
        assertFalse(app.purchaseStore().isAdRemoved())
        assertTrue(main.activityBinding.navigationView.menu.findItem(R.id.rads) != null)
    }
}
