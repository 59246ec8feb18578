/*
 * Decides which native ads a timeline shows and where they sit among its segments. The constructor
 * reads placement rules from ClientConfiguration, starts loading through an AdManager and
 * subscribes to its changes. fillAds keeps a local list of unexpired ads, and insertAds places
 * them after chosen group ends in each timeline group. Scrolling, visibility changes, expiry and a
 * retry timer all lead to updateAds, which loads only when the view is not hidden and needsRefresh
 * was set first; release cancels the timer and detaches the listener.
 */
package com.opera.max.ui.v2.timeline;

import android.app.Activity;
import android.util.Pair;

import com.opera.max.ads.AdManager;
import com.opera.max.ads.NativeAd;
import com.opera.max.util.ClientConfiguration;
import com.opera.max.util.LooperTask;
import com.opera.max.ui.dashboard.AppDetailsActivity;
import app.ui.ActivityUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class TimelineAdScheduler {
    private static final int maxItems = AdManager.AdPlacement.TIMELINE.getMaxAds();
    private final AdManager adManager;
    /**
     * When the manager's ads change, the local list is refilled and the owner's timeline is
     * rebuilt only if that changed something.
     */
    private final AdManager.AdListener adListener = new AdManager.AdListener() {
        @Override
        public void onAdsChanged() {
            if (TimelineAdScheduler.this.fillAds()) {
                TimelineAdScheduler.this.owner.resetAndRefresh();
            }
        }
    };
    /**
     * Positions count group ends (0 puts an ad before the first segment) and recurrences count
     * group ends between ads; a negative value turns the rule off.
     */
    private final int firstDayPosition;
    private final int firstDayRecurrence;
    private final int nextDayPosition;
    private final int nextDayRecurrence;
    /**
     * NativeAd entries in rotation order; fillAds may null entries while it runs but removes the
     * leftover nulls before returning.
     */
    private final List items = new ArrayList();
    private boolean hidden;
    /**
     * Groups whose kind is this value or more get no ads; -1 means no limit and 0 disables ads.
     */
    private final int maxDepth;
    private boolean needsRefresh;
    private final BaseTimelineView owner;
    /**
     * Random shift so different days start the ad rotation at different items.
     */
    private final int randomOffset;
    /**
     * Runs after a load left nothing available: it keeps polling while the manager is still
     * loading, otherwise it makes one more load attempt that schedules no further retry.
     */
    private final LooperTask refreshTimer = new LooperTask() {
        @Override
        protected void execute() {
            if (TimelineAdScheduler.this.adManager.getAvailableCount() == 0) {
                if (TimelineAdScheduler.this.adManager.isLoading()) {
                    TimelineAdScheduler.this.refreshTimer.schedule(10000L);
                } else {
                    TimelineAdScheduler.this.needsRefresh = true;
                    TimelineAdScheduler.this.updateAds(false);
                }
            }
        }
    };
    private final int scrollThreshold;
    /**
     * Starts at 1 unless maxItems is below 1; onScrolled raises it to maxItems.
     */
    private int shownCount = Math.min(1, maxItems);

    TimelineAdScheduler(BaseTimelineView baseTimelineView) {
        this.owner = baseTimelineView;
        // Data-usage timelines read the savings keys and every other type reads the privacy keys.
        String prefix = baseTimelineView.getType().isDataUsage() ? "ads.timeline.savings" : "ads.timeline.privacy";
        ClientConfiguration config = ClientConfiguration.getInstance();
        int depth = config.getInt(prefix + ".depth", 5);
        int firstPosition = config.getInt(prefix + ".firstDay.position", 1);
        int firstRecurrence = config.getInt(prefix + ".firstDay.recurrence", 10);
        int nextPosition = config.getInt(prefix + ".nextDay.position", 2);
        int nextRecurrence = config.getInt(prefix + ".nextDay.recurrence", 14);
        // Negative depth or positions collapse to -1; a recurrence of 0 or less becomes -1 (no
        // repeat) and positive values are raised to at least 3, so 2 becomes 3 and 10 stays 10.
        this.maxDepth = depth < 0 ? -1 : depth;
        this.firstDayPosition = firstPosition < 0 ? -1 : firstPosition;
        this.nextDayPosition = nextPosition < 0 ? -1 : nextPosition;
        this.firstDayRecurrence = firstRecurrence > 0 ? Math.max(firstRecurrence, 3) : -1;
        this.nextDayRecurrence = nextRecurrence > 0 ? Math.max(nextRecurrence, 3) : -1;
        this.scrollThreshold = this.owner.getResources().getDisplayMetrics().heightPixels / 5;
        Activity activity = ActivityUtils.getActivity(this.owner.getContext());
        this.adManager = AdManager.getInstance(activity instanceof AppDetailsActivity ? ((AppDetailsActivity) activity).getAdPlacement() : AdManager.AdSource.Timeline);
        // nextInt needs a positive bound, hence the guard; with maxItems 3 the bound is 2, giving
        // 0 or 1.
        this.randomOffset = maxItems > 0 ? new Random().nextInt((maxItems + 1) / 2) : 0;
        this.hidden = false;
        // needsRefresh has to be true before requestUpdate, or updateAds would skip the load.
        this.needsRefresh = true;
        requestUpdate();
        fillAds();
        this.adManager.addListener(this.adListener);
    }

    /**
     * Ads are off when depth is 0, when depth 1 allows only day 0 but that day has no position, or
     * when neither day kind has a position.
     */
    private boolean isAdsDisabled() {
        return this.maxDepth == 0 || (this.maxDepth == 1 && this.firstDayPosition < 0) || (this.firstDayPosition < 0 && this.nextDayPosition < 0);
    }

    /**
     * A group ends at a top-state segment or at the last segment of a run of state changes,
     * meaning one followed by a non-state-change segment or by the list end.
     */
    private static boolean isGroupEnd(List list, int index) {
        if (index >= list.size()) {
            return false;
        }
        TimelineBuilder.Segment segment = (TimelineBuilder.Segment) list.get(index);
        if (segment.isTopState()) {
            return true;
        }
        if (!segment.isStateChange()) {
            return false;
        }
        TimelineBuilder.Segment nextSegment = index + 1 >= list.size() ? null : (TimelineBuilder.Segment) list.get(index + 1);
        if (nextSegment == null || !nextSegment.isStateChange()) {
            return true;
        }
        return false;
    }

    /**
     * True only while shownCount is still 1 and more ads are allowed, that is, before onScrolled
     * has expanded it.
     */
    private boolean canShowMore() {
        return this.shownCount == 1 && this.shownCount < maxItems;
    }

    private void requestUpdate() {
        updateAds(true);
    }

    /**
     * Preloads shownCount ads while more can still be shown, otherwise one extra: with maxItems 3
     * that is 1 before scrolling and 4 after. With retryIfEmpty, an empty manager schedules the
     * retry timer.
     */
    private void updateAds(boolean retryIfEmpty) {
        if (!this.hidden && this.needsRefresh) {
            boolean adsDisabled = isAdsDisabled();
            if (!adsDisabled) {
                this.adManager.setPreloadCount(this.shownCount + (canShowMore() ? 0 : 1));
                this.adManager.load();
            }
            this.needsRefresh = false;
            if (!adsDisabled && retryIfEmpty && this.adManager.getAvailableCount() == 0) {
                this.refreshTimer.schedule(10000L);
            }
        }
    }

    /**
     * Returns true if any ad was dropped or added. Expired ads are nulled in place so the others
     * keep their rotation slots, and new ads fill the first null slots before being appended.
     */
    private boolean fillAds() {
        boolean changed = false;
        int count = 0;
        for (int index = 0; index < this.items.size(); index++) {
            NativeAd ad = (NativeAd) this.items.get(index);
            if (ad.isExpired()) {
                this.items.set(index, null);
                changed = true;
            } else {
                count++;
            }
        }
        if (changed) {
            this.needsRefresh = true;
            requestUpdate();
        }
        // Scans the manager's first min(maxItems, available) ads, skipping any already held
        // (compared by identity), until count reaches maxItems.
        if (count < maxItems && count < this.adManager.getAvailableCount()) {
            int min = Math.min(maxItems, this.adManager.getAvailableCount());
            for (int i = 0; i < min; i++) {
                NativeAd newAd = this.adManager.getAdView(i);
                boolean present = false;
                Iterator it = this.items.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    } else if (((NativeAd) it.next()) == newAd) {
                        present = true;
                        break;
                    }
                }
                if (!present) {
                    // Reuse a slot freed by an invalid ad before appending.
                    if (count < this.items.size()) {
                        int slot = 0;
                        while (true) {
                            if (slot >= this.items.size()) {
                                break;
                            } else if (this.items.get(slot) == null) {
                                this.items.set(slot, newAd);
                                break;
                            } else {
                                slot++;
                            }
                        }
                    } else {
                        this.items.add(newAd);
                    }
                    count++;
                    changed = true;
                    if (count >= maxItems) {
                        break;
                    }
                }
            }
        }
        if (count < this.items.size()) {
            Iterator it2 = this.items.iterator();
            while (it2.hasNext()) {
                if (((NativeAd) it2.next()) == null) {
                    it2.remove();
                }
            }
        }
        return changed;
    }

    /**
     * Without these steps, a pending timer run or an ads-changed callback could still reach
     * updateAds, fillAds and the owner.
     */
    public void release() {
        this.refreshTimer.cancel();
        this.adManager.removeListener(this.adListener);
        this.items.clear();
    }

    /**
     * Takes effect at most once, since after the first scroll past the threshold shownCount equals
     * maxItems.
     */
    void onScrolled(int scrollY) {
        if (this.shownCount < maxItems && scrollY > this.scrollThreshold) {
            this.shownCount = maxItems;
            this.needsRefresh = true;
            requestUpdate();
        }
    }

    void setVisible(boolean visible) {
        boolean refresh = true;
        // Ads are also hidden while visible when the manager cannot load ads.
        boolean hide = !visible || !this.adManager.isAvailable();
        if (this.hidden != hide) {
            this.hidden = hide;
            if (visible) {
                if (fillAds()) {
                    this.owner.markGroupsDirty();
                }
                // Without a pending refresh, a reload is forced only if at most shownCount / 2 ads
                // are held: with shownCount 3, one held ad reloads but two do not.
                if (!this.needsRefresh) {
                    if (this.items.size() > this.shownCount / 2) {
                        refresh = false;
                    }
                    this.needsRefresh = refresh;
                }
                requestUpdate();
            }
        }
        // Visible but hidden means the manager is unavailable, so held ads are dropped and the
        // groups redrawn.
        if (visible && this.hidden && !this.items.isEmpty()) {
            this.needsRefresh = false;
            this.items.clear();
            this.owner.markGroupsDirty();
        }
    }

    /**
     * Inserts AdSegments into the group's segment list and records how many with setTrailingCount,
     * which stays 0 whenever the checks below skip the group.
     */
    void insertAds(BaseTimelineView.TimelineGroup timelineGroup) {
        int position;
        int recurrence;
        boolean singleAd;
        int kind = timelineGroup.getKind();
        List<TimelineBuilder.Segment> segments = timelineGroup.getItems();
        timelineGroup.setTrailingCount(0);
        // kind is compared with maxDepth as a day index; day 0 needs a first-day position, later
        // days a next-day position, and with a single ad only even kinds get it.
        if (segments != null && !this.items.isEmpty() && this.maxDepth != 0 && (this.maxDepth <= 0 || kind < this.maxDepth)) {
            if (kind != 0 || this.firstDayPosition >= 0) {
                if (kind <= 0 || this.nextDayPosition >= 0) {
                    if (this.items.size() != 1 || kind % 2 == 0) {
                        if (kind == 0) {
                            position = this.firstDayPosition;
                            recurrence = this.firstDayRecurrence;
                        } else {
                            position = this.nextDayPosition;
                            recurrence = this.nextDayRecurrence;
                        }
                        boolean compact = this.owner.getMode().isAppSpecific();
                        // A negative recurrence, or app-specific mode with one ad, allows one ad
                        // per group; app-specific mode otherwise stops at two.
                        if (recurrence < 0 || (compact && this.items.size() == 1)) {
                            singleAd = true;
                        } else {
                            singleAd = false;
                        }
                        // Rotates which ad a day starts with: randomOffset 1 and kind 2 give
                        // offset 4, so with 3 ads the first ad used is index 1.
                        int adOffset = kind * (this.randomOffset + 1);
                        ArrayList arrayList = new ArrayList();
                        int lastAdGroupEnd = -1;
                        int index = 0;
                        int groupEnds = 0;
                        // An ad goes after the group end at the configured position, then after every
                        // 'recurrence' further group ends.
                        while (true) {
                            if (index >= segments.size()) {
                                break;
                            }
                            // Position 0 puts an ad before the first segment, timed at its start,
                            // and the recurrence then counts from group end 0.
                            if (position == 0 && index == 0) {
                                arrayList.add(Pair.create(Integer.valueOf(0), new TimelineBuilder.AdSegment(((TimelineBuilder.Segment) segments.get(0)).getStart(), (NativeAd) this.items.get(adOffset % this.items.size()), 1)));
                                if (singleAd) {
                                    break;
                                }
                                lastAdGroupEnd = 0;
                            }
                            if (isGroupEnd(segments, index)) {
                                int endCount = groupEnds + 1;
                                // With position 1 and recurrence 10, ads follow group ends 1, 11,
                                // 21 and so on.
                                if ((lastAdGroupEnd < 0 && endCount >= position) || (lastAdGroupEnd >= 0 && endCount >= lastAdGroupEnd + recurrence)) {
                                    // The stored index adds the ads already chosen, because each
                                    // earlier insertion shifts later segments down by one; the ad
                                    // takes the end time of the group-ending segment.
                                    arrayList.add(Pair.create(Integer.valueOf(arrayList.size() + index + 1), new TimelineBuilder.AdSegment(((TimelineBuilder.Segment) segments.get(index)).getEnd(), (NativeAd) this.items.get((arrayList.size() + adOffset) % this.items.size()), 1)));
                                    if ((arrayList.size() == 1 && singleAd) || (compact && arrayList.size() >= 2)) {
                                        break;
                                    } else {
                                        groupEnds = endCount;
                                        lastAdGroupEnd = endCount;
                                    }
                                } else {
                                    groupEnds = endCount;
                                }
                            }
                            index++;
                        }
                        // Pairs come in ascending order with indices that already include earlier
                        // ads, so inserting them one by one puts each where it was planned.
                        Iterator it = arrayList.iterator();
                        while (it.hasNext()) {
                            Pair pair = (Pair) it.next();
                            segments.add(((Integer) pair.first).intValue(), (TimelineBuilder.Segment) pair.second);
                        }
                        timelineGroup.setTrailingCount(arrayList.size());
                    }
                }
            }
        }
    }
}
