/*
 * Shows a card of up to three apps ranked by today's data usage, with toggles, swipe-to-remove and
 * a collapsible list; subclasses supply the filter, the texts and what toggling, clicking or
 * removing an app does. CardType and SmallCardType preload an AppsLoader snapshot once per day to
 * decide whether to offer the card, then pass its time span to the card through setupCard. setHost
 * opens a live usage tracker whose notifications re-filter apps into AppAdapter; the tracker is
 * active only while the card is both resumed and expanded. The card asks its host for removal when
 * qualifying apps run out.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.ChartFormatter;
import app.ui.StringUtils;

import com.opera.max.ui.grace.ToggleButton;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.util.DrawableHelper;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.AppManager;
import com.opera.max.web.VpnStateController;
import com.opera.max.web.WebAppComparator;
import com.opera.max.web.WebUsage;
import com.opera.max.web.WebUsageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import com.opera.max.global.R;

/**
 * The constructor only builds the views; loading starts in setHost.
 */
public abstract class AppListCard extends BaseCard implements CardHost {

	protected static final int textColorId;

	private RecyclerView recyclerView;

	/**
	 * True while the app list is visible; the constructor leaves the card expanded.
	 */
	private boolean expanded;
	/**
	 * Set by onResume and cleared by onPause; together with expanded it decides whether the
	 * tracker may be active.
	 */
	private boolean resumed;

	/**
	 * Assigned only by setupCard, which the card types call from bind and bindView with their
	 * loader's span; startLoading passes it to loadHistory.
	 */
	private TimeSpan timeSpan;
	/**
	 * Live tracker opened by startLoading, whose notifier calls refreshApps; cancelPendingLoad
	 * releases it and sets it to null.
	 */
	private WebUsage.UidTracker appStats;
	private AppIconCache iconCache;
	private CardListener removalListener;
	private ResultCallback callback;
	private AppAdapter adapter;

	public AppListCard(Context context, AttributeSet attributeset, int i, int j) {
		super(context, attributeset, i, j);
		setupViews(context);
	}

