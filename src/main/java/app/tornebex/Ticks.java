/*
 * Pairs a w_2 origin with a long reading, so that a reading can be compared with and measured
 * against others. isAfter first checks that both readings share the same origin object, then
 * compares their values. difference and durationSince delegate to the origin.
 */
package app.tornebex;

import Q2.w_2;

import java.util.Objects;

public final class Ticks {

    private final w_2 originalTicker;
    private final long value;

    private Ticks(w_2 ticker, long value) {
        Objects.requireNonNull(ticker);
        this.originalTicker = ticker;
        this.value = value;
    }

    public static Ticks of(w_2 ticker, long value) {
        return new Ticks(ticker, value);
    }

    private void checkSameOrigin(Ticks ticks) {
        // Origins must be the same instance; distinct origins are rejected even when they are
        // equal.
        if (this.originalTicker != ticks.originalTicker) {
            throw new IllegalArgumentException("Ticks must be from the same origin");
        }
    }

    public Long difference(Ticks ticks) {
        return this.originalTicker.e(this, ticks);
    }

    public TickSource getTicker() {
        // The origin is returned as a TickSource, so durationSince uses that source's
        // durationBetween.
        return this.originalTicker;
    }

    public boolean isAfter(Ticks ticks) {
        checkSameOrigin(ticks);
        return this.value > ticks.value;
    }

    public long durationSince(Ticks ticks) {
        return getTicker().durationBetween(this, ticks);
    }

    public final long getValue() {
        return this.value;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Ticks)) {
            return false;
        }
        Ticks ticks = (Ticks) obj;
        return this.value == ticks.value && Objects.equals(this.originalTicker, ticks.originalTicker);
    }

    public int hashCode() {
        return Objects.hash(this.originalTicker, Long.valueOf(this.value));
    }

    public String toString() {
        return "Ticks{originalTicker=" + this.originalTicker + ", value=" + this.value + '}';
    }
}
