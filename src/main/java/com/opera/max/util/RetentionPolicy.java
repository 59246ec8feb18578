package com.opera.max.util;

/**
 * Decides which logged events, by their time, are to be dropped.
 */
public interface RetentionPolicy {
    boolean isExcluded(long timestamp);
}
