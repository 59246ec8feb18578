/*
 * Holds what the billing layer knows about one subscription product: its declared period, the
 * record chosen from purchase details, and a cached billing purchase with an optional expiry.
 * SubscriptionManager keeps one instance per product id. It feeds each instance through
 * updateDetails, updatePurchase, setConfig and setCooldown, and reads status and entitlement back.
 * The update methods return true only when the held data changed, so callers can merge results
 * with |=. The nested enums cover period parsing and status values, and the nested classes keep
 * the best record and the cached purchase.
 */
package app.seldevo;

import com.android.billingclient.api.Purchase;

import com.opera.max.util.Clock;

import app.seldevo.PaymentsManager.GooglePlayProduct;
import app.seldevo.PaymentsManager.PaymentProduct;
import app.seldevo.PaymentsManager.PurchaseRecord;

import java.util.List;

public class ProductState {
    private final SubscriptionPeriod task;
    private ProductDetails details;
    private CachedPurchase cached;
    /**
     * Set on each reload. It is only read by isEntitled, and only when there is no cached
     * purchase.
     */
    private boolean restored;

    ProductState(final SubscriptionPeriod task) {
        this.task = task;
    }

    /**
     * SubscriptionManager uses this value as the key to find the state for an incoming billing
     * object.
     */
    static String getToken(final com.android.billingclient.api.f_2 product) {
        return product.b();
    }

    static String getFirstSku(final Purchase purchase) {
        // Returns the product only when the purchase lists exactly one; zero products or several
        // give null.
        return purchase.getProducts().size() == 1 ? purchase.getProducts().get(0) : null;
    }

    CachedPurchase getCachedPurchase() {
        return cached;
    }

    SubscriptionPeriod getTask() {
        return task;
    }

    ProductDetails getDetails() {
        return details;
    }

    /**
     * With details, the best record's auto-renew flag decides Active versus Canceled. Without
     * details, a cached purchase gives Available and nothing gives Unknown. Unsupported and
     * NotInList never come from here.
     */
    SubscriptionStatus getStatus() {
        if (details != null) {
            return details.isFree() ? SubscriptionStatus.Active : SubscriptionStatus.Canceled;
        } else {
            return cached != null ? SubscriptionStatus.Available : SubscriptionStatus.Unknown;
        }
    }

    /**
     * With no cached purchase, this is true unless restored is set. With one, it is true only once
     * the cooldown has run out, which needs a positive duration set through setCooldown.
     */
    boolean isEntitled() {
        if (cached == null) {
            return !restored;
        } else {
            return cached.isExpired();
        }
    }

    /**
     * Drops both the details and the cached purchase but keeps the period and the restored flag.
     * Returns false when there was nothing to drop.
     */
    boolean clear() {
        if (details == null && cached == null) {
            return false;
        } else {
            details = null;
            cached = null;
            return true;
        }
    }

    void setRestored(final boolean restored) {
        this.restored = restored;
    }

    /**
     * Does nothing without a cached purchase, and setDuration ignores values that are not
     * positive.
     */
    void setCooldown(final long cooldown) {
        if (cached != null) {
            cached.setDuration(cooldown);
        }
    }

