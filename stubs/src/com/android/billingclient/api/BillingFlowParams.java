/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), which no registry here serves.
 * It is a store where nothing gets bought.
 */
package com.android.billingclient.api;

/** Nothing here reads what the builder is given: this store sells nothing. */
public class BillingFlowParams {

    private BillingFlowParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
