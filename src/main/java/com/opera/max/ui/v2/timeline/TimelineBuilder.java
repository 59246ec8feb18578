/*
 * Turns per-app traffic records, blocking connection entries and network snapshots into an ordered
 * list of timeline segments for display. Three build methods pass a strategy to buildWith.
 * buildWith sorts the snapshots and asks the strategy for the segments of the data between each
 * accepted snapshot and the nearest accepted one before it in the list. It then feeds those lists
 * and each neighbouring snapshot pair to accumulators, which also track roaming, turbo or
 * protection-toggle changes. The accumulators flush segments, gaps and state-change rows into one
 * list, and mergeAdjacent folds neighbouring stacked segments of the same kind together.
 * buildTimeline instead groups records into one segment per calendar day, and SegmentMerger groups
 * overlapping segments into stacks with gap segments between the groups.
 */
package com.opera.max.ui.v2.timeline;

import android.util.SparseArray;

import com.opera.max.ads.NativeAd;
import com.opera.max.util.Preconditions;
import com.opera.max.util.Clock;
import com.opera.max.util.TimeSpan;
import com.opera.max.util.TimeSpanFormatter;
import com.opera.max.web.AppManager;
import com.opera.max.web.BlockingEntry;
import com.opera.max.web.ConnectionEntry;
import com.opera.max.web.NetworkState;
import com.opera.max.web.TimedEntry;
import com.opera.max.web.UidTrafficStore;
import com.opera.max.web.WebUsage;