	/**
	 * One-shot usage query with no change notifier. The manager is fetched in onPreExecute and the
	 * history is loaded on a pool thread. On the UI thread the counters are then filtered, the
	 * tracker released and the list handed to the loader. A cancelled task also releases its
	 * tracker.
	 */
	private static void loadAppsAsync(Context context, final AppsFilter appsfilter, final TimeSpan timespan, final AppsLoader apploader) {
		(new AsyncTask() {

			protected void releaseTracker(WebUsage.UidTracker uidtracker) {
				uidtracker.release();
			}

			private WebUsageManager usageManager;

			@Override
			protected Object doInBackground(Object[] params) {
				return this.loadInBackground((Void[]) params);
			}

			@Override
			protected void onCancelled(Object o) {
				this.releaseTracker((WebUsage.UidTracker) o);
			}

			@Override
			protected void onPostExecute(Object o) {
				this.deliverResult((WebUsage.UidTracker) o);
			}

			@Override
			protected void onPreExecute() {
				this.usageManager = WebUsageManager.getInstance(context);
			}

			protected WebUsage.UidTracker loadInBackground(Void[] avoid) {
				return this.usageManager.loadHistory(timespan, appsfilter.getStats(), null);
			}

			protected void deliverResult(WebUsage.UidTracker uidtracker) {
				List filtered = filterAndSort(context, uidtracker.listCounters(false), appsfilter);
				uidtracker.release();
				apploader.onLoaded(filtered);
			}

		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	/**
	 * Releases the current tracker, if there is one, so a restart in startLoading or onDestroy
	 * leaves no older tracker held.
	 */
	private void cancelPendingLoad() {
		if (appStats != null) {
			appStats.release();
			appStats = null;
		}
	}

	private void startLoading() {
		cancelPendingLoad();
		appStats = WebUsageManager.getInstance(getContext()).loadHistory(timeSpan, getAppsFilter().getStats(), new WebUsage.Notifier() {
			@Override
			public void fire(WebUsage.TrackerBase trackerbase) {
				refreshApps();
			}
		});
	}

	/**
	 * Falls back to the shared default icon while there is no cache, that is before setHost or
	 * after onDestroy.
	 */
	private Drawable getAppIcon(int i) {
		if (iconCache != null) {
			return iconCache.getIcon(i);
		} else {
			return AppIconCache.getSharedDefaultIcon(getContext());
		}
	}

	private static CharSequence getAppUsageText(WebUsage.UidCounter uidcounter) {
		return ChartFormatter.formatUsage(true, ChartFormatter.formatBytes(uidcounter.getTotal()));
	}

	/**
	 * Sorts the caller's list in place by usage, then keeps, in that order, only apps that
	 * AppManager knows and that are active, not system, not hidden, not blocked and accepted by
	 * the filter. An empty input gives an empty list.
	 */
	private static List filterAndSort(Context context, List list, AppsFilter appsfilter) {
		Collections.sort(list, new WebAppComparator(context, WebAppComparator.SortMode.BY_USAGE));

		ArrayList<CardData.AppEntry> filtered = new ArrayList<CardData.AppEntry>();
		AppManager appManager = AppManager.getInstance(context);

		for (Iterator iterator = list.iterator(); iterator.hasNext();) {
			WebUsage.UidCounter uidCounter = (WebUsage.UidCounter) iterator.next();
			AppManager.AppInfo appInfo = appManager.getAppByUid(uidCounter.getUid());
			if (appInfo != null
					&& appInfo.isActive()
					&& !appInfo.isSystemApp()
					&& !appInfo.isHidden()
					&& !appInfo.isBlocked()
					&& appsfilter.accepts(appInfo))
				filtered.add(new CardData.AppEntry(appInfo, uidCounter));
		}

		return filtered;
	}

	private void setupViews(Context context) {
		descriptionView.setText(context.getString(R.string.hoursDescription, Integer.valueOf(24)));
		DrawableHelper.setCompoundDrawableWith(descriptionView, DrawableHelper.getTintedDrawable(getContext(), R.drawable.descriptionIcon, R.dimen.descriptionIconSize, R.color.descriptionTint),
				DrawableHelper.DrawablePosition.START);
		iconView.setImageResource(getIconResource());
		setIconTint(R.color.iconTint);
		titleView.setText(getTitle());
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.v2_card_app_list, footerContainer);
		adapter = new AppAdapter();
		recyclerView = (RecyclerView) footerContainer.findViewById(R.id.appList);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		recyclerView.addItemDecoration(new DividerDecoration(context));
		// Nested scrolling is turned off, and overscroll mode 2 is OVER_SCROLL_NEVER, so no
		// overscroll effect is drawn.
		recyclerView.setNestedScrollingEnabled(false);
		recyclerView.setOverScrollMode(2);
		recyclerView.setAdapter(adapter);
		(new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, 48) {

			@Override
			public void onSwiped(RecyclerView.ViewHolder viewholder, int i) {
				// The helper allows no drag directions, and 48 is START|END for swiping; a swiped
				// row reaches onItemRemoved by its adapter position.
				adapter.onItemRemoved(viewholder.getAdapterPosition());
			}

			@Override
			public boolean isItemViewSwipeEnabled() {
				return true;
			}

			@Override
			public boolean isLongPressDragEnabled() {
				return false;
			}

			@Override
			public boolean onMove(RecyclerView recyclerview, RecyclerView.ViewHolder viewholder, RecyclerView.ViewHolder viewholder1) {
				return false;
			}

		})).attachToRecyclerView(recyclerView);
		// The card starts expanded; resumed is still false here, so the tracker is not touched.
		expand();
		setPrimaryButtonOnClickListener(v -> onToggle(this, v));
	}

	private boolean isExpanded() {
		return expanded;
	}

	/**
	 * Any pending result callback is answered with null before the state flips.
	 */
	private void toggleExpansion(View view) {
		clearCallback();
		if (isExpanded())
			collapse();
		else
			expand();
	}