    /**
     * Null data drops the details; otherwise they are created or updated. Returns true on
     * creation, on a drop, or when the chosen best record changes. Replacing the list while
     * keeping the same best record returns false.
     */
    boolean updateDetails(final List<PurchaseRecord> data, final PaymentProduct config) {
        if (data != null) {
            if (details == null) {
                details = new ProductDetails(data, config);
                return true;
            } else {
                return details.update(data, config);
            }
        } else {
            if (details != null) {
                details = null;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Follows the same pattern as updateDetails. An existing cached purchase is refreshed, which
     * also restarts its cooldown clock.
     */
    boolean updatePurchase(final PurchaseInfo purchase) {
        if (purchase != null) {
            if (cached == null) {
                cached = new CachedPurchase(purchase);
                return true;
            } else {
                return cached.refresh(purchase);
            }
        } else {
            if (cached != null) {
                cached = null;
                return true;
            } else {
                return false;
            }
        }
    }

    void setConfig(final PaymentProduct config) {
        if (details != null) {
            details.refresh(config);
        }
    }

    /**
     * Declaration order runs from shortest to longest, and compareDuration relies on it.
     * SD_4_weeks sorts before SD_30_days, which sorts before SD_1_month.
     */
    public enum SubscriptionPeriod {
        SD_5_minutes, SD_10_minutes, SD_15_minutes, SD_30_minutes,
        SD_1_week, SD_4_weeks, SD_30_days, SD_1_month,
        SD_3_months, SD_6_months, SD_9_months, SD_1_year, SD_18_months, SD_2_years, SD_3_years;

        /**
         * Accepts ISO 8601 duration strings, some with two spellings: P12M and P1Y both give
         * SD_1_year. Minute periods have no string form, and null or unknown input gives null.
         */
        static SubscriptionPeriod parse(final String duration) {
            if (duration == null) {
                return null;
            }
            switch (duration) {
                case "P30D":
                    return SD_30_days;
                case "P1W":
                    return SD_1_week;
                case "P4W":
                    return SD_4_weeks;
                case "P1M":
                    return SD_1_month;
                case "P3M":
                    return SD_3_months;
                case "P6M":
                    return SD_6_months;
                case "P9M":
                    return SD_9_months;
                case "P18M":
                case "P1Y6M":
                    return SD_18_months;
                case "P1Y":
                case "P12M":
                    return SD_1_year;
                case "P24M":
                case "P2Y":
                    return SD_2_years;
                case "P36M":
                case "P3Y":
                    return SD_3_years;
                default:
                    return null;
            }
        }

        /**
         * Maps a period to a minute period. One month or shorter gives 5 minutes, three months
         * gives 10, six months gives 15, and anything longer gives 30. Minute periods map to
         * themselves.
         */
        private SubscriptionPeriod toTrialPeriod() {
            switch (this) {
                case SD_1_month:
                case SD_30_days:
                case SD_1_week:
                case SD_4_weeks:
                    return SD_5_minutes;
                case SD_3_months:
                    return SD_10_minutes;
                case SD_6_months:
                    return SD_15_minutes;
                case SD_9_months:
                case SD_1_year:
                case SD_18_months:
                case SD_2_years:
                case SD_3_years:
                    return SD_30_minutes;
                default:
                    return this;
            }
        }

        int compareDuration(final SubscriptionPeriod other) {
            return Integer.compare(this.ordinal(), other.ordinal());
        }

        /**
         * Counts whole months only; weeks, 30 days and minute periods give 0.
         */
        int monthCount() {
            switch (this) {
                case SD_1_month:
                    return 1;
                case SD_3_months:
                    return 3;
                case SD_6_months:
                    return 6;
                case SD_9_months:
                    return 9;
                case SD_1_year:
                    return 12;
                case SD_18_months:
                    return 18;
                case SD_2_years:
                    return 24;
                case SD_3_years:
                    return 36;
            }
            return 0;
        }

        SubscriptionPeriod resolve(final boolean trial) {
            return trial ? toTrialPeriod() : this;
        }

    }

    public enum SubscriptionStatus {
        Active, Canceled, Available, Unknown, Unsupported, NotInList;

        public boolean isActive() {
            return this == Active;
        }

        public boolean isAvailable() {
            return this == Available;
        }

        public boolean isCanceled() {
            return this == Canceled;
        }

        public boolean isNotInList() {
            return this == NotInList;
        }

        public boolean isUnsupported() {
            return this == Unsupported;
        }
    }

    static class ProductDetails {
        private PurchaseRecord best;
        private List<PurchaseRecord> skus;

        private ProductDetails(final List<PurchaseRecord> data, final PaymentProduct config) {
            skus = data;
            best = pickBest(data, config);
        }

        /**
         * data must not be empty. Returns the first record, in list order, that the config's
         * product matches. If none match, it returns the record with the latest purchase time, and
         * ties keep the earlier record. Example: purchase times 10, 30, 20 with no match pick the
         * second record. If the config yields no product, no record is eligible.
         */
        private static PurchaseRecord pickBest(final List<PurchaseRecord> data, final PaymentProduct config) {
            final GooglePlayProduct product = GooglePlayProduct.asGooglePlay(config);
            PurchaseRecord first = data.get(0);
            if (isEligible(product, first)) {
                return first;
            } else {
                for (int i = 1; i < data.size(); i += 1) {
                    PurchaseRecord next = data.get(i);
                    if (isEligible(product, next)) {
                        return next;
                    }
                    if (next.getPurchaseTime() > first.getPurchaseTime()) {
                        first = next;
                    }
                }
                return first;
            }
        }

        private static boolean isEligible(final GooglePlayProduct product, final PurchaseRecord record) {
            return product != null && product.matchesProduct(record.getProductId(), record.getToken(), record.getPackageName());
        }

        /**
         * Compares with isSameAs, so a new but equivalent record leaves best unchanged and returns
         * false.
         */
        private boolean refresh(final PaymentProduct config) {
            PurchaseRecord product = pickBest(skus, config);
            if (!best.isSameAs(product)) {
                best = product;
                return true;
            } else {
                return false;
            }
        }

        private boolean update(final List<PurchaseRecord> data, final PaymentProduct config) {
            skus = data;
            return refresh(config);
        }

        /**
         * The text getters read the best record's fields as shown: price text is the package name,
         * period text is the token, and the token is the product id.
         */
        String getPriceText() {
            return best.getPackageName();
        }

        String getPeriodText() {
            return best.getToken();
        }

        String getToken() {
            return best.getProductId();
        }

        /**
         * True when the best record is auto-renewing; getStatus reads this as Active.
         */
        boolean isFree() {
            return best.isAutoRenewing();
        }
    }

    /**
     * A purchase plus an optional expiry window measured from its last refresh. A duration of 0
     * means it never expires.
     */
    static class CachedPurchase {
        private PurchaseInfo purchase;
        private long duration;
        private long lastChecked;

        private CachedPurchase(final PurchaseInfo purchase) {
            this.purchase = purchase;
            this.lastChecked = Clock.now();
        }

        private boolean isExpired() {
            // Example: checked at 1 000 with a duration of 500, it counts as expired from 1 500
            // on, in Clock.now() units.
            return duration > 0 && Clock.now() >= lastChecked + duration;
        }

        /**
         * Every refresh restarts the clock and clears the duration, even when the purchase is
         * unchanged. Whether it changed is judged by equals on the billing object.
         */
        private boolean refresh(final PurchaseInfo purchase) {
            lastChecked = Clock.now();
            duration = 0;
            if (!this.purchase.purchase.equals(purchase.purchase)) {
                this.purchase = purchase;
                return true;
            } else {
                return false;
            }
        }

        /**
         * With validate false, the purchase is returned even after it has expired.
         */
        PurchaseInfo getPurchase(final boolean validate) {
            if (!validate || !isExpired()) {
                return purchase;
            } else {
                return null;
            }
        }

        void setDuration(final long duration) {
            if (duration > 0) {
                this.duration = duration;
            }
        }
    }

    static class PurchaseInfo {
        final com.android.billingclient.api.f_2 purchase;
        final String sku;
        final com.android.billingclient.api.f_2.c_2 period;

        private PurchaseInfo(final com.android.billingclient.api.f_2 purchase, final String sku,
                final com.android.billingclient.api.f_2.c_2 period) {
            this.purchase = purchase;
            this.sku = sku;
            this.period = period;
        }

        /**
         * Accepts only a non-null billing object with exactly one entry in d(). That entry's a()
         * must be null, and its c().a() must hold exactly one element whose c() equals 1. Anything
         * else yields null, and the caller skips that object.
         */
        static PurchaseInfo fromBilling(final com.android.billingclient.api.f_2 purchase) {
            if (purchase != null) {
                final List<?> offers = purchase.d();
                if (offers != null && offers.size() == 1) {
                    final com.android.billingclient.api.f_2.e_2 result =
                            (com.android.billingclient.api.f_2.e_2) offers.get(0);
                    if (result != null && result.a() == null && result.c().a().size() == 1) {
                        final com.android.billingclient.api.f_2.c_2 period =
                                (com.android.billingclient.api.f_2.c_2) result.c().a().get(0);
                        if (period != null && period.c() == 1) {
                            return new PurchaseInfo(purchase, result.b(), period);
                        }
                    }
                }
            }
            return null;
        }
    }
}
