/* Stand-in for Google Play Billing (needs the Play Store; not here): BillingClient. It connects at
 * once, but the store sells nothing: product details come back as an empty list and
 * launchBillingFlow answers ITEM_UNAVAILABLE, so no purchase reaches the listener. Test hooks only:
 * testCatalog (product id -> formatted price) offers products, testPurchase is delivered to the
 * listener by launchBillingFlow for an offered product. Listeners are called at once. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public static Map<String, String> testCatalog = new HashMap<>();
    public static Purchase testPurchase;

    private final PurchasesUpdatedListener listener;

    BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public @interface BillingResponseCode {
        int OK = 0;
        int ITEM_UNAVAILABLE = 4;
    }

    public @interface ProductType {
        String INAPP = "inapp";
    }

    @NonNull
    public static Builder newBuilder(@NonNull Context context) {
        // The context is ignored here. Play Billing's builder keeps it to bind to the Play Store's
        // billing service.
        return new Builder();
    }

    public void startConnection(@NonNull BillingClientStateListener listener) {
        listener.onBillingSetupFinished(BillingResult.of(BillingResponseCode.OK));
    }

    public void queryProductDetailsAsync(@NonNull QueryProductDetailsParams params,
            @NonNull ProductDetailsResponseListener listener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            String price = testCatalog.get(product.productId);
            if (price != null) details.add(new ProductDetails(product.productId, price));
        }
        listener.onProductDetailsResponse(BillingResult.of(BillingResponseCode.OK), details);
    }

    @NonNull
    public BillingResult launchBillingFlow(@NonNull Activity activity, @NonNull BillingFlowParams params) {
        String productId = params.productDetailsParams.get(0).productDetails.getProductId();
        if (testPurchase == null || !testCatalog.containsKey(productId)) {
            return BillingResult.of(BillingResponseCode.ITEM_UNAVAILABLE);
        }
        BillingResult ok = BillingResult.of(BillingResponseCode.OK);
        listener.onPurchasesUpdated(ok, Collections.singletonList(testPurchase));
        return ok;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        @NonNull
        public Builder setListener(@NonNull PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        @NonNull
        public Builder enablePendingPurchases() {
            // Does nothing in this stub. In Play Billing, it turns on support for pending
            // purchases.
            return this;
        }

        @NonNull
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