	private void requestRemoval() {
		if (removalListener != null)
			removalListener.requestCardRemoval(this);
	}

	/**
	 * Rebuilds the adapter list from the tracker's current counters. If there were counters but
	 * none passed the filter, the card asks to be removed; with no counters at all it stays.
	 */
	private void refreshApps() {
		List list = appStats.listCounters(false);
		List listApps = filterAndSort(getContext(), list, getAppsFilter());
		updateAdapter(listApps);
		if (!list.isEmpty() && listApps.isEmpty())
			requestRemovalIfEmpty();
	}

	private void pauseStats() {
		appStats.setActive(false);
	}

	/**
	 * Posts the removal instead of running it inline, so it happens after the current call
	 * returns; it does nothing without a listener.
	 */
	private void requestRemovalIfEmpty() {
		if (removalListener != null)
			post(() -> remove(this));
	}

	/**
	 * Refreshes only when the tracker reports changes gathered while it was inactive.
	 */
	private void resumeStats() {
		appStats.setActive(true);
		if (appStats.isDirty())
			refreshApps();
	}

	private void collapse() {
		expanded = false;
		messageView.setText(getCollapsedMessage());
		primaryButton.setVisibility(View.VISIBLE);
		primaryButton.setText(R.string.showApps);
		footerContainer.setVisibility(View.GONE);
		descriptionView.setVisibility(View.INVISIBLE);
		// When not resumed, onPause has already paused the tracker, so it is skipped here.
		if (resumed)
			pauseStats();
	}

	private void expand() {
		expanded = true;
		// Mirrors collapse: the tracker is activated only if resumed, so it runs just while the
		// card is resumed and expanded.
		if (resumed)
			resumeStats();
		messageView.setText(getExpandedMessage());
		primaryButton.setVisibility(View.GONE);
		footerContainer.setVisibility(View.VISIBLE);
		descriptionView.setVisibility(View.VISIBLE);
	}

	private void clearCallback() {
		if (callback != null)
			callback.onResult(null);
	}

	private void updateAdapter(List list) {
		adapter.setItems(list);
	}

	private RecyclerView.ItemAnimator getRecyclerViewItemAnimator() {
		return recyclerView.getItemAnimator();
	}

	/**
	 * AppsLoader compares this span's start with its stored one to detect a new day.
	 */
	private static TimeSpan getStatsTimeSpan() {
		return TimeSpan.today();
	}

	private void setupCard(TimeSpan timespan) {
		this.timeSpan = timespan;
	}

	public static void remove(AppListCard appListCard) {
		appListCard.requestRemoval();
	}

	public static void onToggle(AppListCard appListCard, View view) {
		appListCard.toggleExpansion(view);
	}

	protected abstract boolean isAppChecked(AppManager.AppInfo appInfo);

	protected abstract void onAppClicked(AppManager.AppInfo appInfo);

	protected abstract void onAppRemoved(AppManager.AppInfo appInfo);

	protected abstract void onAppToggled(AppManager.AppInfo appInfo, boolean b);

	protected abstract Drawable getAppInfoIcon();

	protected abstract AppsFilter getAppsFilter();

	protected abstract CharSequence getCollapsedMessage();

	protected abstract CharSequence getExpandedMessage();

	protected abstract int getIconResource();

	protected final TimeSpan getTimeSpan() {
		return timeSpan;
	}

	protected abstract CharSequence getTitle();

	/**
	 * The host may act as result callback, removal listener, both or neither. Each call creates a
	 * new icon cache and restarts the tracker through startLoading, which reads the timeSpan set
	 * by setupCard.
	 */
	@Override
	public void setHost(Object o) {
		if (o instanceof ResultCallback)
			callback = (ResultCallback) o;

		if (o instanceof CardListener)
			removalListener = (CardListener) o;

		iconCache = new AppIconCache(getContext(), 3);
		startLoading();
	}

