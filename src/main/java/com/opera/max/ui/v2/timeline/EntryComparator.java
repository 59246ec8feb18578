/*
 * Orders network snapshots through TimelineBuilder.compareBucketAge. Arguments that are not
 * snapshots throw ClassCastException.
 */
package com.opera.max.ui.v2.timeline;

import com.opera.max.web.NetworkState;

import java.util.Comparator;

public final class EntryComparator implements Comparator { public final int compare(Object o1, Object o2) { return TimelineBuilder.compareBucketAge((NetworkState.NetworkSnapshot)o1, (NetworkState.NetworkSnapshot)o2); }}
