package com.opera.max.ui.grace;

/**
 * The header of the blocking-event timeline. Its variant decides whether the header counts the
 * protected requests or the high-risk ones.
 */
public final class TimelineHeader {
    public enum DisplayVariant {
        ProtectedRequests,
        HighRiskRequests
    }

    private TimelineHeader() {
    }
}