	/**
	 * Drops the tracker, icon cache and host references; getAppIcon then returns the default icon.
	 */
	@Override
	public void onDestroy() {
		cancelPendingLoad();
		iconCache.release();
		iconCache = null;
		removalListener = null;
		callback = null;
	}

	@Override
	public void onPause() {
		// Only an expanded card has an active tracker to pause.
		if (isExpanded())
			pauseStats();
		resumed = false;
	}

	@Override
	public void onResume() {
		resumed = true;
		if (isExpanded())
			resumeStats();
		// hasVisibleApps is true for an unloaded or empty list, so removal is requested only when
		// entries exist and none is a placeholder or an active app the filter still accepts.
		if (!adapter.hasVisibleApps())
			requestRemovalIfEmpty();
	}

	static {
		textColorId = R.color.textColor;
	}

	/**
	 * Keeps a one-day snapshot of qualifying apps, so a card type can decide whether to offer its
	 * card before any card view exists. load moves it from not loaded to loading, and onLoaded
	 * moves it to loaded.
	 */
	protected static final class AppsLoader {

		// 0: not loaded, 1: loading, 2: loaded
		private int state;
		private final AppsFilter filter;
		private TimeSpan timeSpan;
		private List apps;

		AppsLoader(AppsFilter appsFilter) {
			filter = appsFilter;
			state = 0;
		}

		/**
		 * Drops entries whose app became inactive or is no longer accepted, which changes the
		 * loaded list itself; placeholder entries without info stay.
		 */
		private void removeDismissedApps() {
			if (apps != null) {
				for (Iterator iterator = apps.iterator(); iterator.hasNext();) {
					CardData.AppEntry entry = (CardData.AppEntry) iterator.next();
					if (entry.info != null
							&& (!((AppManager.AppInfo) entry.info).isActive() || !filter.accepts((AppManager.AppInfo) entry.info)))
						iterator.remove();
				}

			}
		}

		/**
		 * Returns true when a load was started or is still running, and false when the snapshot is
		 * current. In the loaded state, a reload starts only if today's start differs from the
		 * stored one: the first call after midnight discards the old list and loads again.
		 */
		public boolean load(Context context) {
			if (timeSpan == null)
				timeSpan = getStatsTimeSpan();

			switch (state) {
			case 0:
				state = 1;
				loadAppsAsync(context, filter, timeSpan, this);
				return true;
			case 2:
				TimeSpan timespan = getStatsTimeSpan();
				if (timeSpan.getStart() != timespan.getStart()) {
					timeSpan = timespan;
					apps = null;
					state = 1;
					loadAppsAsync(context, filter, timespan, this);
					return true;
				}
				return false;
			case 1:
				return true;
			}

			return false;
		}

		TimeSpan getTimeSpan2() {
			return timeSpan;
		}

		/**
		 * Prunes first, so this is false as well when every loaded app has been deactivated or
		 * filtered out since the load.
		 */
		boolean hasApps() {
			removeDismissedApps();
			return apps != null && !apps.isEmpty();
		}

		/**
		 * Runs on the UI thread, from the task's onPostExecute.
		 */
		void onLoaded(List list) {
			state = 2;
			apps = list;
		}

	}

	/**
	 * Shows at most three rows of apps, although the list can be longer, so swiping a row pulls
	 * the next entry into view. An entry with null info is a placeholder row that holds space
	 * while removal animations run.
	 */
	class AppAdapter extends RecyclerView.Adapter {

		/**
		 * True for a null or empty list, so an unloaded card is not removed; otherwise true if any
		 * entry is a placeholder or an active app the filter accepts.
		 */
		boolean hasVisibleApps() {
			if (apps == null || apps.isEmpty()) {
				return true;
			} else {
				for (Iterator iterator = apps.iterator(); iterator.hasNext();) {
					CardData.AppEntry entry = (CardData.AppEntry) iterator.next();
					if (entry.info == null || ((AppManager.AppInfo) entry.info).isActive()
							&& getAppsFilter().accepts((AppManager.AppInfo) entry.info))
						return true;
				}

				return false;
			}
		}

