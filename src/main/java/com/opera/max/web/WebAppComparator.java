/*
 * Orders WebUsage.UidCounter entries by the SortMode fixed at construction. compare casts both
 * arguments and hands them to compareCounters, which picks one of four orderings. The numeric
 * orderings put larger values first. Ties fall back to the app name from AppManager, and equal
 * names fall back to Clock.compare on the uids.
 */
package com.opera.max.web;

import android.content.Context;

import com.opera.max.util.Clock;

import java.util.Comparator;

public class WebAppComparator implements Comparator {

	public enum SortMode {
		BY_USAGE,
		BY_FREE,
		BY_NAME,
		BY_SAVINGS,
	}

	/**
	 * Used only to look up app names for name order and tie-breaks.
	 */
	private final AppManager resolver;
	private final SortMode sortMode;

	public WebAppComparator(Context context, SortMode sortMode) {
		resolver = AppManager.getInstance(context);
		this.sortMode = sortMode;
	}

	private int compareByName(WebUsage.UidCounter a, WebUsage.UidCounter b) {
		int name = resolver.getAppName(a.getUid()).compareToIgnoreCase(resolver.getAppName(b.getUid()));
				// Names equal ignoring case, such as "Maps" and "maps", are ordered by uid
				// instead.
				return name == 0 ? Clock.compare(a.getUid(), b.getUid()) : name;
	}

	private int compareByFree(WebUsage.UidCounter a, WebUsage.UidCounter b) {
		long aFree = a.getNetReceived();
		long bFree = b.getNetReceived();
		if (aFree == bFree) {
			return compareByName(a, b);
		}
		// Reversed signs sort in descending order: aFree 10 and bFree 20 return 1, so b comes
		// first.
		return aFree < bFree ? 1 : -1;
	}

	private int compareBySavings(WebUsage.UidCounter a, WebUsage.UidCounter b) {
		int aSavings = a.getPercentInt();
		int bSavings = b.getPercentInt();
		if (aSavings == bSavings) {
			return compareByName(a, b);
		}
		return aSavings < bSavings ? 1 : -1;
	}

	private int compareByUsage(WebUsage.UidCounter a, WebUsage.UidCounter b) {
		long aUsage = a.getTotal();
		long bUsage = b.getTotal();
		if (aUsage == bUsage) {
			return compareByName(a, b);
		}
		return aUsage < bUsage ? 1 : -1;
	}

	public int compareCounters(WebUsage.UidCounter a, WebUsage.UidCounter b) {
		switch (sortMode) {
			case BY_NAME:
				return compareByName(a, b);
			case BY_FREE:
				return compareByFree(a, b);
			case BY_SAVINGS:
				return compareBySavings(a, b);
			case BY_USAGE:
				return compareByUsage(a, b);
		}
		// A SortMode with no case above falls back to name order.
		return compareByName(a, b);
	}

	@Override
	public int compare(Object a, Object b) {
		// The raw Comparator gives no compile-time check, so a non-UidCounter argument throws
		// ClassCastException here.
		return compareCounters((WebUsage.UidCounter) a, (WebUsage.UidCounter) b);
	}
}
