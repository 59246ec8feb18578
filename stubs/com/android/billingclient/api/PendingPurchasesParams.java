/*
 * Stand-in for the Play billing client (com.android.billingclient:billing), which no registry
 * here serves. It holds only what the app calls. The store is never reached: it answers unpaid,
 * with no purchases, and only a test's own call (BillingClient.setPurchasesForTest) sets any.
 */
package com.android.billingclient.api;

public final class PendingPurchasesParams {
    public static final class Builder {
        public Builder enableOneTimeProducts() {
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