		/**
		 * Reports the inverse of the toggle's current checked state and always returns true.
		 */
		private boolean onToggleInternal(AppManager.AppInfo appInfo, ToggleButton v) {
			onAppToggled(appInfo, !v.isChecked());
			return true;
		}

		/**
		 * Placeholder rows are set INVISIBLE, so they keep their height. Real rows get their click
		 * and toggle listeners before setCheckedDirect applies the subclass's checked state.
		 */
		public void bindAppItem(AppViewHolder appviewholder, int i) {
			CardData.AppEntry appentry = (CardData.AppEntry) apps.get(i);
			if (appentry.info == null || appentry.usage == null) {
				appviewholder.itemView.setVisibility(View.INVISIBLE);
			} else {
				AppManager.AppInfo appinfo = (AppManager.AppInfo) appentry.info;
				WebUsage.UidCounter uidcounter = (WebUsage.UidCounter) appentry.usage;
				appviewholder.itemView.setVisibility(View.VISIBLE);
				appviewholder.itemView.setOnClickListener(new AppToggleClickListener(this, appinfo));
				appviewholder.subtitle.setCompoundDrawablesRelative(getAppInfoIcon(), null, null, null);
				appviewholder.icon.setImageDrawable(getAppIcon(appinfo.getId()));
				appviewholder.title.setText(appinfo.getLabel());
				appviewholder.subtitle.setText(getAppUsageText(uidcounter));
				appviewholder.toggle.setToggleListener(new ToggleStateListener(this, appinfo));
				appviewholder.toggle.setCheckedDirect(isAppChecked(appinfo));
			}
		}

		/**
		 * Removes the last visible row only when it is a placeholder.
		 */
		private void removePlaceholderIfLast() {
			int i = getItemCount();
			if (i > 0 && ((CardData.AppEntry) apps.get(i - 1)).info == null)
				removeAt(i - 1);
		}

		/**
		 * Index 0 is never removed, but the pending result callback is answered with null in every
		 * case.
		 */
		private void removeAt(int i) {
			if (i > 0) {
				apps.remove(i);
				notifyItemRemoved(i);
			}
			clearCallback();
		}

		private void onAppClickedInternal(AppManager.AppInfo appInfo, View view) {
			onAppClicked(appInfo);
		}

		/**
		 * Runs the delayed placeholder task; setItems clears all of its pending messages when new
		 * data fills the rows.
		 */
		private final Handler handler = new Handler();
		private List apps;
		private final LayoutInflater inflater;

		class AppViewHolder extends RecyclerView.ViewHolder {
			public final AppCompatImageView icon;
			public final TextView title;
			public final TextView subtitle;
			public final ToggleButton toggle;

			AppViewHolder(View view, int color) {
				super(view);
				icon = (AppCompatImageView) view.findViewById(R.id.appIcon);
				title = (TextView) view.findViewById(R.id.appName);
				subtitle = (TextView) view.findViewById(R.id.appUsage);
				toggle = (ToggleButton) view.findViewById(R.id.appToggle);
				subtitle.setTextColor(color);
			}

		}

		AppAdapter() {
			inflater = LayoutInflater.from(getContext());
			// Stable ids come from getItemId, which uses the app uid, or one fixed id for
			// placeholders.
			setHasStableIds(true);
		}

		public static boolean onToggleChecked(AppAdapter appadapter, AppManager.AppInfo appInfo, ToggleButton v) {
			return appadapter.onToggleInternal(appInfo, v);
		}

		public static void removeTrailingPlaceholder(AppAdapter appadapter) {
			appadapter.removePlaceholderIfLast();
		}

		public static void onAppInfoClicked(AppAdapter appadapter, AppManager.AppInfo appInfo, View view) {
			appadapter.onAppClickedInternal(appInfo, view);
		}

