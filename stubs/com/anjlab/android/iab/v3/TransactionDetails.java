/* Stand-in for anjlab's android-inapp-billing-v3 TransactionDetails: a type only, since nothing is
 * ever purchased here. */
package com.anjlab.android.iab.v3;

public class TransactionDetails {

    /** Version X: the purchase's signed response, which it verifies itself. */
    public final PurchaseInfo purchaseInfo;

    public TransactionDetails(PurchaseInfo purchaseInfo) {
        this.purchaseInfo = purchaseInfo;
    }
}
