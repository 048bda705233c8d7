/* Stand-in for Google Play Billing (needs the Play Store; not here): BillingResult, a response code. */
package com.android.billingclient.api;

/**
 * Holds only a response code in this stub; Play Billing's BillingResult also carries a debug
 * message.
 */
public final class BillingResult {
    private final int responseCode;

    private BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    static BillingResult of(int responseCode) {
        return new BillingResult(responseCode);
    }

    public int getResponseCode() {
        return responseCode;
    }
}