		@Override
		public AppViewHolder onCreateViewHolder(ViewGroup viewgroup, int i) {
			View view = inflater.inflate(R.layout.app_list_card_item, viewgroup, false);
			return new AppViewHolder(view, ContextCompat.getColor(viewgroup.getContext(), AppListCard.textColorId));
		}

		/**
		 * Swiping a placeholder does nothing. After a real row goes, j is the new list size: 0
		 * asks for card removal; j == i means the last entry of a short list went, so no rows
		 * shift; j >= 3 means another entry moves into the third slot (5 apps, swipe row 0: 4
		 * remain and entry 2 becomes visible); otherwise a placeholder keeps the row count.
		 */
		void onItemRemoved(int i) {
			AppManager.AppInfo appinfo = (AppManager.AppInfo) ((CardData.AppEntry) apps.get(i)).info;
			if (appinfo == null) {
				return;
			} else {
				apps.remove(i);
				notifyItemRemoved(i);
				int j = apps.size();
				if (j == 0)
					requestRemovalIfEmpty();
				else if (j == i)
					clearCallback();
				else if (j >= 3) {
					notifyItemInserted(2);
				} else {
					// Keep an empty row until the item animations have finished
					apps.add(new CardData.AppEntry(null, null));
					notifyItemInserted(j);
					RecyclerView.ItemAnimator itemanimator = getRecyclerViewItemAnimator();
					// The placeholder lasts for the remove plus move animation time, or for 0
					// without an animator; a negative sum is clamped to 0.
					long delay = 0L;
					if (itemanimator != null)
						delay += itemanimator.getRemoveDuration() + itemanimator.getMoveDuration();
					if (delay < 0L)
						delay = 0L;
					handler.postDelayed(new WebAppCardDeferredRunnable(this), delay);
				}
				// The subclass is told of every real removal, including the one that empties the
				// card.
				onAppRemoved(appinfo);
				return;
			}
		}

		/**
		 * The first list is taken as it is. Later, if the old last visible row was a placeholder,
		 * k counts the real rows before it. When the new list fills more than k rows, the pending
		 * delayed task is cancelled; otherwise a placeholder is appended to the new list itself.
		 * Example: old rows A, B and a placeholder give k = 2; a new two-app list gets a
		 * placeholder as its third row, while a five-app list shows three apps and cancels the
		 * task.
		 */
		void setItems(List list) {
			List list2 = apps;
			if (list2 == null) {
				apps = list;
				notifyDataSetChanged();
			} else {
				int i = getItemCount();
				apps = list;
				int j = getItemCount();
				boolean flag = i > 0 && ((CardData.AppEntry) list2.get(i - 1)).info == null;
				int k = i;
				if (flag)
					k--;
				if (flag)
					if (j > k)
						handler.removeCallbacksAndMessages(null);
					else
						apps.add(new CardData.AppEntry(null, null));
				notifyDataSetChanged();
			}
		}

		@Override
		public int getItemCount() {
			// Caps the visible rows at three; a null list counts as zero.
			return Math.min(apps == null ? 0 : apps.size(), 3);
		}

		@Override
		public long getItemId(int i) {
			// Using uids as ids lets each app keep its row identity across setItems.
			AppManager.AppInfo appinfo = (AppManager.AppInfo) ((CardData.AppEntry) apps.get(i)).info;
			if (appinfo == null)
				return 0x7fffffff;
			else
				return appinfo.getUid();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewholder, int i) {
			bindAppItem((AppViewHolder) viewholder, i);
		}

	}

	/**
	 * Registry rule that offers the card at priority 0 only when the loader has apps, the subclass
	 * wants the card and isEnabled holds; otherwise it returns -1.
	 */
	protected abstract static class CardType extends CardRegistry.CardRuleBase {

		private final AppsLoader state;

		/**
		 * A saved card state wins. Without one, the card is enabled only while there is no VPN
		 * disconnect reason.
		 */
		private static boolean isEnabled(Context context, CardRegistry.CardState cardstate) {
			if (cardstate != null)
				return cardstate.vpnInactive;
			else
				return !VpnStateController.getInstance(context).hasDisconnectReason();
		}

