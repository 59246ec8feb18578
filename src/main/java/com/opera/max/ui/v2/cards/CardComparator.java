package com.opera.max.ui.v2.cards;

import java.util.Comparator;

/**
 * Raw Comparator: both arguments must be CardRegistry.CardEntry, or the cast throws
 * ClassCastException.
 */
public final class CardComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        return CardRegistry.compareByType((CardRegistry.CardEntry) first, (CardRegistry.CardEntry) second);
    }
}
