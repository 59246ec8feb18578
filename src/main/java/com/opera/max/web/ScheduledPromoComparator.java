/*
 * Raw Comparator that casts both arguments to ScheduledPromo and orders them by trigger time
 * through Clock.compareTimes; any other argument type throws ClassCastException.
 */
package com.opera.max.web;

import java.util.Comparator;

public final class ScheduledPromoComparator implements Comparator {

    @Override
    public final int compare(Object first, Object second) {
        return NotificationScheduler.ScheduledPromo.compareByTime((NotificationScheduler.ScheduledPromo)first, 
                                                                  (NotificationScheduler.ScheduledPromo)second);
    }
}
