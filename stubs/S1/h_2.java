package S1;

/**
 * Stand-in for the Google Mobile Ads SDK's AdValue (no registry serves the SDK): what an
 * impression earned. The stand-in loads no ad, so it never makes one.
 */
public final class h_2 {

    private final String currency;
    private final int precision;
    private final long valueMicros;

    h_2(String currency, int precision, long valueMicros) {
        this.currency = currency;
        this.precision = precision;
        this.valueMicros = valueMicros;
    }

    public String a() {
        return currency;
    }

    public int b() {
        return precision;
    }

    public long c() {
        return valueMicros;
    }
}
