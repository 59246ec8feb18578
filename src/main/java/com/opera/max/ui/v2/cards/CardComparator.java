package com.opera.max.ui.v2.cards;

import java.util.Comparator;

/**
 * Raw Comparator: both arguments must be CardRegistry.RankedItem, or the cast throws
 * ClassCastException.
 */
public final class CardComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        return CardRegistry.compareRanked((CardRegistry.RankedItem) first, (CardRegistry.RankedItem) second);
    }
}
