/* Stand-in for Google Play Billing (needs the Play Store; not here): ProductDetailsResponseListener. */
package com.android.billingclient.api;

import androidx.annotation.NonNull;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> productDetailsList);
}
