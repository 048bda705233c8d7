/* Stand-in for anjlab's android-inapp-billing-v3 TransactionDetails: a type only, since nothing is
 * ever purchased here. */
package com.anjlab.android.iab.v3;

public class TransactionDetails {
}
