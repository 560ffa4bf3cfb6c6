/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), which no registry here serves.
 * It is a store where nothing gets bought.
 */
package com.android.billingclient.api;

/** Nothing here reads what the builder is given: this store sells nothing. */
public class AcknowledgePurchaseParams {

    private AcknowledgePurchaseParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        public Builder setPurchaseToken(String purchaseToken) {
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams();
        }
    }
}
