/*
 * Orders card entries by delegating to CardRegistry.compareByScore; both arguments must be
 * CardEntry instances, or the cast throws ClassCastException.
 */
package com.opera.max.ui.v2.cards;

import java.util.Comparator;

public final class CardComparator2 implements Comparator {
	@Override
	public final int compare(Object first, Object second) {
		return CardRegistry.compareByScore(((CardRegistry.CardEntry)first),
				((CardRegistry.CardEntry)second));
	}
}
