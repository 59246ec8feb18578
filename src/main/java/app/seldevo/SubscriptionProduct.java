/*
 * Models one subscription offer (id, period, price in micros, currency code, optional discount
 * tag) and converts it from JSON, to and from a delimited string, and into display prices. The two
 * fallback one-month offers use ids chosen by edition once in the static initializer. fromJson
 * checks server data and throws on bad input. fromSerialized returns null on any malformed input.
 * The share helpers scale priceMicros and hand the result to formatPrice.
 */
package app.seldevo;

import android.util.JsonReader;

import app.ui.StringUtils;

import com.opera.max.util.FeatureFlags;
import com.opera.max.util.JSONUtils;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Comparator;
import java.util.Currency;
import java.util.List;

class SubscriptionProduct implements StringUtils.Serializer {

    static final Comparator DURATION_ORDER = new PlanComparator();

    final String subscriptionId;
    final ProductState.SubscriptionPeriod duration;
    /**
     * Millionths of a currency unit, so 1990000 stands for 1.99.
     */
    private final long priceMicros;
    private final String currencyCode;
    /**
     * Optional tag; the fallback products set it to null.
     */
    private final String discountFor;

    /**
     * Delegates to SubscriptionPeriod.compareDuration, so the order comes entirely from the period
     * type.
     */
    public static int compareByDuration(SubscriptionProduct sub1, SubscriptionProduct sub2) {
        return compareDurations(sub1, sub2);
    }

    private SubscriptionProduct(String subscriptionId, ProductState.SubscriptionPeriod duration, long priceMicros, String currencyCode, String discountFor) {
        this.subscriptionId = subscriptionId;
        this.duration = duration;
        this.priceMicros = priceMicros;
        this.currencyCode = currencyCode;
        // Normalized on every construction path, so matches and serialize always see the
        // normalized form.
        this.discountFor = StringUtils.normalize(discountFor);
    }

    static final String PRODUCT_ID_LOW;
    static final String PRODUCT_ID_HIGH;

    static  {
        // Evaluated once at class load from FeatureFlags.getEdition(). A later edition change in
        // the same process does not change these ids.
        PRODUCT_ID_LOW = selectLowProductId();
        PRODUCT_ID_HIGH = selectHighProductId();

    }



    static SubscriptionProduct createHighPriceProduct() {
        // 3990000 micros in USD, which formatPrice renders as 3.99.
        return new SubscriptionProduct(PRODUCT_ID_HIGH, ProductState.SubscriptionPeriod.SD_1_month, 3990000, "USD", null);
    }

    static SubscriptionProduct createLowPriceProduct() {
        // 1990000 micros in USD, which formatPrice renders as 1.99.
        return new SubscriptionProduct(PRODUCT_ID_LOW, ProductState.SubscriptionPeriod.SD_1_month, 1990000, "USD", null);
    }

    /**
     * Divides micros by one million (1990000 gives 1.99). The locale currency formatter is used
     * only when the locale's currency equals currencyCode. Otherwise the result is symbol, space,
     * then a plain number.
     */
    static String formatPrice(long priceMicros, String currencyCode) {
        Currency currency = null;
        NumberFormat format;
        int fractionDigits;
        int digits;

        double amount = (double)priceMicros / (double)1000000;
        // Any exception, such as an unknown code in Currency.getInstance, is swallowed and drops
        // to the fallback. currency stays null if getInstance itself threw.
        try {
            currency = Currency.getInstance(currencyCode);
            format = NumberFormat.getCurrencyInstance();
            Currency localCurrency = format.getCurrency();
            if(localCurrency != null && StringUtils.equals(localCurrency.getCurrencyCode(), currencyCode)) {
                String str = format.format(amount);
                // An empty formatted string also falls through to the fallback instead of being
                // returned.
                if(!StringUtils.isEmpty(str)) {
                    return str;
                }
            }

        } catch(Throwable ex) {
        }

        // Fallback when the locale's currency differs: symbol (or code) followed by a plain number
        format = NumberFormat.getNumberInstance();
        if(currency != null) {
            fractionDigits = currency.getDefaultFractionDigits();
        } else {
            // -1 marks unknown digits, the same value getDefaultFractionDigits returns for
            // pseudo-currencies. Both cases get two digits below.
            fractionDigits = -1;
        }

        if(fractionDigits >= 0) {
            digits = fractionDigits;
        } else {
            digits = 2;
        }

        // Minimum and maximum are set to the same count, so 3900000 micros in USD prints as 3.90,
        // not 3.9.
        format.setMinimumFractionDigits(digits);
        if(fractionDigits >= 0) {
            digits = fractionDigits;
        } else {
            digits = 2;
        }

        format.setMaximumFractionDigits(digits);
        String symbol;
        if(currency != null) {
            symbol = currency.getSymbol();
        } else {
            symbol = null;
        }

        // symbol is null only when no Currency was built, and then the raw code string is printed
        // instead.
        if(symbol == null) {
            symbol = currencyCode;
        }

        return symbol + " " + format.format(amount);
    }


