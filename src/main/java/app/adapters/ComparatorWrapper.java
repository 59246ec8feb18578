/*
 * Adapts a ComparisonFunction to a raw java.util.Comparator so it can drive standard sorting. Each
 * compare passes the function and both objects to static f3_2$a.a and returns its result.
 */
package app.adapters;

import com.chartboost.sdk.impl.f3_2$a;

import functions.ComparisonFunction;

import java.util.Comparator;

public final class ComparatorWrapper implements Comparator {
    public final ComparisonFunction comparator;

    public ComparatorWrapper(ComparisonFunction comparator) {
        this.comparator = comparator;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        return f3_2$a.a(this.comparator, obj, obj2);
    }
}
