/*
 * Orders WebUsage.TrafficDelta items in descending order of the key chosen by SortMode: last-use
 * time, size, extra received, extra sent, or a pending amount weighted by a per-uid savings rate.
 * BY_NAME is the exception and sorts by app name alone. Each keyed comparison takes a full flag;
 * when it is true, ties fall to one other comparison called with full false, which stops that
 * comparison from chaining back, and then to the app name. Size means bytes or an integer
 * percentage, depending on the display format.
 */
package com.opera.max.web;

import android.content.Context;

import com.opera.max.util.Preconditions;
import com.opera.max.util.StatsDisplayUtils;

import java.util.Comparator;

import app.resources.ResourceIds3;
import app.ui.listeners.SavingsRateCache;

public class WebItemComparator implements Comparator {
    private final AppManager labelResolver;
    private final SortMode sortMode;
    private final StatsDisplayUtils.DisplayFormat sizeSource;

    public WebItemComparator(Context context, SortMode sortMode, StatsDisplayUtils.DisplayFormat sizeSource) {
        this.labelResolver = AppManager.getInstance(context);
        this.sortMode = sortMode;
        this.sizeSource = sizeSource;
    }

    /**
     * Compares app labels from AppManager, ascending and ignoring case.
     */
    private int compareByName(WebUsage.UidCounter a, WebUsage.UidCounter b) {
        return this.labelResolver.getAppName(a.getUid()).compareToIgnoreCase(this.labelResolver.getAppName(b.getUid()));
    }

    /**
     * Larger values come first: with s1 = 500 and s2 = 200 the method returns -1, so a sorts
     * before b. With full set, equal sizes fall back to date and then name.
     */
    private int compareBySize(WebUsage.UidCounter a, WebUsage.UidCounter b, boolean full) {
        long s1 = this.sizeSource.isBytes() ? a.getBytes() : a.getPercentInt();
        long s2 = this.sizeSource.isBytes() ? b.getBytes() : b.getPercentInt();
        if (s1 != s2) {
            return s1 < s2 ? 1 : -1;
        } else if (full) {
            int cmp = compareByDate(a, b, false);
            if (cmp == 0) {
                return compareByName(a, b);
            }
            return cmp;
        } else {
            return 0;
        }
    }

    /**
     * More recent items come first. With full set, equal times fall back to size and then name.
     */
    private int compareByDate(WebUsage.UidCounter o1, WebUsage.UidCounter o2, boolean full) {
        long t1 = o1.getLastUsed();
        long t2 = o2.getLastUsed();
        if (t1 != t2) {
            return t1 < t2 ? 1 : -1;
        } else if (full) {
            int cmp = compareBySize(o1, o2, false);
            if (cmp == 0) {
                return compareByName(o1, o2);
            }
            return cmp;
        } else {
            return 0;
        }
    }

    /**
     * Used for BY_BACKGROUND and keyed on extra received traffic, larger first, then size and name
     * on ties.
     */
    private int compareByBackground(WebUsage.TrafficDelta a, WebUsage.TrafficDelta b, boolean full) {
        long eb1 = a.getExtraReceived();
        long eb2 = b.getExtraReceived();
        if (eb1 != eb2) {
            return eb1 < eb2 ? 1 : -1;
        } else if (full) {
            int cmp = compareBySize(a, b, false);
            if (cmp == 0) {
                return compareByName(a, b);
            }
            return cmp;
        } else {
            return 0;
        }
    }

    /**
     * Used for BY_FOREGROUND and keyed on extra sent traffic, larger first, then size and name on
     * ties.
     */
    private int compareByForeground(WebUsage.TrafficDelta a, WebUsage.TrafficDelta b, boolean full) {
        long eb1 = a.getExtraSent();
        long eb2 = b.getExtraSent();
        if (eb1 != eb2) {
            return eb1 < eb2 ? 1 : -1;
        } else if (full) {
            int cmp = compareBySize(a, b, false);
            if (cmp == 0) {
                return compareByName(a, b);
            }
            return cmp;
        } else {
            return 0;
        }
    }

    private int compareByWasted(WebUsage.TrafficDelta a, WebUsage.TrafficDelta b, boolean full) {
        // The product is truncated to a long, so a pending amount of 1000 with a rate of 0.25
        // gives 250, and amounts that differ by less than one unit tie. Ties here fall to date,
        // not size.
        long pb1 = (long) (a.getExtraPending() * SavingsRateCache.getInstance().getSavingsRate(a.getUid()));
        long pb2 = (long) (b.getExtraPending() * SavingsRateCache.getInstance().getSavingsRate(b.getUid()));
        if (pb1 != pb2) {
            return pb1 < pb2 ? 1 : -1;
        } else if (full) {
            int cmp = compareByDate(a, b, false);
            if (cmp == 0) {
                return compareByName(a, b);
            }
            return cmp;
        } else {
            return 0;
        }
    }

    public int compareItems(WebUsage.TrafficDelta o1, WebUsage.TrafficDelta o2) {
        switch (this.sortMode) {
            case BY_USED:
                return compareByDate(o1, o2, true);
            case BY_FREE:
                return compareBySize(o1, o2, true);
            case BY_BACKGROUND:
                return compareByBackground(o1, o2, true);
            case BY_FOREGROUND:
                return compareByForeground(o1, o2, true);
            case BY_WASTED:
                return compareByWasted(o1, o2, true);
            default:
                // Every other enum value is handled above, so only BY_NAME reaches this branch;
                // the check rejects anything else.
                Preconditions.checkArgument(this.sortMode == SortMode.BY_NAME);
                return compareByName(o1, o2);
        }
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Both arguments must be TrafficDelta; any other type fails the cast with
        // ClassCastException.
        return compareItems((WebUsage.TrafficDelta) o1, (WebUsage.TrafficDelta) o2);
    }

    public enum SortMode {
        BY_USED,
        BY_FREE,
        BY_NAME,
        BY_FOREGROUND,
        BY_BACKGROUND,
        BY_WASTED;

        /**
         * Maps a sort menu id to a mode. Any id not listed here, including unknown ones, yields
         * BY_USED.
         */
        public static SortMode fromSortId(int sortId) {
            if (sortId == ResourceIds3.sortByFree) {
                return BY_FREE;
            } else if (sortId == ResourceIds3.sortByWasted) {
                return BY_WASTED;
            } else if (sortId == ResourceIds3.sortByBackground) {
                return BY_BACKGROUND;
            } else if (sortId == ResourceIds3.sortByForeground) {
                return BY_FOREGROUND;
            } else if (sortId == ResourceIds3.sortByName) {
                return BY_NAME;
            } else {
                return BY_USED;
            }
        }
    }
}