		@Override
		public void bind(View view, CardRegistry.CardState cardState) {
			((AppListCard) view).setupCard(state.getTimeSpan2());
		}

		@Override
		public int getPriority(Context context, CardRegistry.CardState cardstate, CardRegistry.CardContext cardcontext) {
			return state.hasApps() && shouldShow(context, cardstate) && isEnabled(context, cardstate) ? 0 : -1;
		}

		protected abstract boolean shouldShow(Context context, CardRegistry.CardState cardstate);

		/**
		 * Touches the loader only when the card is enabled and wanted. The result is that of
		 * AppsLoader.load: true while loading, false once the day's data is in.
		 */
		@Override
		public boolean isAvailable(Context context, CardRegistry.CardState cardstate) {
			if (isEnabled(context, cardstate) && shouldShow(context, cardstate))
				return state.load(context);
			else
				return false;
		}

		@Override
		public CardRegistry.CardCategory getCategory() {
			return CardRegistry.CardCategory.Other;
		}

		CardType(Class class1, AppsLoader appsLoader) {
			super(class1);
			state = appsLoader;
		}
	}

	/**
	 * Keeps the time each uid was dismissed, as Long values in a SparseArray backed by a string
	 * preference. A dismissal counts only on the day it was made.
	 */
	protected static class DismissedAppsStore {

		private final AppSettings.StringPref store;
		private final SparseArray timestamps = new SparseArray();

		/**
		 * A time later than now, or before the start of today, counts as expired: a dismissal at
		 * any hour yesterday has expired today, and so has a future time, for example after the
		 * clock was set back.
		 */
		private boolean isExpired(long l) {
			long l1 = TimeSpan.now();
			if (l > l1)
				return true;
			return l < TimeSpan.today().getStart();
		}

		// Parses "uid:timestamp" pairs separated by ';'
		private void load(String s) {
			// A pair that does not split into exactly two parts, or whose numbers fail to parse,
			// has its exception caught and is skipped.
			List list = StringUtils.split(s, ';', false);
			Iterator iterator = list.iterator();
			do {
				if (!iterator.hasNext())
					break;
				String s1 = (String) iterator.next();
				try {
					List list1 = StringUtils.split(s1, ':', false);
					if (list1.size() == 2)
						timestamps.put(Integer.valueOf((String) list1.get(0)).intValue(), Long.valueOf((String) list1.get(1)));
				} catch (Exception exception) {
					;
				}
			} while (true);
		}

		public void markDismissed(int i) {
			timestamps.put(i, TimeSpan.now());
		}

		/**
		 * An expired entry is deleted when it is looked up, so the map shrinks lazily; nothing is
		 * written back until save.
		 */
		public boolean isDismissed(int i) {
			Long dismissedAt = (Long) timestamps.get(i);
			if (dismissedAt == null)
				return false;
			if (isExpired(dismissedAt.longValue())) {
				timestamps.delete(i);
				return false;
			} else {
				return true;
			}
		}

		/**
		 * Writes every stored pair, including expired ones not looked up yet, as uid:timestamp
		 * joined by ';' with no trailing separator. Uids 10 and 20 dismissed at 5 and 7 give
		 * "10:5;20:7", and an empty map writes an empty string.
		 */
		public void save() {
			StringBuilder stringBuilder = new StringBuilder();
			for (int i = 0; i < timestamps.size(); i++) {
				int uid = timestamps.keyAt(i);
				long timestamp = ((Long) timestamps.valueAt(i)).longValue();
				stringBuilder.append(uid);
				stringBuilder.append(':');
				stringBuilder.append(timestamp);
				stringBuilder.append(';');
			}

			if (stringBuilder.length() > 0)
				stringBuilder.deleteCharAt(stringBuilder.length() - 1);
			store.setValue(stringBuilder.toString());
		}