    /**
     * Both OEM edition values share one id and the public edition has its own. Every other edition
     * gets a test id.
     */
    private static String selectLowProductId() {
        String result;

        switch (FeatureFlags.getEdition()) {
            case SAMSUNG_OEM:
            case SAMSUNG_OEM_PUBLIC_MODE:
                result = "production.oem.1_month.1_99_usd.free_0.intro_none.grace_7days";
                break;
            case PUBLIC:
                result = "production.global.1_month.1_99_usd.free_0.intro_none.grace_7days";
                break;
            default:
                result = "test_subscription_01";
                break;
        }
        return result;
    }

    /**
     * Same edition mapping as selectLowProductId, giving the ids of the higher-priced offer.
     */
    private static String selectHighProductId() {
        String result;

        switch (FeatureFlags.getEdition()) {
            case SAMSUNG_OEM:
            case SAMSUNG_OEM_PUBLIC_MODE:
                result = "production.oem.1.1_month.3_99_usd.free_0.intro_none.grace_7days";
                break;
            case PUBLIC:
                result = "production.global.1.1_month.3_99_usd.free_0.intro_none.grace_7days";
                break;
            default:
                result = "test_subscription_02";
                break;
        }
        return result;
    }



    /**
     * Compares with the id fixed at class load, so the answer depends on the edition at that
     * moment.
     */
    static boolean isLowProductId(String id) {
        return StringUtils.equals(id, PRODUCT_ID_LOW);
    }






    private static int compareDurations(SubscriptionProduct sub1, SubscriptionProduct sub2) {
        return sub1.duration.compareDuration(sub2.duration);
    }




    /**
     * Unknown keys are skipped so extra fields do not break parsing, and a repeated key keeps its
     * last value. Required fields are checked only after endObject, so the whole object is
     * consumed before a missing-field error is thrown.
     */
    static SubscriptionProduct fromJson(JsonReader reader) throws IOException {
        String temp_subscriptionId = null;
        ProductState.SubscriptionPeriod o_subscriptionPeriod = null;
        String temp_currency = null;
        Long temp_priceMicros = null;
        String temp_discountFor = null;
        reader.beginObject();

        while(reader.hasNext()) {
            String name = reader.nextName();
            if(StringUtils.equals(name, "subscription_id")) {
                temp_subscriptionId = JSONUtils.readString(reader);
            } else if(StringUtils.equals(name, "duration")) {
                o_subscriptionPeriod = ProductState.SubscriptionPeriod.parse(JSONUtils.readString(reader));
            } else if(StringUtils.equals(name, "price_amount_micros")) {
                // JsonReader.nextLong throws when the value cannot be represented exactly as a
                // long, such as a fractional price.
                temp_priceMicros = Long.valueOf(reader.nextLong());
            } else if(StringUtils.equals(name, "price_currency_code")) {
                temp_currency = JSONUtils.readString(reader);
            } else if(StringUtils.equals(name, "discount_for")) {
                temp_discountFor = JSONUtils.readString(reader);
            } else {
                reader.skipValue();
            }
        }

        reader.endObject();
        JSONUtils.requireField(temp_subscriptionId, "VpnSubscription", "subscription_id");
        JSONUtils.requireField(o_subscriptionPeriod, "VpnSubscription", "duration");
        JSONUtils.requireField(temp_priceMicros, "VpnSubscription", "price_amount_micros");
        JSONUtils.requireField(temp_currency, "VpnSubscription", "price_currency_code");
        // Zero or negative prices are rejected here, so JSON-sourced products always have a
        // positive price.
        if(temp_priceMicros.longValue() <= 0L) {
            throw new JSONUtils.ValidationException("price_amount_micros <= 0");
        } else {
            return new SubscriptionProduct(temp_subscriptionId, o_subscriptionPeriod, temp_priceMicros.longValue(), temp_currency, temp_discountFor);
        }
    }

