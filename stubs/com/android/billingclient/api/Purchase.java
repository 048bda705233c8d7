/* Stand-in for Google Play Billing (needs the Play Store; not used here): Purchase. The tree
 * only passes it around (ui MainActivity.handlePurchase) and calls no billing client, so nothing
 * here reports a purchase; a test makes one with the real constructor (purchase JSON, signature). */
package com.android.billingclient.api;

import androidx.annotation.NonNull;

public class Purchase {

    public Purchase(@NonNull String originalJson, @NonNull String signature) {
    }
}