		DismissedAppsStore(AppSettings.StringPref stringpref) {
			store = stringpref;
			load(stringpref.getValue());
		}
	}

	/**
	 * Reserves divider space under every row but draws the divider only under rows before the last
	 * adapter position.
	 */
	private static class DividerDecoration extends RecyclerView.ItemDecoration {

		private final Drawable divider;

		DividerDecoration(Context context) {
			divider = ContextCompat.getDrawable(context, R.drawable.dividerDrawable);
		}

		@Override
		public void getItemOffsets(Rect rect, View view, RecyclerView recyclerview, RecyclerView.State state) {
			rect.set(0, 0, 0, divider.getIntrinsicHeight());
		}

		@Override
		public void onDraw(Canvas canvas, RecyclerView recyclerview, RecyclerView.State state) {
			int left = recyclerview.getPaddingLeft();
			int right = recyclerview.getWidth() - recyclerview.getPaddingRight();
			RecyclerView.Adapter adapter = recyclerview.getAdapter();
			if (adapter == null)
				return;
			int itemCount = adapter.getItemCount();
			int childCount = recyclerview.getChildCount();
			for (int index = 0; index < childCount; index++) {
				View view = recyclerview.getChildAt(index);
				if (recyclerview.getChildAdapterPosition(view) < itemCount - 1) {
					RecyclerView.LayoutParams layoutparams = (RecyclerView.LayoutParams) view.getLayoutParams();
					// The divider follows the row's bottom margin and translationY, so it moves
					// with item animations, and takes the row's alpha, so it fades with it.
					int top = view.getBottom() + ((ViewGroup.MarginLayoutParams) layoutparams).bottomMargin + Math.round(view.getTranslationY());
					int bottom = top + divider.getIntrinsicHeight();
					// A divider is skipped when it would reach into the top or bottom padding.
					if (top > recyclerview.getPaddingTop() && bottom < recyclerview.getHeight() - recyclerview.getPaddingBottom()) {
						divider.setAlpha((int) (view.getAlpha() * 255F));
						divider.setBounds(left, top, right, bottom);
						divider.draw(canvas);
					}
				}
			}

		}
	}

	/**
	 * Gives both the usage filter for the history query (getStats) and the per-app test used by
	 * filterAndSort, hasApps and hasVisibleApps.
	 */
	protected static interface AppsFilter {

		boolean accepts(AppManager.AppInfo appinfo);

		WebUsage.UsageFilter getStats();

	}

	/**
	 * Report-screen counterpart of CardType: the weight is 0.5 for savings reports, 0.25 for other
	 * reports and 0 when the card should not show.
	 */
	protected static abstract class SmallCardType extends CardFactory.BaseCardProvider {

		private final AppsLoader state;

		/**
		 * With report params, isNotPremium decides; without them, there must be no VPN disconnect
		 * reason.
		 */
		private static boolean isEnabled(Context context, ReportActivity.ReportParams reportparams) {
			if (reportparams != null)
				return reportparams.isNotPremium;
			else
				return !VpnStateController.getInstance(context).hasDisconnectReason();
		}

		@Override
		public float getWeight(Context context, ReportActivity.ReportParams reportparams) {
			return state.hasApps() && shouldShow(context, reportparams) && isEnabled(context, reportparams) ? (!reportparams.isSavings() ? 0.25F : 0.5F) : 0.0F;
		}

		protected abstract boolean shouldShow(Context context, ReportActivity.ReportParams reportparams);

		@Override
		public void bindView(View view, ReportActivity.ReportParams reportParams) {
			((AppListCard) view).setupCard(state.getTimeSpan2());
		}

		/**
		 * Starts or checks the loader when the card is enabled and wanted, and ignores the result.
		 */
		@Override
		public void prepare(Context context, ReportActivity.ReportParams reportParams) {
			if (isEnabled(context, reportParams) && shouldShow(context, reportParams))
				state.load(context);
		}

		SmallCardType(Class class1, AppsLoader appsLoader) {
			super(class1);
			state = appsLoader;
		}
	}

}