    /**
     * Never throws: a wrong part count, a non-numeric price (caught), an empty id, a null duration
     * or an empty currency all give null. Unlike fromJson, any parseable price is accepted,
     * including zero or negative.
     */
    static SubscriptionProduct fromSerialized(String serialized) {
        String subscriptionId;
        ProductState.SubscriptionPeriod duration;
        List parts = StringUtils.split(serialized);
        SubscriptionProduct product = null;
        // Exactly six parts are required. Position 0 is not read, and the five fields come from
        // positions 1 to 5.
        if (StringUtils.isNotEmpty(parts) && parts.size() == 6) {
            try {
                int i;
                subscriptionId = StringUtils.normalize((String)parts.get(1));
                duration = (ProductState.SubscriptionPeriod) StringUtils.parseEnum((String) parts.get(2), ProductState.SubscriptionPeriod.class);
                long price = Long.parseLong((String) parts.get(3));
                String currency = StringUtils.normalize((String) parts.get(4));
                String discount = StringUtils.normalize((String) parts.get(5));
                if (!StringUtils.isEmpty(subscriptionId) && duration != null && !StringUtils.isEmpty(currency)) {
                    i = 1;
                } else {
                    i = 0;
                }
                if (i != 0) {
                    product = new SubscriptionProduct(subscriptionId, duration, price, currency, discount);
                }
            } catch (Exception exception) {}
        }
        return product;
    }

    @Override
    public String serialize() {
        // Passes the five fields in the order fromSerialized reads them from positions 1 to 5. The
        // duration goes through StringUtils.nameOf and is read back with parseEnum.
        return StringUtils.join(2, (Object[])(new Object[]{this.subscriptionId, StringUtils.nameOf(this.duration), Long.valueOf(this.priceMicros), this.currencyCode, this.discountFor}));
    }

    String getDiscountFor() {
        return this.discountFor;
    }

    /**
     * Formats the price scaled by total/share. Share 1 and total 12 on 1990000 micros gives
     * 23880000, shown as 23.88.
     */
    String formatShare(int share, int total) {
        return formatPrice(shareMicros(share, total), this.currencyCode);
    }

    /**
     * Integer division truncates, so 3990000 with share 12 gives 332500. A share of 1 or less
     * returns the full price.
     */
    long perUnitMicros(int share) {
        return share <= 1? this.priceMicros: this.priceMicros / share;
    }

    /**
     * Non-positive inputs are clamped to 1 so the division can't be by zero. Multiplying before
     * dividing truncates only once: share 3, total 12 on 1990000 gives 7960000.
     */
    long shareMicros(int share, int total) {
        if(share <= 0) {
            share = 1;
        }

        if(total <= 0) {
            total = 1;
        }

        return share == total?this.priceMicros:this.priceMicros * total / share;
    }

    /**
     * True only when all five fields agree, including the normalized discount tag. other must be
     * non-null because its fields are read directly.
     */
    boolean matches(SubscriptionProduct other) {
        return StringUtils.equals(this.subscriptionId, other.subscriptionId) && this.duration == other.duration && this.priceMicros == other.priceMicros && StringUtils.equals(this.currencyCode, other.currencyCode) && StringUtils.equals(this.discountFor, other.discountFor);
    }
}
