/*
 * Supplies the timeline groups for the privacy view. Each PrivacyItemsLoader builds a snapshot
 * model for its time range, turns the model's snapshot into segments through the subclass's
 * createItems, and keeps per-level maximum byte counts over its blocking segments. isUpdated
 * recreates the model and, when the group is enabled, pulls data at once through applyPending.
 * Later, the model listener calls applyPending again and refreshes the adapter only when new data
 * was built. bindItemView gives each stacked blocking row its neighbours and the group's totals.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.ui.v2.timeline.TimelineBuilder.BlockingSegment;
import com.opera.max.ui.v2.timeline.TimelineBuilder.BlockingSegment.LevelBucket;
import com.opera.max.ui.v2.timeline.TimelineBuilder.BlockingSegment.PriorityLevel;
import com.opera.max.ui.v2.timeline.TimelineBuilder.BlockingSegment.Protection;
import com.opera.max.ui.v2.timeline.TimelineBuilder.InstallSegment;
import com.opera.max.ui.v2.timeline.TimelineBuilder.Segment;
import com.opera.max.ui.v2.timeline.TimelineBuilder.TimelineResult;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.HandlerQueue;
import com.opera.max.web.SnapshotCache;
import com.opera.max.web.TimedTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class PrivacyTimelineView extends BaseTimelineView {
	public PrivacyTimelineView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public TimelineStyles.ViewMode getType() {
		return TimelineStyles.ViewMode.PRIVACY;
	}

	@Override
	protected void bindItemView(Segment segment, int adapterPosition, int position, TimelineGroup group, View view, int viewType) {
		if(segment.isBlockingStacked()) {
			TimelineItemBlockingEvent eventView = (TimelineItemBlockingEvent)view;
			BlockingSegment blockingSegment = (BlockingSegment)segment;
			// Neighbours are null at either end of the group, so the row can tell the first and
			// last items apart.
			Segment previous = position > 0?group.getItem(position - 1):null;
			Segment next = position + 1 < group.getItemCount()?group.getItem(position + 1):null;
			String label = blockingSegment.getLabel(this.getContext());
			// The cast assumes any group holding stacked blocking segments is a
			// PrivacyItemsLoader.
			UsageTotals totals = ((PrivacyTimelineView.PrivacyItemsLoader)group).getUsageTotals();
			eventView.bind(blockingSegment, previous, next, label, totals);
		}
	}

	protected abstract SnapshotCache createModel(TimeSpan timeSpan, HandlerQueue handlerQueue);

	protected abstract class PrivacyItemsLoader extends TimelineGroup {
		private SnapshotCache model;
		private final UsageTotals usageTotals = new UsageTotals();
		/**
		 * Runs when the model's timed task expires; the adapter is refreshed only if applyPending
		 * actually rebuilt the items.
		 */
		private final HandlerQueue modelListener = new HandlerQueue() {
			@Override
			public void onExpired(TimedTask timedTask) {
				if(PrivacyItemsLoader.this.applyPending()) {
					PrivacyTimelineView.this.refreshAdapter();
				}
			}
		};

		PrivacyItemsLoader(int groupId) {
			super(groupId);
		}

		/**
		 * Clears the totals and recounts them over the current items, so they match the list after
		 * each rebuild.
		 */
		private void tallyUsage() {
			this.usageTotals.reset();
			Iterator iterator = this.items.iterator();

			while(iterator.hasNext()) {
				Segment segment = (Segment)iterator.next();
				if(segment.isBlockingStacked()) {
					BlockingSegment blockingSegment = (BlockingSegment)segment;
					this.usageTotals.accumulate(blockingSegment);
				}
			}

		}

		protected abstract TimelineResult createItems(Map snapshot, List events);

		@Override
		public void load() {
			// Only tears down an existing model; the replacement is created in isUpdated.
			if(this.model != null) {
				this.model.stop();
				this.model = null;
			}

		}

		UsageTotals getUsageTotals() {
			return this.usageTotals;
		}

		@Override
		public boolean isUpdated() {
			// Without a range there is nothing to load. Otherwise any previous model is stopped
			// before a new one is made, so at most one model per group is live.
			if(this.range == null) {
				return false;
			} else {
				if(this.model != null) {
					this.model.stop();
					this.model = null;
				}

				this.model = PrivacyTimelineView.this.createModel(this.range, this.modelListener);
				if(this.model != null) {
					this.model.setListener(this.timeCallback);
					// A hidden group gets a model but leaves it inactive and takes no snapshot
					// now; setVisible(true) later activates it.
					if(this.enabled) {
						this.model.setActive(true);
						return this.applyPending();
					}
				}

				return false;
			}
		}

		@Override
		public void setVisible(boolean visible) {
			this.enabled = visible;
			if(this.model != null) {
				this.model.setActive(visible);
			}

		}

		@Override
		protected boolean applyPending() {
			// Rebuilds only when a model exists and is active and either an update is scheduled or
			// the group is dirty; dirty is cleared before the build.
			if(this.model != null && (this.model.isScheduled() || this.dirty) && this.model.isActive()) {
				this.dirty = false;
				HashMap snapshot = new HashMap();
				ArrayList events = new ArrayList();
				this.model.snapshot(false, snapshot, events);
				this.items = this.createItems(snapshot, events).segments;
				PrivacyTimelineView.this.notifyGroupChanged(this);
				long origin = PrivacyTimelineView.this.getTimelineOrigin();
				// The install marker is added only when the origin is positive and inside the
				// model's time source; the last item is the oldest, and the origin is clamped so
				// it is never later than that item's start.
				if(origin > 0L && this.model.timeSource != null && this.model.timeSource.contains(origin)) {
					if(!this.items.isEmpty()) {
						Segment last = (Segment)this.items.get(this.items.size() - 1);
						origin = Math.min(origin, last.getStart());
						// Fill the gap between the install marker and the oldest segment
						if(last.getStart() - origin >= (PrivacyTimelineView.this.getFormat() == TimelineStyles.Granularity.DAILY?60000L:86400000L) && (last.isAppSegment() || last.isStateChange() || last.isInstallation())) {
							// The threshold is 60000 ms in DAILY format and 86400000 ms otherwise.
							// For example, in daily format with origin 10:00 and oldest start
							// 10:05, the 5-minute gap passes, so a plain segment 10:00–10:05 goes
							// in before the marker.
							this.items.add(new Segment(origin, last.getStart()));
						}

						this.items.add(InstallSegment.create(origin));
					} else {
						this.items.add(InstallSegment.create(origin));
					}
				}

				// State, totals and visible count are computed only after the marker is appended,
				// so they include it.
				this.state = this.items.isEmpty() ? BaseTimelineView.GroupState.EMPTY : BaseTimelineView.GroupState.HAS_DATA;
				this.tallyUsage();
				this.recountVisible();
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * For each PriorityLevel, keeps the largest byte count among the buckets picked from blocking
	 * segments, with protected and exposed traffic held apart.
	 */
	public static class UsageTotals {
		final long[] protectedMax = new long[PriorityLevel.values().length];
		final long[] exposedMax = new long[PriorityLevel.values().length];

		public void reset() {
			Arrays.fill(this.protectedMax, 0L);
			Arrays.fill(this.exposedMax, 0L);
		}

		public void accumulate(BlockingSegment segment) {
			LevelBucket protectedBucket = segment.summarize(Protection.PROTECTED).pickLevel();
			// For each segment, only the bucket chosen by pickLevel counts; its level picks the
			// slot, and the slot keeps the maximum rather than a sum.
			this.protectedMax[protectedBucket.level.ordinal()] = Math.max(this.protectedMax[protectedBucket.level.ordinal()], protectedBucket.bytes);
			LevelBucket exposedBucket = segment.summarize(Protection.EXPOSED).pickLevel();
			this.exposedMax[exposedBucket.level.ordinal()] = Math.max(this.exposedMax[exposedBucket.level.ordinal()], exposedBucket.bytes);
		}
	}
}
