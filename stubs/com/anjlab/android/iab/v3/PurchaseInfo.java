/* Stand-in for anjlab's android-inapp-billing-v3 PurchaseInfo: a purchase's response data and its
 * Play signature (nothing is ever purchased here). */
package com.anjlab.android.iab.v3;

public class PurchaseInfo {
    public final String responseData;
    public final String signature;

    public PurchaseInfo(String responseData, String signature) {
        this.responseData = responseData;
        this.signature = signature;
    }
}