import app.ui.listeners.SavingsRateCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class TimelineBuilder {

    /**
     * Shared comparators, all ascending. endTimeOrder sorts segments by start, then end; spanOrder
     * sorts segments by end, then start; timeOrder sorts records by start, then end; entryOrder
     * sorts entries by timestamp.
     */
    private static final EndTimeComparator endTimeOrder = new EndTimeComparator(true);
    private static final SpanComparator spanOrder = new SpanComparator(true);
    private static final StartTimeComparator timeOrder = new StartTimeComparator(true);
    private static final UsageComparator entryOrder = new UsageComparator();

    /**
     * Decides whether a blocking segment is too small to show; buildStateSegments drops any
     * segment this accepts. High-priority segments are judged by hasFewEvents, all others by the
     * chain of byte and count thresholds in isLowPriority.
     */
    private static boolean isNegligible(BlockingSegment blockingSegment) {
        return blockingSegment.isHighPriority() ? hasFewEvents(blockingSegment) : isLowPriority(blockingSegment);
    }

    /**
     * Negligible only when both the protected and the exposed side pass hasFewEventsAt with a
     * count limit of 1 and a byte limit of 2.
     */
    private static boolean hasFewEvents(BlockingSegment blockingSegment) {
        return hasFewEventsAt(blockingSegment, BlockingSegment.Protection.PROTECTED, 1L, 2L) &&
                hasFewEventsAt(blockingSegment, BlockingSegment.Protection.EXPOSED, 1L, 2L);
    }

    /**
     * Looks only at the highest level bucket that holds bytes for this side, trying high, then
     * medium, and otherwise low.
     */
    private static boolean hasFewEventsAt(BlockingSegment blockingSegment, BlockingSegment.Protection protection, long maxCount, long maxBytes) {
        BlockingSegment.LevelBucket biggestLevelBucket = blockingSegment.summarize(protection).pickLevel();
        // Key 14 is the count key read for the protected side and 13 for the exposed side, the
        // same pair that getCount uses.
        int singularEventKey = protection == BlockingSegment.Protection.PROTECTED ? 14 : 13;

        // A non-low bucket made up only of the count key passes when the value from
        // getExposedCount is below maxCount; with maxCount 1 that means a value under 1.
        if (!biggestLevelBucket.isLowLevel() &&
                biggestLevelBucket.keys.size() == 1 && biggestLevelBucket.keys.contains(singularEventKey) &&
                blockingSegment.getExposedCount(protection) < maxCount) {
            return true;
        }

        // Otherwise only a low bucket can pass, and only when its bytes are under maxBytes. With
        // maxBytes 2, a low bucket of 1 byte passes and one of 2 fails, while a medium or high
        // bucket holding any other key never passes.
        return biggestLevelBucket.isLowLevel() && biggestLevelBucket.bytes < maxBytes;
    }

    /**
     * Runs a chain of thresholds, and reaching any one of them keeps the segment. Only a segment
     * with no high-level bytes on either side, small values under keys 4 and 3, small converted
     * counts and small low-level totals is judged negligible.
     */
    private static boolean isLowPriority(BlockingSegment blockingSegment) {
        if (blockingSegment.sumBytes(BlockingSegment.PriorityLevel.HIGH, BlockingSegment.Protection.PROTECTED) >= 1L) {
            return false;
        }

        if (blockingSegment.sumBytes(BlockingSegment.PriorityLevel.HIGH, BlockingSegment.Protection.EXPOSED) >= 1L) {
            return false;
        }

        // Keys 4 (protected) and 3 (exposed) are read through getProtectedBytes. The protected
        // value is kept in a local because it is checked again together with the low total further
        // down.
        long sumProtectedMedium = blockingSegment.getProtectedBytes(BlockingSegment.Protection.PROTECTED);
        if (sumProtectedMedium >= 3L) {
            return false;
        }

        if (blockingSegment.getProtectedBytes(BlockingSegment.Protection.EXPOSED) >= 1L) {
            return false;
        }

        // Each count check applies only when BlockingEntry does not class key 14 or 13 as low. &&
        // binds tighter than ||, so each side of the || is a separate test.
        if (!BlockingEntry.isProtectedLow(14) && blockingSegment.getExposedCount(BlockingSegment.Protection.PROTECTED) >= 3L
                || !BlockingEntry.isExposedLow(13) && blockingSegment.getExposedCount(BlockingSegment.Protection.EXPOSED) >= 2L) {
            return false;
        }

        long sumProtectedLow = blockingSegment.sumBytes(BlockingSegment.PriorityLevel.LOW, BlockingSegment.Protection.PROTECTED);
        // A protected value of at least 1 under key 4 lowers the allowed protected low total from
        // 20 to 10. For example, values 1 and 12 keep the segment, while 0 and 12 can still make
        // it negligible.
        if (sumProtectedMedium >= 1L && sumProtectedLow >= 10L) {
            return false;
        }

        // Last rule: negligible when the protected low total is under 20 and the exposed low total
        // is under 10.
        return sumProtectedLow < 20L && blockingSegment.sumBytes(BlockingSegment.PriorityLevel.LOW, BlockingSegment.Protection.EXPOSED) < 10L;
    }

    public static int compareBucketAge(NetworkState.NetworkSnapshot first, NetworkState.NetworkSnapshot second) {
        return compareRecords(first, second);
    }

    private static int compareRecords(NetworkState.NetworkSnapshot firstRecord, NetworkState.NetworkSnapshot secondRecord) {
        long firstStamp = firstRecord.timestamp;
        long secondStamp = secondRecord.timestamp;
        if (firstStamp == secondStamp) {
            return 0;
        }

        // The later timestamp compares as smaller, so sorting with this puts newer snapshots
        // first. For example, timestamps 100 and 200 return 1, placing the one at 200 ahead of the
        // one at 100; equal timestamps return 0.
        return firstStamp < secondStamp ? 1 : -1;
    }

    /**
     * Folds source into target only when both are app segments or both are blocking segments,
     * adding source's counters or level bytes to target. Any other pair returns false and changes
     * nothing. On success mergeAdjacent removes source from its list.
     */
    private static boolean mergeInto(Segment source, Segment target) {
        boolean merged = false;
        if (source.isAppSegment() && target.isAppSegment()) {
            if (source instanceof AppSegment && target instanceof AppSegment) {
                AppSegment sourceApp = (AppSegment) source;
                AppSegment targetApp = (AppSegment) target;
                targetApp.mergeCounters(sourceApp);
                // The target grows backwards by the source's length rather than to the source's
                // own times. For example, a target starting at 10000 that absorbs a 3000 ms source
                // then starts at 7000.
                target.shiftStart(target.getStart() - source.getDuration());
                merged = true;
            }
        } else if (source.isBlocking() && target.isBlocking()) {
            if (source instanceof BlockingSegment && target instanceof BlockingSegment) {
                BlockingSegment sourceBlocking = (BlockingSegment) source;
                BlockingSegment targetBlocking = (BlockingSegment) target;
                targetBlocking.absorbBlocking(sourceBlocking);
                target.shiftStart(target.getStart() - source.getDuration());
                merged = true;
            }
        }

        return merged;
    }

    /**
     * Appends a gap segment from startTime up to the last segment's minStart, but only when that
     * space is at least one minute.
     */
    private static void addGap(List<Segment> segments, long startTime) {
        long MIN_GAP_DURATION = 60000L; // 1 minute

        addGapWithin(segments, startTime, MIN_GAP_DURATION);
    }

    /**
     * The lists built here run from later to earlier times, so the gap covers from startTime
     * forward to where the last entry begins.
     */
    private static void addGapWithin(List<Segment> segments, long startTime, long minGapDuration) {
        if (segments.isEmpty()) {
            return;
        }

        Segment previousSegment = segments.get(segments.size() - 1);
        // No gap is ever placed after a milestone or top-state segment, so such a segment sits
        // directly against whatever follows it.
        if (previousSegment.isSavingsMilestone() || previousSegment.isTopState()) {
            return;
        }

        long prevStart = previousSegment.getMinStart();
        // With a one-minute minimum and startTime 0, a previous minStart of 59999 adds nothing and
        // 60000 adds a gap. With a minimum of 0, any previous minStart at or after startTime adds
        // a gap, including an empty one.
        if (prevStart < minGapDuration + startTime) {
            // Small gap, just stitch together
            return;
        }

        segments.add(new Segment(startTime, prevStart));
    }

    /**
     * Appends a gap from the last segment's end forward to endTime when that distance is at least
     * one minute, and reports whether it did so. Callers use the result to step their index past
     * the inserted gap. An empty list gets nothing and returns false.
     */
    private static boolean extendLastGap(List<Segment> segments, long endTime) {
        long MIN_GAP_DURATION = 60000L; // 1 minute

        if (!segments.isEmpty()) {
            Segment lastSegment = segments.get(segments.size() - 1);
            long prevEnd = lastSegment.getEnd();

            if (endTime >= MIN_GAP_DURATION + prevEnd) {
                segments.add(new Segment(prevEnd, endTime));
                return true;
            }
        }

        return false;
    }

    // Folds each stacked segment into the nearest earlier segment of the same stack that it can merge with.
    private static void mergeAdjacent(List<Segment> segments) {
        // Non-stacked segments are skipped. The search for a partner walks backwards only through
        // an unbroken run of stacked segments and stops at the first one that canMergeWith
        // accepts.
        for (int segmentIndex = 0; segmentIndex < segments.size(); segmentIndex++) {
            Segment segment = segments.get(segmentIndex);
            if (!segment.isStacked()) {
                continue;
            }

            int previousIndex = segmentIndex - 1;
            int containerIndex = previousIndex;
            while (containerIndex >= 0) {
                Segment containerSegment = segments.get(containerIndex);
                if (!containerSegment.isStacked()) {
                    // A non-stacked segment ends the stack, so no partner lies beyond it.
                    containerIndex = -1;
                    break;
                }
                if (canMergeWith(segment, containerSegment)) {
                    break;
                }
                containerIndex--;
            }

            // After a merge, the current segment is removed and the index steps back, so the
            // element that slides into its place is visited next.
            if (containerIndex >= 0 && mergeInto(segment, segments.get(containerIndex))) {
                int nextIndex = segmentIndex + 1;
                // If the removed segment was the last of its stack, the segment just before it
                // takes its minStart, so the stack keeps its earliest start. For example, with
                // stacked A, B, C where C merges into A, B's minStart becomes the smaller of B's
                // start and C's minStart.
                if (nextIndex >= segments.size() || !segments.get(nextIndex).isStacked()) {
                    segments.get(previousIndex).setMinStart(segment.getMinStart());
                }
                segments.remove(segmentIndex);
                segmentIndex--;
            }
        }
    }

    /**
     * Decides whether a record continues an app's current run in buildBlockingSegments. System
     * uids other than -1 are refused. Any other record joins when it starts less than gapThreshold
     * after the run's end, which includes a record that starts before that end.
     */
    private static boolean canJoin(AppSegment segment, WebUsage.TimedRecord record, long gapThreshold) {
        int uid = record.key.getUid();
        boolean isSystem = AppManager.isSystemUid(uid);
        if (isSystem && uid != -1) {
            return false;
        }

        return record.getStart() - segment.getEnd() < gapThreshold;
    }

    /**
     * Two app segments match when they share the app id and the mobile, roaming and protected
     * flags. Two blocking segments match when they share the group id and the covert state. Mixed
     * pairs and all other types never match.
     */
    private static boolean canMergeWith(Segment segment, Segment other) {
        if (segment.isAppSegment() && other.isAppSegment()) {
            if (segment instanceof AppSegment && other instanceof AppSegment) {
                AppSegment appSegment = (AppSegment) segment;
                AppSegment otherApp = (AppSegment) other;
                return otherApp.isSameKind(appSegment);
            }
        } else if (segment.isBlocking() && other.isBlocking()) {
            if (segment instanceof BlockingSegment && other instanceof BlockingSegment) {
                BlockingSegment blockingSegment = (BlockingSegment) segment;
                BlockingSegment otherBlocking = (BlockingSegment) other;
                return otherBlocking.isSameGroup(blockingSegment);
            }
        }

        return false;
    }

    /**
     * Produces one segment per calendar day holding all of that day's traffic, with gap segments
     * between days that don't touch, newest first. Each day segment takes its uid, savings rate
     * and key flags from the first record seen for that day, and later records only add traffic.
     */
    static TimelineBuilder.TimelineResult buildTimeline(Map<Long, List<WebUsage.TimedRecord>> usageData, final List<AppSegment> outLongAppSegments) {
        SavingsRateCache savingsRateCache = SavingsRateCache.getInstance();
        Map<Long, AppSegment> dateToLongAppSegmentMap = new HashMap<>();

        AppSegment daySegment = null;

        // Coalesce app usage into one segment per day
        TimeSpan timeSpan = null;
        // timeSpan and daySegment cache the last day touched, so consecutive records on the same
        // day skip the map lookup. The map holds exactly one segment per day start.
        for (List<WebUsage.TimedRecord> entries : usageData.values()) {
            // For each time record
            for (WebUsage.TimedRecord current : entries) {
                if ((timeSpan == null) || !timeSpan.contains(current.getStart())) {
                    // Group by day
                    long dayStart = TimeSpan.startOfDay(current.getStart());
                    daySegment = dateToLongAppSegmentMap.get(dayStart);
                    if (daySegment == null) {
                        float savingsRate = savingsRateCache.getSavingsRate(current.key.getUid());
                        // The day's length comes from TimeSpan.addDays rather than a fixed 24
                        // hours.
                        timeSpan = new TimeSpan(dayStart, TimeSpan.addDays(dayStart, 1) - dayStart);
                        WebUsage.TrafficKey key = current.key;
                        daySegment = new AppSegment(true, timeSpan.getStart(),
                                timeSpan.getEnd(),
                                current.key.getUid(),
                                key,
                                key.isMetered(),
                                key.isAppSavings(),
                                savingsRate,
                                key.isMetered(),
                                key.getCarrier().isCellular(),
                                key.getTransport().isAbroad(),
                                key.isOn());

                        dateToLongAppSegmentMap.put(dayStart, daySegment);
                    } else {
                        // Returning to a day already seen points the cache back at that day's span
                        // before its traffic is added.
                        timeSpan = new TimeSpan(daySegment.getStart(), daySegment.getDuration());
                        WebUsage.TrafficKey key = current.key;
                        daySegment.addTraffic(key, key.isMetered(), key.isAppSavings(), key.getCarrier().isCellular(), key.isOn());
                    }
                } else {
                    // If we're in the same time span, no need to map day
                    WebUsage.TrafficKey key = current.key;
                    daySegment.addTraffic(key, key.isMetered(), key.isAppSavings(), key.getCarrier().isCellular(), key.isOn());
                }

            }

        }

        List<Segment> temp = new ArrayList<>();
        if (!dateToLongAppSegmentMap.isEmpty()) {
            for (AppSegment appSegment : dateToLongAppSegmentMap.values()) {
                temp.add(appSegment);
            }

            Collections.sort(temp, endTimeOrder);
        }

        // Fix Gaps
        List<Segment> gappyLongAppSegments = new ArrayList<>();
        // Days are in ascending order, so a gap segment goes between two days only when one ends
        // before the next starts. Adjacent days touch and get no gap.
        for (int i = 0; i < temp.size(); i++) {
            Segment segment = temp.get(i);
            if (i > 0) {
                Segment previous = (AppSegment) temp.get(i - 1);
                if (previous.getEnd() < segment.getStart()) {
                    gappyLongAppSegments.add(new Segment(previous.getEnd(), segment.getStart()));
                }
            }

            gappyLongAppSegments.add(segment);
        }

        // Reversal puts the newest day first, the same order the other builders return.
        Collections.reverse(gappyLongAppSegments);
        // totalTime counts only days with traffic. For example, three separate days give 3 *
        // 86400000 = 259200000 ms, however far apart they are.
        return new TimelineBuilder.TimelineResult(gappyLongAppSegments, temp.size() * 86400000L);
    }

    /**
     * Builds app usage segments per snapshot interval through buildWith and the app strategy.
     * resetElapsed reaches both buildAppSegments and the accumulator, where it turns off turbo
     * tracking.
     */
    static TimelineBuilder.TimelineResult buildAppTimeline(Map<Long, List<WebUsage.TimedRecord>> usageData, List<NetworkState.NetworkSnapshot> snapshots, DataMode dataMode, boolean resetElapsed) {
        return buildWith(appStrategy, usageData, snapshots, dataMode, resetElapsed);
    }

    /**
     * Turns the records of one snapshot interval into app runs and returns them newest first.
     * Records are sorted by start and each becomes an app segment; segments close together are
     * folded into the earlier one, and gap segments are placed between runs. Each run of positive
     * duration also adds its span, as TimelineStyles.minuteSpan gives it, to the affected spans
     * used for totalTime.
     */
    private static List<Segment> buildAppSegments(List<WebUsage.TimedRecord> entries, NetworkState.NetworkSnapshot firstRecord, List<TimeSpan> outAffectedTimeSpans, DataMode dataMode, boolean resetElapsed) {
        NetworkState.NetworkSnapshot build = firstRecord;
        SavingsRateCache savingsRateCache = SavingsRateCache.getInstance();

        Collections.sort(entries, timeOrder);

        // With resetElapsed, the enabled state is re-derived from whether any record is metered.
        // If that disagrees with the snapshot, a copy is made with flagA (non-mobile mode) or
        // flagB (mobile mode) set to the derived value and every other field unchanged.
        if (resetElapsed && !entries.isEmpty()) {
            boolean isPrevOn = false;
            for (WebUsage.TimedRecord current : entries) {
                if (current.key.isMetered()) {
                    isPrevOn = true;
                    break;
                }
            }

            if (isPrevOn != firstRecord.isEnabledOn(dataMode)) {
                build = new NetworkState.NetworkSnapshot(firstRecord.timestamp,
                        firstRecord.carrier,
                        firstRecord.roaming,
                        dataMode.isMobile() ? firstRecord.flagA : isPrevOn,
                        !dataMode.isMobile() ? firstRecord.flagB : isPrevOn,
                        firstRecord.vpnActive);
            }
        }

        List<AppSegment> coalescedAppSegments = new ArrayList<>();
        for (WebUsage.TimedRecord current : entries) {
            coalescedAppSegments.add(AppSegment.fromEntry(current, savingsRateCache.getSavingsRate(current.key.getUid()), build, dataMode));
        }

        // Coalesce app usage into consecutive segments
        if (!coalescedAppSegments.isEmpty()) {
            // Compacts in place. previousIndex marks the last kept run: a segment starting within
            // the allowed gap after that run's end is absorbed into it, otherwise it moves down to
            // the next kept slot. The leftover tail is cut off after the loop.
            int previousIndex = 0;
            for (int currentIndex = 1; currentIndex < coalescedAppSegments.size(); currentIndex++) {
                // For each time record
                AppSegment currentSegment = coalescedAppSegments.get(currentIndex);

                AppSegment previousSegment = coalescedAppSegments.get(previousIndex);

                WebUsage.TimedRecord previousEntry = entries.get(currentIndex - 1);

                // The allowed gap follows the record just before the current one in start order: 5
                // minutes after an on record, else 1 minute; the max with 60000 never changes it.
                // For example, after an on record a run ending at 100000 absorbs a segment
                // starting at 350000, which after an off record would open a new run.
                long timeSpan = previousEntry.key.isOn() ? 300000L : 60000L;
                long gap = Math.max(timeSpan, 60000L);

                if (currentSegment.getStart() < previousSegment.getEnd() + gap) {
                    previousSegment.absorb(currentSegment);
                } else {
                    coalescedAppSegments.set(++previousIndex, currentSegment);
                }
            }

            if (previousIndex + 1 < coalescedAppSegments.size()) {
                coalescedAppSegments.subList(previousIndex + 1, coalescedAppSegments.size()).clear();
            }
        }

        List<Segment> gappyLongAppSegments = new ArrayList<>();
        for (int currentIndex = 0; currentIndex < coalescedAppSegments.size(); currentIndex++) {
            Segment currentSegment = coalescedAppSegments.get(currentIndex);
            // Ignore 0 duration segments
            if (currentSegment.getDuration() > 0) {
                outAffectedTimeSpans.add(new TimeSpan(currentSegment.getStart(), TimelineStyles.minuteSpan(currentSegment.getStart(), currentSegment.getEnd())));
            }
            // Fix Gaps
            if (currentIndex > 0) {
                AppSegment previous = coalescedAppSegments.get(currentIndex - 1);
                gappyLongAppSegments.add(new Segment(previous.getEnd(), currentSegment.getStart()));
            }

            gappyLongAppSegments.add(currentSegment);
        }

        Collections.reverse(gappyLongAppSegments);
        return gappyLongAppSegments;
    }

    /**
     * Builds blocking-event segments from connection entries through the state strategy, whose
     * accumulator also reports protection toggles seen in the snapshots.
     */
    static TimelineBuilder.TimelineResult buildStateTimeline(Map<Long, List<ConnectionEntry>> usageData, List<NetworkState.NetworkSnapshot> snapshots, DataMode dataMode) {
        return buildWith(stateStrategy, usageData, snapshots, dataMode, false);
    }

    /**
     * Groups entries by uid, walks each group in timestamp order, and folds each entry into the
     * current blocking segment while it is recent enough. A closed segment is kept unless
     * isNegligible accepts it. The kept segments from all uids are grouped by overlap in
     * SegmentMerger and returned newest first.
     */
    private static List<Segment> buildStateSegments(List<TimedEntry> collect, NetworkState.NetworkSnapshot firstRecord, List<TimeSpan> affectedTimeSpans, DataMode dataMode) {
        // SparseArray keeps its keys sorted, so the loop below visits uids in ascending order.
        SparseArray<List<TimedEntry>> filteredEntries = new SparseArray<>();

        for (TimedEntry te : collect) {
            int uid = te.entry.source.getUid();
            List<TimedEntry> fe = filteredEntries.get(uid);
            if (fe == null) {
                fe = new ArrayList<>();
                filteredEntries.put(uid, fe);
            }

            fe.add(te);
        }

        List<Segment> segments = new ArrayList<>();
        for (int i = 0; i < filteredEntries.size(); i++) {
            List<TimedEntry> entries = filteredEntries.valueAt(i);
            if (!entries.isEmpty()) {
                Collections.sort(entries, entryOrder);
                // The first entry opens a segment. template is replaced rather than reset when a
                // segment closes, so each kept segment is a distinct object.
                BlockingSegment template = BlockingSegment.fromUsage(entries.get(0), firstRecord);

                for (int j = 1; j < entries.size(); ++j) {
                    TimedEntry current = entries.get(j);
                    // Recency is measured from the segment's current end, so a chain of entries a
                    // few minutes apart keeps extending one segment.
                    if (isRecent(template, current)) {
                        template.absorbUsage(current, firstRecord);
                    } else {
                        if (!isNegligible(template)) {
                            segments.add(template);
                        }

                        template = BlockingSegment.fromUsage(current, firstRecord);
                    }
                }

                // The last open segment of each uid is judged the same way after the loop.
                if (!isNegligible(template)) {
                    segments.add(template);
                }
            }
        }

        // Overlapping segments are grouped and turned into stacks, and a gap is inserted between
        // groups that are a minute or more apart.
        List<Segment> merged = SegmentMerger.mergeAll(segments, endTimeOrder);
        Collections.reverse(merged);
        return merged;
    }

    /**
     * The window follows the lower of the segment's priority and the entry's level: 7 minutes when
     * both are high, 5 when the lower one is medium, 3 when either is low. For example, a high
     * segment ending at 0 accepts a medium entry at 299999 but not one at 300000.
     */
    private static boolean isRecent(BlockingSegment blockingSegment, TimedEntry t) {
        long RECENT_BLOCKING_HIGH = 420000L; // 7 minutes
        long RECENT_BLOCKING_MEDIUM = 300000L; // 5 minutes
        long RECENT_BLOCKING_LOW = 180000L; // 3 minutes

        BlockingSegment.PriorityLevel priority = BlockingSegment.PriorityLevel.levelOf(blockingSegment, t);
        long recentTime = priority == BlockingSegment.PriorityLevel.HIGH ? RECENT_BLOCKING_HIGH : priority == BlockingSegment.PriorityLevel.MEDIUM ? RECENT_BLOCKING_MEDIUM : RECENT_BLOCKING_LOW;
        return t.timestamp - blockingSegment.getEnd() < recentTime;
    }

    /**
     * Builds app-traffic segments for the blocking view through buildWith, with turbo tracking
     * always on. Small app runs held back in one interval carry over to later calls through the
     * pendingApps list that buildWith shares.
     */
    public static TimelineBuilder.TimelineResult buildBlockingTimeline(Map<Long, List<WebUsage.TimedRecord>> usageData, List<NetworkState.NetworkSnapshot> snapshots, DataMode dataMode) {
        return buildWith(blockingStrategy, usageData, snapshots, dataMode, false);
    }

    /**
     * Splits the interval's records into per-app runs. Runs whose sent bytes reach a floor are
     * kept as segments, and smaller runs go to outOldApps, which may already hold runs from
     * earlier calls. Held runs are summed into TrafficSegment rows placed before the first
     * segment, beside stacks, in gaps or at the end, when their total is large enough or their
     * position allows it. Unplaced runs stay in outOldApps, and the list is returned newest first.
     */
    private static List<Segment> buildBlockingSegments(List<WebUsage.TimedRecord> entries, NetworkState.NetworkSnapshot buildingSnapshot, NetworkState.NetworkSnapshot previousRecord, List<AppSegment> outOldApps, List<TimeSpan> outAffectedTimeSpans, DataMode dataMode) {
        SparseArray<List<WebUsage.TimedRecord>> filteredEntries = new SparseArray<>();

        for (WebUsage.TimedRecord te : entries) {
            int uid = te.key.getUid();
            // Records of system uids are left out entirely.
            if (AppManager.isSystemUid(uid)) {
                continue;
            }

            List<WebUsage.TimedRecord> fe = filteredEntries.get(uid);
            if (fe == null) {
                fe = new ArrayList<>();
                filteredEntries.put(uid, fe);
            }

            fe.add(te);
        }

        SavingsRateCache savingsRateCache = SavingsRateCache.getInstance();

        // Byte floors: 102400 and 15360 decide whether a run stands alone; 256000, 51200 and 15360
        // decide whether summed held runs are placed.
        long INSIGNIFICANT_BLOCKING_MINIMUM = 100 * 1024; // 100 KiB
        long INSIGNIFICANT_BLOCKING_ON_MINIMUM = 15 * 1024; // 15 KiB
        long COALESCABLE_BLOCKING_MINIMUM = 256000L;
        long COALESCABLE_BLOCKING_MOBILE_MINIMUM = 50 * 1024; // 50 KiB
        long COALESCABLE_BLOCKING_ON_MINIMUM = 15 * 1024; // 15 KiB
        List<Segment> appSegments = new ArrayList<>();
        for (int i = 0; i < filteredEntries.size(); i++) {
            List<WebUsage.TimedRecord> entryGroup = filteredEntries.valueAt(i);
            if (!entryGroup.isEmpty()) {
                Collections.sort(entryGroup, timeOrder);

                WebUsage.TimedRecord firstEntry = entryGroup.get(0);
                AppSegment currentSegment = AppSegment.fromEntry(firstEntry, savingsRateCache.getSavingsRate(firstEntry.key.getUid()), buildingSnapshot, dataMode);

                // hasCap records whether any record in the current run was on, which lowers that
                // run's floor.
                boolean hasCap = entryGroup.get(0).key.isOn();
                for (int j = 1; j < entryGroup.size(); ++j) {
                    WebUsage.TimedRecord current = entryGroup.get(j);

                    // The joining gap follows the previous record in this app's list: 5 minutes
                    // after an on record, 1 minute otherwise.
                    long gapThreshold = entryGroup.get(j - 1).key.isOn() ? 300000L : 60000L;

                    if (canJoin(currentSegment, current, gapThreshold)) {
                        hasCap |= current.key.isOn();
                        currentSegment.addRecord(current);
                    } else {
                        // A closed run stands alone only if its sent bytes reach the floor: 15 KiB
                        // (15360) when any joined record was on, else 100 KiB (102400); a smaller
                        // one goes to outOldApps. E.g. a run that sent 20000 bytes stands alone
                        // only if one of its records was on.
                        long insignificantCap = (hasCap ? INSIGNIFICANT_BLOCKING_ON_MINIMUM : INSIGNIFICANT_BLOCKING_MINIMUM);

                        if (currentSegment.getUsage().getSent() >= insignificantCap) {
                            appSegments.add(currentSegment);

                            // Only runs of positive duration count toward the affected time.
                            if (currentSegment.getDuration() > 0) {
                                outAffectedTimeSpans.add(new TimeSpan(currentSegment.getStart(), TimelineStyles.minuteSpan(currentSegment.getStart(), currentSegment.getEnd())));
                            }
                        } else {
                            outOldApps.add(currentSegment);
                        }

                        currentSegment = AppSegment.fromEntry(current, savingsRateCache.getSavingsRate(current.key.getUid()), buildingSnapshot, dataMode);
                        hasCap = current.key.isOn();
                    }
                }

                // After the loop, the last run of each app is judged with the same floor.
                long lastCap = hasCap ? INSIGNIFICANT_BLOCKING_ON_MINIMUM : INSIGNIFICANT_BLOCKING_MINIMUM;
                if (currentSegment.getUsage().getSent() >= lastCap) {
                    appSegments.add(currentSegment);

                    if (currentSegment.getDuration() > 0) {
                        outAffectedTimeSpans.add(new TimeSpan(currentSegment.getStart(), TimelineStyles.minuteSpan(currentSegment.getStart(), currentSegment.getEnd())));
                    }
                } else {
                    outOldApps.add(currentSegment);
                }
            }
        }

        // Kept runs are grouped by overlap, and each group is written in end-then-start order.
        List<Segment> coalescedSegments = SegmentMerger.mergeAll(appSegments, spanOrder);

        if (!outOldApps.isEmpty()) {
            // previousRecord is the boundary snapshot passed by buildWith. When there is none,
            // sameRoaming and sameEnabled are both false, so unchanged is false.
            boolean sameRoaming = previousRecord != null && buildingSnapshot.roaming.isAbroad() == previousRecord.roaming.isAbroad();
            boolean sameEnabled = previousRecord != null && buildingSnapshot.isEnabledOn(dataMode) == previousRecord.isEnabledOn(dataMode);
            boolean unchanged = sameRoaming && sameEnabled;

            Collections.sort(outOldApps, spanOrder);
            if (coalescedSegments.isEmpty()) {
                long totalSent = 0;
                for (AppSegment appSegment : outOldApps) {
                    totalSent += appSegment.getUsage().getSent();
                }

                // Held runs are placed when the state changed and either there is no boundary
                // snapshot or the total reaches 51200 (roaming unchanged) or 15360 (roaming
                // changed), or when the total reaches 256000 in any case. For example, an
                // unchanged state with 200000 bytes keeps them held, while a roaming change with
                // 20000 bytes places them.
                if (!unchanged && (previousRecord == null || totalSent >= (sameRoaming ? COALESCABLE_BLOCKING_MOBILE_MINIMUM : COALESCABLE_BLOCKING_ON_MINIMUM))
                        || totalSent >= COALESCABLE_BLOCKING_MINIMUM) {
                    // The merged row is a single point at the later of the last held run's end and
                    // this snapshot's time, capped at the boundary snapshot's time when there is
                    // one.
                    long lastEnd = Math.max(outOldApps.get(outOldApps.size() - 1).getEnd(), buildingSnapshot.timestamp);
                    coalescedSegments.add(mergeRange(outOldApps, true, previousRecord != null ? Math.min(lastEnd, previousRecord.timestamp) : lastEnd, buildingSnapshot, dataMode));
                    outOldApps.clear();
                }

            } else {
                // Otherwise held runs, in end order, are laid against the kept segments from
                // earliest to latest. consumedIndex counts the runs already placed and endIndex
                // how far the scan has read.
                int appCount = outOldApps.size();
                long[] ladder = new long[appCount];
                long currentAppTotal = 0;

                // Running totals, so that the sum of any range can be read off directly.
                for (int appIndex = 0; appIndex < appCount; appIndex++) {
                    currentAppTotal += outOldApps.get(appIndex).getUsage().getSent();
                    ladder[appIndex] = currentAppTotal;
                }

                // Held runs ending before the first kept segment's minStart are the candidates for
                // a row ahead of it.
                int endIndex = skipUntil(outOldApps, 0, coalescedSegments.get(0).getMinStart() - 1L);
                int consumedIndex;
                int segmentIndex;
                // They are placed when they are all of the held runs and there is no boundary
                // snapshot, or when their sum reaches 256000. For example, running totals 100000
                // and 300000 with endIndex 2 give 300000, which is enough.
                if (endIndex > 0 && (endIndex == outOldApps.size() && previousRecord == null || sumRange(ladder, 0, endIndex) >= COALESCABLE_BLOCKING_MINIMUM)) {
                    coalescedSegments.add(0, mergeRange(outOldApps.subList(0, endIndex), true, Math.max(outOldApps.get(endIndex - 1).getEnd(), buildingSnapshot.timestamp), buildingSnapshot, dataMode));
                    // Adding to the one-element view inserts a gap at index 1 of the full list
                    // when the new row and the first kept segment are a minute or more apart.
                    // segmentIndex then skips both the new row and the gap.
                    if (extendLastGap(coalescedSegments.subList(0, 1), coalescedSegments.get(1).getStart())) {
                        segmentIndex = 2;
                        consumedIndex = endIndex;
                    } else {
                        consumedIndex = endIndex;
                        segmentIndex = 1;
                    }
                } else {
                    segmentIndex = 0;
                    consumedIndex = 0;
                }

                // The walk below handles three cases: a standalone app segment when there is no
                // boundary snapshot, a gap, and the first of a run of stacked app segments.
                if (consumedIndex < outOldApps.size()) {
                    for (; segmentIndex < coalescedSegments.size(); segmentIndex++) {
                        Segment currentSegment = coalescedSegments.get(segmentIndex);
                        // With no boundary snapshot, a standalone app segment takes the held runs
                        // ending by its end, plus a minute if it is the last segment, but only
                        // when that covers every remaining held run. They are inserted before it
                        // as a stacked row, and the segment itself becomes stacked.
                        if (previousRecord == null && currentSegment.isAppStandalone()) {
                            int nextIndex = segmentIndex + 1;
                            boolean isLast = nextIndex == coalescedSegments.size();
                            endIndex = skipUntil(outOldApps, endIndex, currentSegment.getEnd() + (isLast ? 60000L : 0L));
                            if (endIndex == outOldApps.size()) {
                                coalescedSegments.add(segmentIndex, mergeRange(outOldApps.subList(consumedIndex, endIndex), false, currentSegment.getMinStart(), buildingSnapshot, dataMode));
                                currentSegment.type = SegmentType.APP_STACKED;
                                // Its displayEnd stretches to cover the last held run's end.
                                currentSegment.setDisplayEnd(Math.max(outOldApps.get(endIndex - 1).getEnd(), currentSegment.getDisplayEnd()));
                                segmentIndex = nextIndex;
                                consumedIndex = endIndex;
                            }
                        } else if (currentSegment.isGap()) {
                            // A gap takes the held runs ending inside it, under the same size rule
                            // as the leading row. The gap is replaced by the merged row, with new
                            // gaps of at least a minute on either side.
                            endIndex = skipUntil(outOldApps, endIndex, currentSegment.getEnd());
                            if (endIndex > consumedIndex && (endIndex == outOldApps.size() && previousRecord == null || sumRange(ladder, consumedIndex, endIndex) >= COALESCABLE_BLOCKING_MINIMUM)) {
                                coalescedSegments.remove(segmentIndex);
                                int previousSegmentIndex = segmentIndex - 1;
                                // The merged point sits at the later of the last taken run's end
                                // and the gap's start.
                                Segment mergedSegment = mergeRange(outOldApps.subList(consumedIndex, endIndex), true, Math.max(outOldApps.get(endIndex - 1).getEnd(), currentSegment.getStart()),
                                        buildingSnapshot, dataMode);
                                List<Segment> head = coalescedSegments.subList(0, segmentIndex);
                                // head is a view of everything before the removed gap, so adding
                                // to it inserts at segmentIndex. The index moves by one for each
                                // gap inserted or not, and ends just before the segment that
                                // followed the old gap, so the loop's increment lands on it.
                                if (!extendLastGap(head, mergedSegment.getStart())) {
                                    segmentIndex = previousSegmentIndex;
                                }
                                head.add(mergedSegment);
                                int followingIndex = segmentIndex + 1;
                                // The second gap runs from the merged point to the removed gap's
                                // end, where the next segment begins.
                                if (extendLastGap(head, currentSegment.getEnd())) {
                                    segmentIndex += 2;
                                } else {
                                    segmentIndex = followingIndex;
                                }
                                consumedIndex = endIndex;
                            }
                        } else if (currentSegment.isAppStacked() && (segmentIndex == 0 || !coalescedSegments.get(segmentIndex - 1).isAppStacked())) {
                            int stackEnd;
                            for (stackEnd = segmentIndex + 1; stackEnd < coalescedSegments.size() && coalescedSegments.get(stackEnd).isAppStacked(); stackEnd++) {
                            }

                            Segment lastStacked = coalescedSegments.get(stackEnd - 1);
                            // The last stack in the list gets one extra minute of reach, and only
                            // when there is no boundary snapshot.
                            boolean isLast = stackEnd == coalescedSegments.size() && previousRecord == null;
                            endIndex = skipUntil(outOldApps, endIndex, lastStacked.getDisplayEnd() + (isLast ? 60000L : 0L));
                            // When enough held runs end by the stack's display end, they are
                            // inserted as a stacked row at the top of the run and the run's last
                            // segment stretches its displayEnd. The index then jumps to the run's
                            // last segment so the loop carries on after it.
                            if (endIndex > consumedIndex && (endIndex == outOldApps.size() && previousRecord == null || sumRange(ladder, consumedIndex, endIndex) >= COALESCABLE_BLOCKING_MINIMUM)) {
                                coalescedSegments.add(segmentIndex, mergeRange(outOldApps.subList(consumedIndex, endIndex), false, currentSegment.getMinStart(), buildingSnapshot, dataMode));
                                stackEnd++;
                                lastStacked.setDisplayEnd(Math.max(outOldApps.get(endIndex - 1).getEnd(), lastStacked.getDisplayEnd()));
                                consumedIndex = endIndex;
                            }
                            segmentIndex = stackEnd - 1;
                        }

                        // Stop as soon as every held run is placed.
                        if (consumedIndex == outOldApps.size()) {
                            break;
                        }
                    }

                    // Held runs left over after the walk are placed at the end, after a gap of at
                    // least a minute, under the same rule used when there are no kept segments.
                    if (consumedIndex < outOldApps.size()) {
                        int appSize = outOldApps.size();
                        long remainingTotal = sumRange(ladder, consumedIndex, appSize);
                        if (!unchanged && (previousRecord == null || remainingTotal >= (sameRoaming ? COALESCABLE_BLOCKING_MOBILE_MINIMUM : COALESCABLE_BLOCKING_ON_MINIMUM))
                                || remainingTotal >= COALESCABLE_BLOCKING_MINIMUM) {
                            long lastEnd = Math.max(outOldApps.get(appSize - 1).getEnd(),
                                    coalescedSegments.get(coalescedSegments.size() - 1).getDisplayEnd());
                            // When there is a boundary snapshot, its time, the end of this
                            // interval, caps the point.
                            long endTime = (previousRecord != null ? Math.min(lastEnd, previousRecord.timestamp) : lastEnd);
                            Segment mergedSegment = mergeRange(outOldApps.subList(consumedIndex, appSize), true, endTime, buildingSnapshot, dataMode);
                            extendLastGap(coalescedSegments, mergedSegment.getStart());
                            coalescedSegments.add(mergedSegment);
                            consumedIndex = appSize;
                        }
                    }
                }

                // Runs are placed only as a contiguous prefix in end order, so dropping the first
                // consumedIndex entries removes exactly the placed ones. The rest stay for the
                // next interval's call.
                if (consumedIndex == outOldApps.size()) {
                    outOldApps.clear();
                } else {
                    outOldApps.subList(0, consumedIndex).clear();
                }
            }
        }

        // Built in ascending time order, then reversed to newest first like the other builders.
        Collections.reverse(coalescedSegments);
        return coalescedSegments;
    }

    /**
     * Returns the first index at or after endIndex whose run ends after time. The held list is
     * sorted by end, so every run skipped ends by time. For example, ends 10, 20, 30 with time 20,
     * starting from 0, return 2.
     */
    private static int skipUntil(List<AppSegment> appSegments, int endIndex, long time) {
        int i = endIndex;
        while (i < appSegments.size()) {
            AppSegment appSegment = appSegments.get(i);
            if (appSegment.getEnd() <= time) {
                ++i;
            } else {
                break;
            }
        }
        return i;
    }

    /**
     * Sums the runs' usage into one zero-length TrafficSegment at time, stacked or standalone as
     * asked, taking the enabled and roaming flags from the snapshot. An empty list would give
     * null, but every caller passes a non-empty range.
     */
    private static TrafficSegment mergeRange(List<AppSegment> apps, boolean standalone, long time, NetworkState.NetworkSnapshot snapshot, DataMode dataMode) {
        TrafficSegment merged = null;
        for (AppSegment appSegment : apps) {
            if (merged == null) {
                merged = new TrafficSegment(standalone, time, appSegment.getUsage(), snapshot.isEnabledOn(dataMode), snapshot.roaming.isAbroad());
                continue;
            }
            merged.addUsage(appSegment.getUsage());
        }
        return merged;
    }

    /**
     * Reads the sum of entries start through end-1 from the running totals. For example, totals 5,
     * 12, 20 give sumRange(1, 3) = 20 - 5 = 15, and an empty or reversed range gives 0.
     */
    private static long sumRange(long[] ladder, int start, int end) {
        return start < end ?
                ladder[end - 1] - (start > 0 ? ladder[start - 1] : 0) : 0;
    }

    /**
     * Works in two passes. The first pass runs from the last snapshot to the first and builds
     * segments for each snapshot whose carrier the data mode accepts, so shared state such as
     * pendingApps moves from the end of the list toward the front. The second pass runs from the
     * first snapshot to the last and feeds the built lists and each neighbouring snapshot pair to
     * accumulators.
     */
    private static TimelineResult buildWith(SegmentStrategy strategy, Map usageData, List<NetworkState.NetworkSnapshot> snapshots, DataMode dataMode, boolean resetElapsed) {
        // Sorts the caller's list in place.
        Collections.sort(snapshots, new EntryComparator());
        List<List<Segment>> builtPerSnapshot = new ArrayList<>();
        ArrayList<AppSegment> pendingApps = new ArrayList<>();
        ArrayList<TimeSpan> affectedTimeSpans = new ArrayList<>();
        for (int i = snapshots.size() - 1; i >= 0; i--) {
            NetworkState.NetworkSnapshot snapshot = snapshots.get(i);
            List<Segment> built;
            if (dataMode.acceptsCarrier(snapshot.carrier)) {
                NetworkState.NetworkSnapshot boundary = null;
                for (int j = i - 1; j >= 0; j--) {
                    NetworkState.NetworkSnapshot candidate = snapshots.get(j);
                    if (dataMode.acceptsCarrier(candidate.carrier)) {
                        boundary = candidate;
                        break;
                    }
                }
                // The interval runs from this snapshot's time up to the time of the nearest
                // accepted snapshot at a lower index. When there is no such snapshot, -1 is
                // passed, which collectItems and collectEntries treat as no upper limit.
                built = strategy.buildSegments(usageData, snapshot.timestamp, boundary != null ? boundary.timestamp : -1L, snapshot, boundary, pendingApps, affectedTimeSpans, dataMode, resetElapsed);
                // An empty result is stored as null, so the second pass treats it like a snapshot
                // whose carrier was not accepted.
                if (built.isEmpty()) {
                    built = null;
                }
            } else {
                built = null;
            }
            builtPerSnapshot.add(built);
        }
        // Reversed so that builtPerSnapshot[i] belongs to snapshots[i].
        Collections.reverse(builtPerSnapshot);

        SegmentAccumulator accumulator = strategy.createAccumulator(resetElapsed);
        List<SegmentAccumulator> accumulators = new ArrayList<>();
        int nextIndex;
        for (int index = 0; index < snapshots.size(); index = nextIndex) {
            List<Segment> built = builtPerSnapshot.get(index);
            if (built != null) {
                // Each new built list starts a fresh accumulator whenever the current one already
                // holds segments or an open state change. Each accumulator therefore covers at
                // most one built run plus the snapshot pairs after it.
                if (accumulator.hasPending()) {
                    accumulators.add(accumulator);
                    accumulator = strategy.createAccumulator(resetElapsed);
                }
                accumulator.startRun(built);
            }
            nextIndex = index + 1;
            if (nextIndex < snapshots.size()) {
                // Each pair is the snapshot at index and the one after it; the last snapshot gets
                // no pair of its own.
                accumulator.accept(snapshots.get(index), snapshots.get(nextIndex), dataMode);
            }
        }

        ArrayList<Segment> segments = new ArrayList<>();
        for (SegmentAccumulator finished : accumulators) {
            // Finished accumulators flush in creation order, and the current one flushes last,
            // with isBottom set to true.
            finished.flush(segments, false);
        }
        accumulator.flush(segments, true);
        mergeAdjacent(segments);
        // totalTime is the combined duration of the affected spans as
        // TimeSpanFormatter.totalDuration computes it.
        return new TimelineResult(segments, TimeSpanFormatter.totalDuration(affectedTimeSpans));
    }

    public interface Callback {
        void onComplete();
    }

    /**
     * Kinds of timeline rows. The predicates group them; for example, isStackedType covers both
     * the app and the blocking stacked kinds, and SegmentMerger switches a row between the
     * standalone and stacked forms.
     */
    public enum SegmentType {
        GAP, APP_STACKED, APP_STANDALONE,
        STATE_CHANGE, APP_INSTALLATION, SAVINGS_MILESTONE,
        ALL_BACKGROUND_USAGE, TOP_STATE, BLOCKING_EVENT_STACKED,
        BLOCKING_EVENT_STANDALONE, COVERT_STATE_CHANGE, ADS;


        public boolean isAds() {
            return this == ADS;
        }

        public boolean isApp() {
            return this == APP_STACKED || this == APP_STANDALONE;
        }

        public boolean isAppStackedType() {
            return this == APP_STACKED;
        }

        public boolean isAppStandaloneType() {
            return this == APP_STANDALONE;
        }

        public boolean isBackgroundUsage() {
            return this == ALL_BACKGROUND_USAGE;
        }

        public boolean isBlockingStackedType() {
            return this == BLOCKING_EVENT_STACKED;
        }

        public boolean isBlockingStandaloneType() {
            return this == BLOCKING_EVENT_STANDALONE;
        }

        public boolean isBlockingType() {
            return this == BLOCKING_EVENT_STANDALONE || this == BLOCKING_EVENT_STACKED;
        }

        public boolean isCovertStateType() {
            return this == COVERT_STATE_CHANGE;
        }

        public boolean isGapType() {
            return this == GAP;
        }

        public boolean isInstallationType() {
            return this == APP_INSTALLATION;
        }

        public boolean isMilestoneType() {
            return this == SAVINGS_MILESTONE;
        }

        public boolean isStackedType() {
            return this == APP_STACKED || this == BLOCKING_EVENT_STACKED;
        }

        public boolean isStandaloneType() {
            return this == APP_STANDALONE || this == BLOCKING_EVENT_STANDALONE;
        }

        public boolean isStateChangeType() {
            return this == STATE_CHANGE;
        }

        public boolean isTopStateType() {
            return this == TOP_STATE;
        }
    }

    public enum ShareAction {
        RATE_US, SHARE;
        public boolean isRateUs() {
            return this == RATE_US;
        }

        public boolean isShare() {
            return this == SHARE;
        }
    }

    public enum ConnectionState {
        NO_CONNECTION
    }

    /**
     * Untyped comparator on TimedEntry timestamps, used to sort each uid's entries in
     * buildStateSegments.
     */
    private static class UsageComparator implements Comparator {
        public int compareEntries(TimedEntry left, TimedEntry right) {
            return Clock.compare(left.timestamp, right.timestamp);
        }

        @Override
        public int compare(Object left, Object right) {
            return this.compareEntries((TimedEntry) left, (TimedEntry) right);
        }
    }

    /**
     * Zero-length marker for a protection toggle, written by SimpleAccumulator.flush;
     * protectedCovert holds the toggle tracker's on value.
     */
    public static class CovertSegment extends Segment {
        private final boolean protectedCovert;

        CovertSegment(long timestamp, boolean protectedCovert) {
            super(SegmentType.COVERT_STATE_CHANGE, timestamp, timestamp);
            this.protectedCovert = protectedCovert;
        }

        public boolean isProtected() {
            return this.protectedCovert;
        }
    }

    /**
     * Compares segments by start time and uses end time only to break ties; descending mode
     * reverses both comparisons.
     */
    private static class EndTimeComparator implements Comparator {
        private final boolean ascending;

        EndTimeComparator(boolean ascending) {
            this.ascending = ascending;
        }

        public int compareSegments(Segment left, Segment right) {
            long leftStartTime = left.getStart();
            long rightStartTime = right.getStart();
            if (leftStartTime == rightStartTime) {
                long leftEndTime = left.getEnd();
                long rightEndTime = right.getEnd();
                return this.ascending ? Clock.compare(leftEndTime, rightEndTime) : Clock.compare(rightEndTime, leftEndTime);
            }

            return leftStartTime < rightStartTime ? (this.ascending ? -1 : 1) : (!this.ascending ? -1 : 1);
        }

        @Override
        public int compare(Object left, Object right) {
            return this.compareSegments((Segment) left, (Segment) right);
        }
    }

    /**
     * Zero-length row carrying a savings milestone; the milestone must not be null.
     */
    public static class MilestoneSegment extends Segment {
        private final SavingsMilestone.Milestone milestone;

        public MilestoneSegment(long timestamp, SavingsMilestone.Milestone milestone) {
            super(SegmentType.SAVINGS_MILESTONE, timestamp, timestamp);
            Preconditions.require(milestone != null);

            this.milestone = milestone;
        }

        public long getSavings() {
            return this.milestone.savings;
        }

        ShareAction getAction() {
            return this.milestone.action;
        }

        SavingsMilestone.Milestone getUsage() {
            return this.milestone;
        }

        long getTime() {
            return getStart();
        }

        int getCount() {
            return this.milestone.count;
        }
    }

    /**
     * Zero-length marker for a roaming or turbo change, created by FlagAccumulator.flush from its
     * trackers.
     */
    public static class StateChangeSegment extends Segment {
        private final RoamingKind kind;
        private final boolean enabledFor;
        private final boolean enabledOn;

        public StateChangeSegment(long timestamp, RoamingKind kind, boolean enabledFor, boolean enabledOn) {
            super(TimelineBuilder.SegmentType.STATE_CHANGE, timestamp, timestamp);
            this.kind = kind;
            this.enabledFor = enabledFor;
            this.enabledOn = enabledOn;
        }

        RoamingKind getKind() {
            return this.kind;
        }

        public boolean isEnabledFor() {
            return this.enabledFor;
        }

        public boolean isEnabledOn() {
            return this.enabledOn;
        }

        public enum RoamingKind {
            ROAMING,
            TURBO
        }
    }

    /**
     * Zero-length app row built by mergeRange from summed held runs and marked by app id -3. The
     * metered flag also sets the roaming flag, mobile and protected are false, the usage counts as
     * off usage, and totalBytes is 0 when metered, else the usage's bytes.
     */
    static class TrafficSegment extends TimelineBuilder.AppSegment {
        TrafficSegment(boolean standalone, long timestamp, WebUsage.TrafficCounter usage, boolean metered, boolean isSavingsUsage) {
            super(standalone, timestamp, timestamp, -3, usage, metered, false, 0.0F, metered, isSavingsUsage, false, false);
        }

        static boolean isPlaceholderId(int appId) {
            return appId == -3;
        }
    }

    /**
     * Zero-length marker; addGapWithin never adds a gap after one.
     */
    public static class TopStateSegment extends Segment {
        private final ConnectionState state;

        public TopStateSegment(long timestamp, ConnectionState state) {
            super(SegmentType.TOP_STATE, timestamp, timestamp);
            this.state = state;
        }

        public ConnectionState getConnectionState() {
            return this.state;
        }
    }

    /**
     * Zero-length row carrying a background usage summary, which must not be null.
     */
    public static class BackgroundUsageSegment extends Segment {
        private final UsageGroup usageGroup;

        public BackgroundUsageSegment(long timestamp, UsageGroup usageGroup) {
            super(SegmentType.ALL_BACKGROUND_USAGE, timestamp, timestamp);
            Preconditions.require(usageGroup != null);
            this.usageGroup = usageGroup;
        }

        UsageGroup getUsageGroup() {
            return this.usageGroup;
        }
    }

    public static class AdSegment extends Segment {
        private final NativeAd ad;
        private final int index;

        AdSegment(long timestamp, NativeAd ad, int index) {
            super(SegmentType.ADS, timestamp, timestamp);
            this.ad = ad;
            this.index = index;
        }

        public NativeAd getAd() {
            return this.ad;
        }

        public int getIndex() {
            return this.index;
        }
    }

    /**
     * Records a roaming change between two snapshots for FlagAccumulator. start returns a tracker
     * only when the data mode includes mobile and the two roaming states are both known and
     * differ; otherwise it returns null, and FlagAccumulator tries again on the next pair.
     */
    private static class RoamingTracker {
        private final boolean abroad;
        private final boolean enabledOn;
        private boolean pending = true;
        private final long time;

        private RoamingTracker(long time, boolean abroad, boolean enabledOn) {
            this.time = time;
            this.abroad = abroad;
            this.enabledOn = enabledOn;
        }

        private static boolean differs(NetworkState.RoamingState state, NetworkState.RoamingState other) {
            // An unknown state on either side never counts as a change.
            boolean usefulChange = state != other && !state.isUnknown() && !other.isUnknown();
            return usefulChange;
        }

        static RoamingTracker start(NetworkState.NetworkSnapshot snapshot, NetworkState.NetworkSnapshot previous, DataMode mode) {
            boolean justChanged = mode.includesMobile() && differs(snapshot.roaming, previous.roaming);
            return justChanged ? new RoamingTracker(snapshot.timestamp, snapshot.roaming.isAbroad(), snapshot.isEnabledOn(mode)) : null;
        }

        private NetworkState.RoamingState stateOf() {
            return abroad ? NetworkState.RoamingState.ROAMING_HOME : NetworkState.RoamingState.ROAMING_ABROAD;
        }

        public boolean isAbroad() {
            return this.abroad;
        }

        public long getTime() {
            return this.time;
        }

        public boolean isEnabledOn() {
            return this.enabledOn;
        }

        public boolean isPending() {
            return this.pending;
        }

        /**
         * pending is cleared the first time a checked snapshot's roaming differs from stateOf(),
         * and set again when a later one does not differ.
         */
        public void update(NetworkState.NetworkSnapshot snapshot) {
            boolean roamingChanged = differs(stateOf(), snapshot.roaming);
            if (roamingChanged && this.pending) {
                this.pending = false;
            } else if (!roamingChanged && !this.pending) {
                this.pending = true;
            }
        }
    }

    /**
     * Same ordering as the segment comparator above, applied to TimedRecord: start first, end on
     * ties.
     */
    private static class StartTimeComparator implements Comparator {
        private final boolean ascending;

        StartTimeComparator(boolean ascending) {
            this.ascending = ascending;
        }

        public int compareRecordTimes(WebUsage.TimedRecord left, WebUsage.TimedRecord right) {
            long leftStartTime = left.getStart();
            long rightStartTime = right.getStart();
            if (leftStartTime == rightStartTime) {
                long leftEndTime = left.getEnd();
                long rightEndTime = right.getEnd();
                return this.ascending ? Clock.compare(leftEndTime, rightEndTime) : Clock.compare(rightEndTime, leftEndTime);
            }

            return leftStartTime < rightStartTime ? (this.ascending ? -1 : 1) : (!this.ascending ? -1 : 1);
        }

        @Override
        public int compare(Object left, Object right) {
            return this.compareRecordTimes((WebUsage.TimedRecord) left, (WebUsage.TimedRecord) right);
        }
    }

    /**
     * Holder for a background usage summary; low, high and levels must be non-null.
     */
    public static class UsageGroup {
        private final WebUsage.TrafficCounter low;
        private final WebUsage.TrafficCounter high;
        private final long time;
        private final int count;
        private final SparseArray levels;

        public UsageGroup(WebUsage.TrafficCounter low, WebUsage.TrafficCounter high, long time, int count, SparseArray levels) {
            Preconditions.require(low != null && high != null && levels != null);

            this.low = low;
            this.high = high;
            this.time = time;
            this.count = count;
            this.levels = levels;
        }

        public SparseArray getLevels() {
            return this.levels;
        }

        WebUsage.TrafficCounter getHigh() {
            return this.high;
        }

        int getCount() {
            return this.count;
        }

        long getTime() {
            return this.time;
        }

        WebUsage.TrafficCounter getLow() {
            return this.low;
        }
    }

    /**
     * Blocking events for one uid, kept as a map from level key to summed bytes. The named getters
     * read fixed key pairs, protected key first and exposed second, and PriorityLevel classifies
     * each key. Every segment starts standalone and may become stacked in SegmentMerger.
     */
    public static class BlockingSegment extends Segment {
        /**
         * Keyed by entry subtype; bytes add up per key as entries are absorbed.
         */
        private final SparseArray<Long> levels = new SparseArray<>();
        private final int groupId;
        private final boolean covert;
        private boolean highPriority;
        private CovertState covertState;

        BlockingSegment(long time, long timestamp, int groupId, boolean covert, boolean priority, CovertState covertState, int firstLevelKey, long firstLevelBytes) {
            super(SegmentType.BLOCKING_EVENT_STANDALONE, time, timestamp);
            this.groupId = groupId;
            this.covert = covert;
            this.highPriority = priority;
            this.covertState = covertState;
            this.levels.put(firstLevelKey, firstLevelBytes);
        }

        static BlockingSegment fromUsage(TimedEntry toCoalesce, NetworkState.NetworkSnapshot snapshot) {
            BlockingEntry entry = toCoalesce.entry.source;
            // groupId is the entry's uid and covert is whether the snapshot was abroad; the first
            // entry's subtype and bytes seed levels.
            return new BlockingSegment(toCoalesce.timestamp, toCoalesce.timestamp, entry.getUid(), snapshot.roaming.isAbroad(), entry.isFlag(), covertStateOf(entry, snapshot), entry.getSubtype(), entry.getBytes());
        }

        /**
         * Tertiary entries map to the protected pair of states and all others to the exposed pair,
         * and vpnActive chooses enabled or disabled.
         */
        static CovertState covertStateOf(BlockingEntry entry, NetworkState.NetworkSnapshot snapshot) {
            if (entry.isTertiary()) {
                return snapshot.vpnActive ? CovertState.ProtectedCovertEnabled : CovertState.ProtectedCovertDisabled;
            }
            return snapshot.vpnActive ? CovertState.ExposedCovertEnabled : CovertState.ExposedCovertDisabled;
        }

        /**
         * Reads the protected key or the exposed key depending on the side; an absent key gives 0.
         */
        private long valueFor(Protection protection, int protectedKey, int exposedKey) {
            if (protection == Protection.PROTECTED) {
                return this.getLevelBytes(protectedKey);
            } else if (protection == Protection.EXPOSED) {
                return this.getLevelBytes(exposedKey);
            }

            return 0;
        }

        /**
         * Used by mergeAdjacent through canMergeWith: same uid and same covert state.
         */
        boolean isSameGroup(BlockingSegment candidate) {
            return this.groupId == candidate.groupId && this.covertState == candidate.covertState;
        }

        public int getGroupId() {
            return this.groupId;
        }

        /**
         * The name of the app whose requests the segment holds.
         */
        public String getLabel(android.content.Context context) {
            return AppManager.getInstance(context).getAppName(groupId);
        }

        /**
         * An absent key reads as 0.
         */
        public long getLevelBytes(int level) {
            Long levelBytes = this.levels.get(level);
            if (levelBytes != null) {
                return levelBytes;
            }

            return 0;
        }

        TimelineStyles.IconState getCovertState() {
            return (this.covertState.isProtectedCovert() ? TimelineStyles.IconState.COVERT_PROTECTED : TimelineStyles.IconState.COVERT_DANGEROUS);
        }

        public BlockingSegment.CovertState getCovert() {
            return this.covertState;
        }

        public long getPendingBytes(BlockingSegment.Protection protection) {
            return this.valueFor(protection, 6, 5);
        }

        /**
         * Reads key 14 or 13 and converts it with UidTrafficStore.decrementClamped.
         */
        long getExposedCount(BlockingSegment.Protection protection) {
            return UidTrafficStore.decrementClamped(getCount(protection));
        }

        public long getProtectedBytes(BlockingSegment.Protection protection) {
            return valueFor(protection, 4, 3);
        }

        public long getCount(BlockingSegment.Protection protection) {
            return this.valueFor(protection, 14, 13);
        }

        /**
         * Returns HIGH as soon as any key is high, otherwise MEDIUM if any key is medium,
         * otherwise LOW, which is also the result for an empty map.
         */
        BlockingSegment.PriorityLevel getPriority() {
            boolean hasMediumLevel = false;
            for (int i = 0; i < this.levels.size(); ++i) {
                BlockingSegment.PriorityLevel currentLevel = BlockingSegment.PriorityLevel.fromKey(this.levels.keyAt(i));
                if (currentLevel.isHigh()) {
                    return BlockingSegment.PriorityLevel.HIGH;
                }

                if (!hasMediumLevel && currentLevel.isMedium()) {
                    hasMediumLevel = true;
                }
            }

            if (hasMediumLevel) {
                return BlockingSegment.PriorityLevel.MEDIUM;
            }

            return BlockingSegment.PriorityLevel.LOW;
        }

        /**
         * Sums the keys whose secondary-type flag matches the side (secondary keys count as
         * exposed) and whose level equals the one asked for.
         */
        long sumBytes(BlockingSegment.PriorityLevel priorityLevel, BlockingSegment.Protection protection) {
            long levelTotal = 0;
            for (int i = 0; i < this.levels.size(); ++i) {
                int levelKey = this.levels.keyAt(i);
                if ((BlockingEntry.isSecondaryType(levelKey) == protection.isExposed()) && BlockingSegment.PriorityLevel.fromKey(levelKey) == priorityLevel) {
                    levelTotal += this.levels.valueAt(i);
                }
            }

            return levelTotal;
        }

        LevelSummary summarize(BlockingSegment.Protection protection) {
            return new LevelSummary(this, protection);
        }

        public long getExposedBytes(BlockingSegment.Protection protection) {
            return valueFor(protection, 10, 9);
        }

        /**
         * Adds keys 1 and 7 for the protected side, and 2 and 8 for the exposed side.
         */
        public long getTotalBytes(BlockingSegment.Protection protection) {
            return this.valueFor(protection, 1, 2)
                    + this.valueFor(protection, 7, 8);
        }

        public boolean isHighPriority() {
            return this.highPriority;
        }

        public boolean isCovertFlag() {
            return this.covert;
        }

        /**
         * Adds the entry's bytes under its subtype, widens the bounds to its timestamp, and turns
         * highPriority on if the entry is flagged; nothing here turns highPriority off.
         */
        public void absorbUsage(TimedEntry other, NetworkState.NetworkSnapshot network) {
            BlockingEntry otherEntry = other.entry.source;
            this.levels.put(otherEntry.getSubtype(), this.getLevelBytes(otherEntry.getSubtype()) + otherEntry.getBytes());

            this.extendBounds(other.timestamp, other.timestamp);
            if (!this.highPriority && other.entry.source.isFlag()) {
                this.highPriority = true;
            }

            if (this.covertState != covertStateOf(otherEntry, network)) {
                this.covertState = network.vpnActive
                        ? CovertState.ProtectedCovertEnabled : CovertState.ExposedCovertDisabled;
            }
        }

        /**
         * Adds each positive level of other into this one and skips zero or negative levels.
         * highPriority is inherited only when at least one level was added. Bounds stay as they
         * are; mergeInto shifts the start separately.
         */
        void absorbBlocking(BlockingSegment other) {
            boolean anyAbsorbed = false;
            for (int i = 0; i < other.levels.size(); ++i) {
                long toCoalesceLevelBytes = other.levels.valueAt(i);
                if (toCoalesceLevelBytes > 0) {
                    int otherLevelKey = other.levels.keyAt(i);
                    this.levels.put(otherLevelKey, this.getLevelBytes(otherLevelKey) + toCoalesceLevelBytes);
                    anyAbsorbed = true;
                }
            }

            if (anyAbsorbed && !this.highPriority && other.highPriority) {
                this.highPriority = true;
            }
        }

        @Override
        public TimelineStyles.IconState getState() {
            // Enabled states map to the protected icon and disabled ones to the dangerous icon,
            // whereas getCovertState splits by protected versus exposed.
            return this.covertState.isCovertEnabledOrExposed() ? TimelineStyles.IconState.COVERT_PROTECTED : TimelineStyles.IconState.COVERT_DANGEROUS;
        }

        /**
         * Splits one side's level bytes into high, medium and low buckets, each with the set of
         * keys that fed it.
         */
        public static class LevelSummary {
            final BlockingSegment.Protection protection;
            final LevelBucket high;
            final LevelBucket medium;
            final LevelBucket low;

            public LevelSummary(BlockingSegment.Protection protection, long highBytes, long mediumBytes, long lowBytes) {
                this.protection = protection;
                this.high = new LevelBucket(BlockingSegment.PriorityLevel.HIGH, highBytes, new HashSet<Integer>());
                this.medium = new LevelBucket(BlockingSegment.PriorityLevel.MEDIUM, mediumBytes, new HashSet<Integer>());
                this.low = new LevelBucket(BlockingSegment.PriorityLevel.LOW, lowBytes, new HashSet<Integer>());
            }

            LevelSummary(BlockingSegment blockingSegment, BlockingSegment.Protection protection) {
                this.protection = protection;
                Set<Integer> highKeys = new HashSet<>();
                Set<Integer> mediumKeys = new HashSet<>();
                Set<Integer> lowKeys = new HashSet<>();
                long highBytes = 0, mediumBytes = 0, lowBytes = 0;

                for (int levelIdx = 0; levelIdx < blockingSegment.levels.size(); ++levelIdx) {
                    int levelKey = blockingSegment.levels.keyAt(levelIdx);
                    // Each key lands in at most one bucket, tried high, then medium, then low; a
                    // key matching none of them on this side is left out.
                    if ((protection.isProtected() && BlockingEntry.isProtectedHigh(levelKey))
                            || (protection.isExposed() && BlockingEntry.isExposedHigh(levelKey))) {
                        highBytes += blockingSegment.levels.valueAt(levelIdx);
                        highKeys.add(levelKey);
                    } else if ((protection.isProtected() && BlockingEntry.isProtectedMedium(levelKey))
                            || (protection.isExposed() && BlockingEntry.isExposedMedium(levelKey))) {
                        mediumBytes += blockingSegment.levels.valueAt(levelIdx);
                        mediumKeys.add(levelKey);
                    } else if ((protection.isProtected() && BlockingEntry.isProtectedLow(levelKey))
                            || (protection.isExposed() && BlockingEntry.isExposedLow(levelKey))) {
                        lowBytes += blockingSegment.levels.valueAt(levelIdx);
                        lowKeys.add(levelKey);
                    }
                }

                this.high = new LevelBucket(BlockingSegment.PriorityLevel.HIGH, highBytes, highKeys);
                this.medium = new LevelBucket(BlockingSegment.PriorityLevel.MEDIUM, mediumBytes, mediumKeys);
                this.low = new LevelBucket(BlockingSegment.PriorityLevel.LOW, lowBytes, lowKeys);
            }

            /**
             * Returns the highest bucket with positive bytes and falls back to low even when low
             * is empty too.
             */
            public LevelBucket pickLevel() {
                if (this.high.bytes > 0) {
                    return this.high;
                }

                if (this.medium.bytes > 0) {
                    return this.medium;
                }

                return this.low;
            }
        }

        public static class LevelBucket {
            public final BlockingSegment.PriorityLevel level;
            public final long bytes;
            public final Set<Integer> keys;
            /** The string that names the level's risk. */
            public final int labelRes;

            LevelBucket(BlockingSegment.PriorityLevel level, long bytes, Set<Integer> keys) {
                this.level = level;
                this.bytes = bytes;
                this.keys = keys;
                this.labelRes = level.isHigh() ? app.resources.ResourceIds.AppItemANHighRisk
                        : level.isMedium() ? app.resources.ResourceIds.AppItemANMediumRisk
                        : app.resources.ResourceIds.AppItemANLowRisk;
            }

            public boolean isHighLevel() {
                return level.isHigh();
            }

            public boolean isLowLevel() {
                return level.isLow();
            }

            public boolean isMediumLevel() {
                return level.isMedium();
            }
        }

        public enum CovertState {
            ProtectedCovertEnabled, ProtectedCovertDisabled,
            ExposedCovertEnabled, ExposedCovertDisabled;
            /**
             * True for both enabled states, protected and exposed alike.
             */
            public boolean isCovertEnabledOrExposed() {
                return this == ProtectedCovertEnabled || this == ExposedCovertEnabled;
            }

            public boolean isProtectedCovert() {
                return this == ProtectedCovertEnabled || this == ProtectedCovertDisabled;
            }

        }

        public enum PriorityLevel {
            HIGH, MEDIUM, LOW;

            /**
             * High is checked before medium, so a key classed as both counts as HIGH; a key that
             * is neither is LOW.
             */
            public static BlockingSegment.PriorityLevel fromKey(int levelKey) {
                if (BlockingEntry.isExposedHigh(levelKey) || BlockingEntry.isProtectedHigh(levelKey)) {
                    return HIGH;
                }

                if (BlockingEntry.isExposedMedium(levelKey) || BlockingEntry.isProtectedMedium(levelKey)) {
                    return MEDIUM;
                }

                return LOW;
            }

            /**
             * A null argument means no value: the other argument wins, and two nulls give null.
             */
            public static BlockingSegment.PriorityLevel maxLevel(BlockingSegment.PriorityLevel left, BlockingSegment.PriorityLevel right) {
                if (left == null) return right;
                if (right == null) return left;

                if (left.isHigh() || right.isHigh()) {
                    return HIGH;
                } else if (left.isMedium() || right.isMedium()) {
                    return MEDIUM;
                } else {
                    return LOW;
                }
            }

            /**
             * Unlike maxLevel, a null on either side gives null.
             */
            public static BlockingSegment.PriorityLevel minLevel(BlockingSegment.PriorityLevel left, BlockingSegment.PriorityLevel right) {
                if (left == null || right == null) {
                    return null;
                }

                if (left.isLow() || right.isLow()) {
                    return LOW;
                } else if (left.isMedium() || right.isMedium()) {
                    return MEDIUM;
                } else {
                    return HIGH;
                }
            }

            /**
             * Neither input can be null, so the result is always a level; isRecent uses it to
             * choose its window.
             */
            public static BlockingSegment.PriorityLevel levelOf(BlockingSegment template, TimedEntry toAbsorb) {
                return BlockingSegment.PriorityLevel.minLevel(template.getPriority(), BlockingSegment.PriorityLevel.fromKey(toAbsorb.entry.source.getSubtype()));
            }

            public boolean isHigh() {
                return this == HIGH;
            }

            public boolean isLow() {
                return this == LOW;
            }

            public boolean isMedium() {
                return this == MEDIUM;
            }
        }

        public enum Protection {
            PROTECTED,
            EXPOSED;

            public static BlockingSegment.Protection fromFlag(boolean flag) {
                return flag ? PROTECTED : EXPOSED;
            }

            public boolean isExposed() {
                return this == EXPOSED;
            }

            public boolean isProtected() {
                return this == PROTECTED;
            }

        }
    }

    /**
     * Holds one group of overlapping segments and the span they cover. mergeAll sorts by start,
     * builds the groups, and writes them out in order with gap segments between groups a minute or
     * more apart.
     */
    private static class SegmentMerger {
        private final List<TimelineBuilder.Segment> coalesced = new ArrayList<>();
        private TimeSpan span;

        private SegmentMerger(TimelineBuilder.Segment target) {
            this.span = new TimeSpan(target.getStart(), target.getDuration());
            this.coalesced.add(target);
        }

        public static List<TimelineBuilder.Segment> mergeAll(List<TimelineBuilder.Segment> segments, Comparator targetOrder) {
            List<TimelineBuilder.SegmentMerger> merged = new ArrayList<>();
            if (!segments.isEmpty()) {
                // Sorts the input list in place by start. A segment joins the current group only
                // if it overlaps the group's span so far.
                Collections.sort(segments, TimelineBuilder.endTimeOrder);

                merged.add(new TimelineBuilder.SegmentMerger(segments.get(0)));
                for (int i = 1; i < segments.size(); i++) {
                    Segment s = segments.get(i);
                    // add returns false for a segment that does not overlap, and that segment then
                    // starts the next group.
                    if (!merged.get(merged.size() - 1).add(s)) {
                        merged.add(new TimelineBuilder.SegmentMerger(s));
                    }
                }
            }

            List<TimelineBuilder.Segment> result = new ArrayList<>();

            int j = 0;
            while (j < merged.size()) {
                TimelineBuilder.SegmentMerger segmentMerger = merged.get(j);
                j++;
                Segment gapSegment;
                if (j < merged.size()) {
                    // The gap is computed before flushInto, because flushing clears this group's
                    // span.
                    gapSegment = segmentMerger.gapTo(merged.get(j));
                } else {
                    gapSegment = null;
                }
                segmentMerger.flushInto(result, targetOrder);
                if (gapSegment != null) {
                    result.add(gapSegment);
                }
            }

            return result;
        }

        /**
         * Returns a gap between the two spans when they are at least 60000 ms apart in either
         * direction, else null.
         */
        private TimelineBuilder.Segment gapTo(TimelineBuilder.SegmentMerger other) {
            if (this.coalesced.isEmpty()) {
                return null;
            }

            if (other.span.getEnd() + 60000L <= this.span.getStart()) {
                return new TimelineBuilder.Segment(other.span.getEnd(), this.span.getStart());
            }

            if (this.span.getEnd() + 60000L <= other.span.getStart()) {
                return new TimelineBuilder.Segment(this.span.getEnd(), other.span.getStart());
            }

            return null;
        }

        /**
         * Switches any app or blocking segment to its stacked type and returns true; every other
         * type is left as it is and returns false.
         */
        private static boolean stackSegment(TimelineBuilder.Segment segment) {
            switch (segment.type) {
                case APP_STACKED:
                case APP_STANDALONE:
                    segment.type = SegmentType.APP_STACKED;
                    return true;
                case BLOCKING_EVENT_STACKED:
                case BLOCKING_EVENT_STANDALONE:
                    segment.type = SegmentType.BLOCKING_EVENT_STACKED;
                    return true;
                default:
                    return false;
            }
        }

        /**
         * On the first overlap the group's first segment also becomes stacked, so every member of
         * a group of two or more ends up stacked.
         */
        private boolean add(TimelineBuilder.Segment s) {
            if (this.coalesced.isEmpty()) {
                this.span = new TimeSpan(s.getStart(), s.getDuration());
                this.coalesced.add(s);
                return true;
            }

            // Overlap is strict. With a span of 0 to 100, a segment from 100 to 150 does not join,
            // while one from 99 to 150 joins and widens the span to 0 to 150.
            if (overlaps(span.getStart(), span.getEnd(), s.getStart(), s.getEnd())) {
                long mStart = Math.min(span.getStart(), s.getStart());
                long mEnd = Math.max(span.getEnd(), s.getEnd());
                this.span = new TimeSpan(mStart, mEnd - mStart);
                if (this.coalesced.size() == 1) {
                    stackSegment(this.coalesced.get(0));
                }

                stackSegment(s);
                this.coalesced.add(s);
                return true;
            }

            return false;
        }

        private static boolean overlaps(long start, long end, long otherStart, long otherEnd) {
            return otherEnd > start && otherStart < end;
        }

        /**
         * Before appending, ties the group to the last row already written. A multi-segment group
         * stacks that row if it is a short standalone ending less than a minute before the group
         * starts; otherwise the group's first member's minStart is set to the group start. The
         * last member's displayEnd always stretches to the group end.
         */
        private void flushInto(List<TimelineBuilder.Segment> target, Comparator targetOrder) {
            Collections.sort(this.coalesced, targetOrder);
            TimelineBuilder.Segment lastTarget = null;

            if (!target.isEmpty()) {
                lastTarget = target.get(target.size() - 1);
            }

            if (coalesced.size() > 1) {
                if (lastTarget != null && lastTarget.isShortAnyStandalone() && this.span.getStart() >= lastTarget.getEnd() && this.span.getStart() - lastTarget.getEnd() < 60000L) {
                    stackSegment(lastTarget);
                } else {
                    coalesced.get(0).setMinStart(this.span.getStart());
                }

                coalesced.get(coalesced.size() - 1).setDisplayEnd(this.span.getEnd());
            } else if (coalesced.size() == 1) {
                TimelineBuilder.Segment toWrite = coalesced.get(0);
                if (lastTarget != null && toWrite.isStandalone() && lastTarget.isShortAnyStandalone() && this.span.getStart() >= lastTarget.getEnd() && this.span.getStart() - lastTarget.getEnd() < 60000L) {
                    stackSegment(lastTarget);
                    stackSegment(toWrite);
                } else if (lastTarget != null && toWrite.isShortAnyStandalone() && (lastTarget.isStandalone() || lastTarget.isStacked()) && this.span.getStart() >= lastTarget.getDisplayEnd() && this.span.getStart() - lastTarget.getDisplayEnd() < 60000L) {
                    stackSegment(lastTarget);
                    lastTarget.setDisplayEnd(lastTarget.getEnd());
                    stackSegment(toWrite);
                }
            }

            target.addAll(this.coalesced);
            this.span = null;
            this.coalesced.clear();
        }
    }

    /**
     * Traffic for one app over a time range, with separate on and off counters and a totalBytes
     * figure that leaves out metered non-savings traffic. Its flags decide whether two segments
     * may merge and which icon is shown.
     */
    public static class AppSegment extends Segment {

        private final WebUsage.TrafficCounter usage = WebUsage.TrafficCounter.empty();
        private final WebUsage.TrafficCounter onUsage = WebUsage.TrafficCounter.empty();
        private final WebUsage.TrafficCounter offUsage = WebUsage.TrafficCounter.empty();
        private boolean flagged = false;
        private final int appId;
        private final float score;
        private boolean roaming;
        private boolean protectedUsage;
        private final boolean mobile;
        private long totalBytes;

        /**
         * completelyRoaming sets roaming and isMobileInTopState sets mobile, while protectedUsage
         * needs both mobile flags. The initial traffic counts once in usage and once in either
         * onUsage or offUsage.
         */
        AppSegment(boolean standalone, long time, long timestamp, int appId, WebUsage.TrafficCounter initial, boolean metered, boolean isSavingsUsage, float score, boolean completelyRoaming, boolean isMobileInType, boolean isMobileInTopState, boolean onUsage) {
            super((standalone ? SegmentType.APP_STANDALONE : SegmentType.APP_STACKED), time, timestamp);
            this.appId = appId;
            this.usage.addCounter(initial);
            this.score = score;
            this.roaming = completelyRoaming;
            this.protectedUsage = isMobileInTopState && isMobileInType;
            this.mobile = isMobileInTopState;
            if (onUsage) {
                this.onUsage.addCounter(initial);
            } else {
                this.offUsage.addCounter(initial);
            }

            // For example, 5000 initial bytes that are metered and not savings give totalBytes 0,
            // while unmetered or savings traffic gives 5000.
            this.totalBytes = (metered && !isSavingsUsage) ? 0 : initial.getBytes();
        }

        static AppSegment fromEntry(WebUsage.TimedRecord entry, float savingsRate, NetworkState.NetworkSnapshot snapshot, DataMode mode) {
            WebUsage.TrafficKey key = entry.key;
            // The snapshot's enabled state becomes the roaming flag, its abroad state the first
            // mobile flag, and Mobile data mode the second, so mobile is true only in Mobile mode.
            return new AppSegment(true, entry.getStart(), entry.getEnd(), entry.key.getUid(), key, key.isMetered(), entry.key.isAppSavings(), savingsRate, snapshot.isEnabledOn(mode), snapshot.roaming.isAbroad(), mode == DataMode.Mobile, entry.key.isOn());
        }

        boolean isSameKind(AppSegment other) {
            return appId == other.appId && mobile == other.mobile && roaming == other.roaming && protectedUsage == other.protectedUsage;
        }

        public int getAppId() {
            return this.appId;
        }

        public float getScore() {
            return this.score;
        }

        WebUsage.TrafficCounter getOffUsage() {
            return this.offUsage;
        }

        WebUsage.TrafficCounter getOnUsage() {
            return this.onUsage;
        }

        long getTotalBytes() {
            return this.totalBytes;
        }

        public WebUsage.TrafficCounter getUsage() {
            return this.usage;
        }

        boolean isFlagged() {
            return this.flagged;
        }

        public boolean isProtectedUsage() {
            return this.protectedUsage;
        }

        public boolean isRoamingUsage() {
            return this.roaming;
        }

        /**
         * Adds the other segment's counters and totalBytes and widens the bounds to cover it.
         */
        public void absorb(AppSegment other) {
            mergeCounters(other);
            this.extendBounds(other.getStart(), other.getEnd());
        }

        /**
         * Flags only ever turn on: any metered item sets roaming, and any mobile-type item sets
         * protectedUsage when the segment is mobile. Bounds are not changed.
         */
        public void addTraffic(WebUsage.UidCounter item, boolean metered, boolean isSavingsUsage, boolean isMobileInType, boolean onUsage) {
            this.usage.addCounter(item);

            this.roaming |= metered;
            this.protectedUsage |= isMobileInType && this.mobile;
            if (onUsage) {
                this.onUsage.addCounter(item);
            } else {
                this.offUsage.addCounter(item);
            }

            this.totalBytes += (metered && !isSavingsUsage) ? 0 : item.getBytes();
        }

        /**
         * Unlike addTraffic, leaves the roaming and protected flags alone but widens the bounds to
         * the record's times.
         */
        public void addRecord(WebUsage.TimedRecord other) {
            this.usage.addCounter(other.key);
            if (other.key.isOn()) {
                this.onUsage.addCounter(other.key);
            } else {
                this.offUsage.addCounter(other.key);
            }

            this.extendBounds(other.getStart(), other.getEnd());
            this.totalBytes += (other.key.isMetered() && !other.key.isAppSavings()) ? 0 : other.key.getBytes();
        }

        /**
         * Adds only to the total usage counter; the on and off counters and totalBytes stay as
         * they are.
         */
        void addUsage(WebUsage.TrafficCounter counter) {
            this.usage.addCounter(counter);
        }

        /**
         * Flags and bounds are not touched.
         */
        void mergeCounters(AppSegment other) {
            this.usage.addCounter(other.usage);
            this.onUsage.addCounter(other.onUsage);
            this.offUsage.addCounter(other.offUsage);
            this.totalBytes += other.totalBytes;
        }

        void setFlagged(boolean flagged) {
            this.flagged = flagged;
        }

        @Override
        public TimelineStyles.IconState getState() {
            // Non-app types fall back to the base icon, and roaming takes precedence over mobile.
            if (!isAppStacked() && !isAppStandalone()) {
                return super.getState();
            }

            if (roaming) {
                return TimelineStyles.IconState.COMPRESSED;
            }

            if (mobile) {
                return TimelineStyles.IconState.SAVINGS_OFF_MOBILE;
            }

            return TimelineStyles.IconState.SAVINGS_OFF_WIFI;
        }
    }

    /**
     * Base timeline row with a type and four times: start and end bound its content, minStart can
     * reach earlier than start, and displayEnd later than end, so a row can stretch over its
     * neighbours. The constructor and setters keep minStart <= start and end <= displayEnd, and at
     * creation end >= start.
     */
    public static class Segment {

        SegmentType type;
        private long minStart;
        private long start;
        private long displayEnd;
        private long end;

        /**
         * This public constructor always makes a gap.
         */
        public Segment(long timestamp, long endTime) {
            this(SegmentType.GAP, timestamp, endTime);
        }

        protected Segment(SegmentType type, long timestamp, long endTime) {
            // A null type becomes GAP.
            this.type = type == null ? SegmentType.GAP : type;
            this.minStart = timestamp;
            this.start = timestamp;
            this.displayEnd = Math.max(endTime, timestamp);
            this.end = Math.max(endTime, timestamp);
        }

        boolean isStateChange() {
            return type.isStateChangeType();
        }

        boolean isTopState() {
            return type.isTopStateType();
        }

        /**
         * Bounds only ever widen, and minStart and displayEnd follow so that they still enclose
         * start and end.
         */
        protected void extendBounds(long start, long end) {
            this.start = Math.min(start, this.start);
            this.end = Math.max(end, this.end);
            this.minStart = Math.min(this.minStart, this.start);
            this.displayEnd = Math.max(this.displayEnd, this.end);
        }

        void setDisplayEnd(long displayEnd) {
            this.displayEnd = Math.max(this.end, displayEnd);
        }

        void setMinStart(long timestamp) {
            this.minStart = Math.min(this.start, timestamp);
        }

        /**
         * A value past end is ignored, so start never passes end; start can still move later as
         * well as earlier.
         */
        public void shiftStart(long v) {
            if (v <= this.end) {
                this.start = v;
                this.minStart = Math.min(v, this.minStart);
            }
        }

        public long getDuration() {
            return this.end - this.start;
        }

        public long getEnd() {
            return this.end;
        }

        long getDisplayEnd() {
            return this.displayEnd;
        }

        long getMinStart() {
            return this.minStart;
        }

        public long getStart() {
            return this.start;
        }

        public TimelineStyles.IconState getState() {
            return TimelineStyles.IconState.INACTIVE;
        }

        public SegmentType getType() {
            return this.type;
        }

        public boolean isAds() {
            return type.isAds();
        }

        boolean isBackground() {
            return type.isBackgroundUsage();
        }

        public boolean isAppSegment() {
            return type.isApp();
        }

        boolean isInstallation() {
            return type.isInstallationType();
        }

        boolean isShortStandalone() {
            return isShort() && isAppStandalone();
        }

        boolean isAppStacked() {
            return type.isAppStackedType();
        }

        boolean isAppStandalone() {
            return type.isAppStandaloneType();
        }

        boolean isBlocking() {
            return type.isBlockingType();
        }

        boolean isLongBlockingStandalone() {
            return !isShort() && isBlockingStandalone();
        }

        boolean isBlockingStacked() {
            return type.isBlockingStackedType();
        }

        boolean isBlockingStandalone() {
            return type.isBlockingStandaloneType();
        }

        boolean isCovertStateChange() {
            return type.isCovertStateType();
        }

        public boolean isGap() {
            return type.isGapType();
        }

        public boolean isLongGap() {
            // Long means at least 15 minutes (900000 ms).
            return isGap() && getDuration() >= 900000L;
        }

        boolean isSavingsMilestone() {
            return type.isMilestoneType();
        }

        public boolean isShort() {
            // Short means under one minute; SegmentMerger uses this to decide which neighbours
            // stack.
            return getDuration() < 60000L;
        }

        boolean isShortAnyStandalone() {
            return isShort() && isStandalone();
        }

        boolean isStandalone() {
            return type.isStandaloneType();
        }

        boolean isStacked() {
            return type.isStackedType();
        }
    }

    public static class TimelineResult {
        public final List<TimelineBuilder.Segment> segments;
        public final long totalTime;

        public TimelineResult(List<TimelineBuilder.Segment> segments, long totalTime) {
            this.segments = segments;
            this.totalTime = totalTime;
        }
    }

    /**
     * Orders by end time and breaks ties by start. Used for held app runs so that skipUntil can
     * scan them by end, and as the order within merged groups in buildBlockingSegments.
     */
    private static class SpanComparator implements Comparator {
        private final boolean ascending;

        SpanComparator(boolean ascending) {
            this.ascending = ascending;
        }

        public int compareSegments(Segment left, Segment right) {
            long leftEnd = left.getEnd();
            long rightEnd = right.getEnd();
            if (leftEnd == rightEnd) {
                long leftStart = left.getStart();
                long rightStart = right.getStart();
                return this.ascending ? Clock.compare(leftStart, rightStart) : Clock.compare(rightStart, leftStart);
            } else {
                return leftEnd < rightEnd ? (this.ascending ? -1 : 1) : (this.ascending ? 1 : -1);
            }
        }

        @Override
        public int compare(Object left, Object right) {
            return this.compareSegments((Segment) left, (Segment) right);
        }
    }

    /**
     * Per-run collector driven by buildWith. startRun takes a built segment list and accept takes
     * each following snapshot pair to track state changes; hasPending tells buildWith when to
     * start a new accumulator, and flush writes everything into the final list.
     */
    private interface SegmentAccumulator {
        boolean hasPending();

        void accept(NetworkState.NetworkSnapshot snapshot, NetworkState.NetworkSnapshot previous, DataMode dataMode);

        void flush(List<Segment> target, boolean isBottom);

        void startRun(List<Segment> segments);
    }

    /**
     * Pairs an accumulator type with the builder for one interval of data.
     */
    private interface SegmentStrategy {
        TimelineBuilder.SegmentAccumulator createAccumulator(boolean resetElapsed);

        List<Segment> buildSegments(Map usageData, long startTime, long endTime, NetworkState.NetworkSnapshot snapshot, NetworkState.NetworkSnapshot previousRecord, List<AppSegment> pendingApps, List<TimeSpan> affectedTimeSpans, DataMode dataMode, boolean resetElapsed);
    }

    /**
     * The flag is ignored and false is passed, so blocking timelines always track turbo changes.
     */
    private static final SegmentStrategy blockingStrategy = new SegmentStrategy() {
        @Override
        public TimelineBuilder.SegmentAccumulator createAccumulator(boolean ignored) {
            TimelineBuilder.FlagAccumulator accumulator = new TimelineBuilder.FlagAccumulator(false);
            return accumulator;
        }

        @Override
        public List<TimelineBuilder.Segment> buildSegments(Map usageData, long startTime, long endTime, NetworkState.NetworkSnapshot snapshot, NetworkState.NetworkSnapshot previousRecord, List<TimelineBuilder.AppSegment> pendingApps, List<TimeSpan> affectedTimeSpans, DataMode dataMode, boolean resetElapsed) {
            return TimelineBuilder.buildBlockingSegments(collectItems(usageData, startTime, endTime), snapshot, previousRecord, pendingApps, affectedTimeSpans, dataMode);
        }

    };

    private static final SegmentStrategy appStrategy = new SegmentStrategy() {
        @Override
        public TimelineBuilder.SegmentAccumulator createAccumulator(boolean resetElapsed) {
            TimelineBuilder.FlagAccumulator accumulator = new TimelineBuilder.FlagAccumulator(resetElapsed);
            return accumulator;
        }

        @Override
        public List<TimelineBuilder.Segment> buildSegments(Map usageData, long startTime, long endTime, NetworkState.NetworkSnapshot snapshot, NetworkState.NetworkSnapshot previousRecord, List<TimelineBuilder.AppSegment> pendingApps, List<TimeSpan> affectedTimeSpans, DataMode dataMode, boolean resetElapsed) {
            return TimelineBuilder.buildAppSegments(collectItems(usageData, startTime, endTime), snapshot, affectedTimeSpans, dataMode, resetElapsed);
        }

    };

    /**
     * State timelines use SimpleAccumulator, which tracks protection toggles rather than roaming
     * and turbo changes.
     */
    private static final SegmentStrategy stateStrategy = new SegmentStrategy() {
        @Override
        public TimelineBuilder.SegmentAccumulator createAccumulator(boolean ignored) {
            TimelineBuilder.SimpleAccumulator accumulator = new TimelineBuilder.SimpleAccumulator();
            return accumulator;
        }

        @Override
        public List<TimelineBuilder.Segment> buildSegments(Map usageData, long startTime, long endTime, NetworkState.NetworkSnapshot snapshot, NetworkState.NetworkSnapshot previousRecord, List<TimelineBuilder.AppSegment> pendingApps, List<TimeSpan> affectedTimeSpans, DataMode dataMode, boolean resetElapsed) {
            return TimelineBuilder.buildStateSegments(collectEntries(usageData, startTime, endTime), snapshot, affectedTimeSpans, dataMode);
        }

    };

    /**
     * Holds the built segments of one run and a ToggleTracker started from the snapshot pairs
     * after it.
     */
    private static class SimpleAccumulator implements SegmentAccumulator {

        private List<TimelineBuilder.Segment> segments;
        private TimelineBuilder.ToggleTracker toggle;

        @Override
        public boolean hasPending() {
            // && binds tighter than ||: pending when the toggle is open or any segments are held.
            return (this.toggle != null) && this.toggle.isOpen() || this.segments != null;
        }

        @Override
        public void accept(NetworkState.NetworkSnapshot next, NetworkState.NetworkSnapshot previous, DataMode dataMode) {
            // start is called on each pair until it returns a tracker; after that, each pair's
            // second snapshot updates it.
            if (this.toggle == null) {
                this.toggle = TimelineBuilder.ToggleTracker.start(next, previous, dataMode);
            } else {
                this.toggle.update(previous, dataMode);
            }
        }

        @Override
        public void flush(List<TimelineBuilder.Segment> target, boolean isBottom) {
            if (this.segments != null) {
                // The minimum is 0, so a gap is added up to the target's last row even when the
                // two only touch.
                TimelineBuilder.addGapWithin(target, this.segments.get(0).getDisplayEnd(), 0L);
                target.addAll(this.segments);
            }

            // An open toggle is written as a gap of at least a minute, followed by a CovertSegment
            // at the toggle time.
            if (this.toggle != null && toggle.isOpen()) {
                TimelineBuilder.addGap(target, toggle.getTime());
                target.add(new CovertSegment(toggle.getTime(), toggle.isOn()));
            }
        }

        @Override
        public void startRun(List<TimelineBuilder.Segment> built) {
            // A new run discards any toggle seen before it. The gap call works on the
            // accumulator's own list, which is empty the first time.
            if (!built.isEmpty()) {
                this.toggle = null;
                if (this.segments == null) {
                    this.segments = new ArrayList<>();
                }
                TimelineBuilder.addGap(this.segments, built.get(0).getDisplayEnd());
                this.segments.addAll(built);
            }
        }

    }

    /**
     * Records a change in the data mode's enabled-for state between two snapshots, using the same
     * pending rule as RoamingTracker.
     */
    private static class TurboTracker {
        private boolean pending = true;
        private final long time;
        private final boolean enabledFor;
        private final boolean enabledOn;
        private final DataMode mode;

        private TurboTracker(long time, boolean enabledFor, boolean enabledOn, DataMode mode) {
            this.time = time;
            this.enabledFor = enabledFor;
            this.enabledOn = enabledOn;
            this.mode = mode;
        }

        private static boolean differs(boolean state, boolean other) {
            return state != other;
        }

        static TurboTracker start(NetworkState.NetworkSnapshot snapshot, NetworkState.NetworkSnapshot previous, DataMode mode) {
            boolean justChanged = differs(snapshot.isEnabledFor(mode), previous.isEnabledFor(mode));
            return justChanged ? new TurboTracker(snapshot.timestamp, snapshot.isEnabledFor(mode), snapshot.isEnabledOn(mode), mode) : null;
        }

        public long getTime() {
            return this.time;
        }

        boolean isEnabledFor() {
            return this.enabledFor;
        }

        public boolean isEnabledOn() {
            return this.enabledOn;
        }

        public boolean isPending() {
            return this.pending;
        }

        public void update(NetworkState.NetworkSnapshot snapshot) {
            // turboToggled is true when the snapshot shows the same enabled-for value as the one
            // recorded; that clears pending, and a later opposite value sets it again.
            boolean turboToggled = differs(!enabledFor, snapshot.isEnabledFor(mode));
            if (turboToggled && this.pending) {
                this.pending = false;
            } else if (!turboToggled && !this.pending) {
                this.pending = true;
            }
        }
    }

    /**
     * Holds one run of built segments plus roaming and turbo trackers started from the snapshot
     * pairs after it. flush writes the segments, then any pending changes as StateChangeSegment
     * rows. skipTurbo keeps the turbo tracker from ever starting.
     */
    private static class FlagAccumulator implements SegmentAccumulator {

        private List<TimelineBuilder.Segment> segments;
        private TurboTracker turbo;
        private RoamingTracker roaming;
        private final boolean skipTurbo;

        FlagAccumulator(boolean skipTurbo) {
            this.skipTurbo = skipTurbo;
        }

        private boolean hasRoaming() {
            return this.roaming != null && this.roaming.isPending();
        }

        private boolean hasTurbo() {
            return this.turbo != null && this.turbo.isPending();
        }

        @Override
        public boolean hasPending() {
            return hasRoaming() || hasTurbo() || (this.segments != null);
        }

        @Override
        public void accept(NetworkState.NetworkSnapshot next, NetworkState.NetworkSnapshot previous, DataMode dataMode) {
            if (this.turbo == null) {
                if (!skipTurbo) {
                    this.turbo = TurboTracker.start(next, previous, dataMode);
                }
            } else {
                this.turbo.update(previous);
            }

            // Roaming is tracked whatever skipTurbo says.
            if (this.roaming == null) {
                this.roaming = TimelineBuilder.RoamingTracker.start(next, previous, dataMode);
            } else {
                this.roaming.update(previous);
            }

        }

        @Override
        public void flush(List<TimelineBuilder.Segment> target, boolean isBottom) {
            if (this.segments != null) {
                TimelineBuilder.addGap(target, this.segments.get(0).getDisplayEnd());
                target.addAll(this.segments);
            }

            List<TimelineBuilder.StateChangeSegment> collected = new ArrayList<>();
            if (hasRoaming()) {
                collected.add(new TimelineBuilder.StateChangeSegment(this.roaming.getTime(), StateChangeSegment.RoamingKind.ROAMING, this.roaming.isAbroad(), this.roaming.isEnabledOn()));
            }

            if (hasTurbo()) {
                TimelineBuilder.StateChangeSegment potentialInsertion = new StateChangeSegment(this.turbo.getTime(), StateChangeSegment.RoamingKind.TURBO, this.turbo.isEnabledFor(), this.turbo.isEnabledOn());
                // When both changes are pending and the roaming change is earlier, the turbo row
                // goes first, so the two rows run from later to earlier time.
                if (!collected.isEmpty() && this.roaming.getTime() < this.turbo.getTime()) {
                    collected.add(0, potentialInsertion);
                } else {
                    collected.add(potentialInsertion);
                }
            }

            for (TimelineBuilder.StateChangeSegment state : collected) {
                // Each change row is preceded by a gap when at least a minute separates it from
                // the last row.
                TimelineBuilder.addGap(target, state.getStart());
                target.add(state);
            }
        }

        @Override
        public void startRun(List<TimelineBuilder.Segment> built) {
            if (!built.isEmpty()) {
                // A run resets both trackers, so only changes seen after the latest built run are
                // reported.
                this.turbo = null;
                this.roaming = null;
                if (this.segments == null) {
                    this.segments = new ArrayList<>();
                }

                TimelineBuilder.addGap(this.segments, built.get(0).getDisplayEnd());
                this.segments.addAll(built);
            }
        }

    }

    /**
     * Records a protection toggle from the snapshots' vpnActive flag. start fires when the first
     * snapshot's carrier is accepted and either its vpnActive differs from the second's or the
     * second's carrier is not accepted. update skips snapshots with unaccepted carriers and flips
     * open by the same rule as the other trackers.
     */
    private static class ToggleTracker {
        private boolean open = true;
        private final long time;
        private final boolean on;

        private ToggleTracker(long time, boolean on) {
            this.time = time;
            this.on = on;
        }

        private static boolean differs(boolean state, boolean value) {
            return state != value;
        }

        static TimelineBuilder.ToggleTracker start(NetworkState.NetworkSnapshot snapshot, NetworkState.NetworkSnapshot previous, DataMode mode) {
            boolean toggled = accepts(snapshot, mode) &&
                    (differs(snapshot.vpnActive, previous.vpnActive) || !accepts(previous, mode));

            return toggled ? new TimelineBuilder.ToggleTracker(snapshot.timestamp, snapshot.vpnActive) : null;
        }

        private static boolean accepts(NetworkState.NetworkSnapshot snapshot, DataMode mode) {
            return mode.acceptsCarrier(snapshot.carrier);
        }

        public boolean isOn() {
            return this.on;
        }

        public long getTime() {
            return this.time;
        }

        public boolean isOpen() {
            return this.open;
        }

        public void update(NetworkState.NetworkSnapshot snapshot, DataMode mode) {
            if (!accepts(snapshot, mode)) {
                return;
            }

            // toggled is true when the snapshot's vpnActive equals the recorded value.
            boolean toggled = differs(!on, snapshot.vpnActive);
            if (toggled && this.open) {
                this.open = false;
            } else if (!toggled && !this.open) {
                this.open = true;
            }
        }
    }

    public static class InstallSegment extends Segment {

        private final int id;

        InstallSegment(long timestamp, int appId) {
            super(SegmentType.APP_INSTALLATION, timestamp, timestamp);
            this.id = appId;
        }

        /**
         * Makes an install marker with app id -3, which isPlaceholder detects.
         */
        public static TimelineBuilder.InstallSegment create(long timestamp) {
            return new TimelineBuilder.InstallSegment(timestamp, -3);
        }

        boolean isPlaceholder() {
            return id == -3;
        }
    }

    /**
     * Gathers the lists for every map key in [startTime, endTime), where a negative endTime means
     * no upper limit. For example, keys 100, 200 and 300 with start 100 and end 300 keep 100 and
     * 200. Map iteration order is kept as it comes, so callers sort afterwards.
     */
    private static List<WebUsage.TimedRecord> collectItems(Map<Long, List<WebUsage.TimedRecord>> byTime, long startTime, long endTime) {
        List<WebUsage.TimedRecord> collect = new ArrayList<>();
        for (Map.Entry<Long, List<WebUsage.TimedRecord>> entry : byTime.entrySet()) {
            long timestamp = entry.getKey();
            if ((startTime > timestamp) || ((endTime >= 0) && timestamp >= endTime)) {
                continue;
            }

            collect.addAll(entry.getValue());
        }

        return collect;
    }

    /**
     * Uses the same range rule as collectItems and wraps each entry with its map key as the
     * timestamp.
     */
    private static List<TimedEntry> collectEntries(Map<Long, List<ConnectionEntry>> byTime, long startTime, long endTime) {
        List<TimedEntry> collect = new ArrayList<>();
        for (Map.Entry<Long, List<ConnectionEntry>> entry : byTime.entrySet()) {
            long timestamp = entry.getKey();
            if ((startTime > timestamp) || ((endTime >= 0) && timestamp >= endTime)) {
                continue;
            }

            for (ConnectionEntry item : entry.getValue()) {
                collect.add(new TimedEntry(timestamp, item));
            }
        }

        return collect;
    }

}
