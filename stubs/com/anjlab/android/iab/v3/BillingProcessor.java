/* Stand-in for anjlab's android-inapp-billing-v3 BillingProcessor (Play Billing; nothing is sold
 * here): nothing is ever purchased, so isPurchased answers false for every product; purchase()
 * reports a billing error to the handler. Only a test may mark a product bought, through
 * testPurchase (app code never calls it). */
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

public class BillingProcessor {

    /** Test hook: products a test marks as bought. */
    public static final Set<String> testPurchases = new HashSet<>();

    /** The error code purchase() reports: billing is unavailable here. */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private final IBillingHandler handler;

    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        this.handler = handler;
    }

    public static boolean isIabServiceAvailable(Context context) {
        // Always false in this stub; the library checks whether the Play Store billing service is
        // present on the device.
        return false;
    }

    public void initialize() {
        // In this stub onBillingInitialized runs before initialize returns; the library calls it
        // only after its connection to Play has been made.
        if (handler != null) handler.onBillingInitialized();
    }

    public boolean isPurchased(String productId) {
        return testPurchases.contains(productId);
    }

    public boolean purchase(Activity activity, String productId) {
        if (handler != null) handler.onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
        return false;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void release() {
    }

    /** Version X: gives up a purchase (a test's own, here). */
    public boolean consumePurchase(String productId) {
        return testPurchases.remove(productId);
    }

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }
}
