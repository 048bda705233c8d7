/* Stand-in for Google Play Billing (needs the Play Store; not here): Purchase, read from its purchase
 * JSON as Play gives it ("productId", "purchaseState" 0 = purchased, 4 = pending). Nothing here
 * makes one; a test does with the real constructor. */
package com.android.billingclient.api;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public class Purchase {
    private final JSONObject json;

    /**
     * The signature argument is dropped in this stub; Play Billing's Purchase keeps it and returns
     * it from getSignature().
     */
    public Purchase(@NonNull String originalJson, @NonNull String signature) throws JSONException {
        this.json = new JSONObject(originalJson);
    }

    @NonNull
    public List<String> getProducts() {
        return Collections.singletonList(json.optString("productId"));
    }

    public int getPurchaseState() {
        switch (json.optInt("purchaseState", 1)) {
            case 0: return PurchaseState.PURCHASED;
            case 4: return PurchaseState.PENDING;
            default: return PurchaseState.UNSPECIFIED_STATE;
        }
    }

    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }
}
