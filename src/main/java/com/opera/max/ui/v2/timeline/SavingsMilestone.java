package com.opera.max.ui.v2.timeline;

/**
 * Savings milestones that the timeline marks with a MilestoneSegment.
 */
public class SavingsMilestone {

    /**
     * One milestone reached: the bytes saved by then, which one it is in the series, whether it
     * was reached on mobile (high) or Wi-Fi, and the action its row offers.
     */
    public static class Milestone {
        public final long savings;
        public final int count;
        public final boolean high;
        public final TimelineBuilder.ShareAction action;

        public Milestone(long savings, int count, boolean high, TimelineBuilder.ShareAction action) {
            this.savings = savings;
            this.count = count;
            this.high = high;
            this.action = action;
        }

        public boolean getHigh() {
            return high;
        }
    }
}
