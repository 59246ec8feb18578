/*
 * Stand-in for the Play billing client (com.android.billingclient:billing), which no registry
 * here serves. It holds only what the app calls. The store is never reached: it answers unpaid,
 * with no purchases, and only a test's own call (BillingClient.setPurchasesForTest) sets any.
 */
package com.android.billingclient.api;

import java.util.List;

/**
 * The store's details of one subscription product, under the name the app's code gives it:
 * b() is the product id and d() its offers (e_2).
 */
public final class f_2 {
    /** One offer: a() its offer id (null for the base plan), b() its token, c() its phases. */
    public static final class e_2 {
        private final String offerId;
        private final String offerToken;
        private final d_2 phases;

        public e_2(String offerId, String offerToken, d_2 phases) {
            this.offerId = offerId;
            this.offerToken = offerToken;
            this.phases = phases;
        }

        public String a() {
            return offerId;
        }

        public String b() {
            return offerToken;
        }

        public d_2 c() {
            return phases;
        }
    }

    /** The pricing phases of an offer, a() listing them (c_2). */
    public static final class d_2 {
        private final List<c_2> phases;

        public d_2(List<c_2> phases) {
            this.phases = phases;
        }

        public List<c_2> a() {
            return phases;
        }
    }

    /** One pricing phase: its price, and c() how it recurs (1: renews for as long as it lasts). */
    public static final class c_2 {
        private final long amountMicros;
        private final String currency;
        private final int recurrence;

        public c_2(long amountMicros, String currency, int recurrence) {
            this.amountMicros = amountMicros;
            this.currency = currency;
            this.recurrence = recurrence;
        }

        public long getAmountMicros() {
            return amountMicros;
        }

        public String getCurrency() {
            return currency;
        }

        public int c() {
            return recurrence;
        }
    }

    private final String productId;
    private final List<e_2> offers;

    public f_2(String productId, List<e_2> offers) {
        this.productId = productId;
        this.offers = offers;
    }

    public String b() {
        return productId;
    }

    public List<e_2> d() {
        return offers;
    }
}
