/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), which no registry here serves.
 * It is a store where nothing gets bought.
 */
package com.android.billingclient.api;

public class BillingResult {

    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
