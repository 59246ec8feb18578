/*
 * Shows the daily usage timeline for one data mode, with at most one header card above a
 * UsageTimeline, and keeps both in step with VPN, tethering, data restriction, settings and
 * background usage changes. The mode is read from the arguments in onCreate. onCreateView builds
 * the timeline, presenter and tab navigation, then loads today's range through reloadData and
 * refreshTimeline. onResume and onPause drive handleVisibility, which registers or drops the
 * change listeners; most of these end in refreshCards, which works out the wanted card list and
 * rebuilds the header views only when it differs from the tags of the current ones. Card lifecycle
 * calls follow the fragment's resumed state, and a hosting activity that implements Host hears of
 * attach, detach and the start time of the range in view.
 */
package com.opera.max.ui.dashboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.opera.max.ui.v2.dialogs.BlockingDialogs;
import app.ui.listeners.TimelineRefreshListener;

import com.opera.max.BoostApplication;
import com.opera.max.ui.v2.cards.CardHost;
import com.opera.max.ui.v2.cards.WastedDataCard;
import com.opera.max.ui.v2.timeline.BaseTimelineView;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.ui.v2.timeline.MixedTimeline;
import com.opera.max.ui.v2.timeline.TimelineBuilder;
import com.opera.max.ui.v2.timeline.TimelinePresenter;
import com.opera.max.ui.v2.timeline.UsageTimeline;
import com.opera.max.util.MainThread;
import com.opera.max.util.StatsDisplayUtils;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.BackgroundUsageMonitor;
import com.opera.max.web.BatteryOptimizationManager;
import com.opera.max.web.DataRestrictionMonitor;
import com.opera.max.web.TetheringManager;
import com.opera.max.web.ThirdPartyVpnManager;
import com.opera.max.web.TimeManager;
import com.opera.max.web.VpnStateController;
import com.opera.max.web.VpnStateManager;

import res.Ids;
import res.Layouts;
import com.opera.max.ui.dashboard.StringIds;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import analytics.AnalyticsParam;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

public class TimelineFragment extends Fragment {

	/**
	 * Shared with the presenter created in onCreateView and cleared in onDestroyView; it is active
	 * only between onResume and onPause, and setSnapEnabled toggles it separately.
	 */
	private final TimelinePresenter.ScrollController scrollController = new TimelinePresenter.ScrollController();
	/**
	 * Header card views in the order they were added to the timeline; each carries its CardType as
	 * view tag, which findCardView and getCardTypes read back.
	 */
	private List<View> cardViews = new ArrayList<>();
	private UsageTimeline timeline;
	private AppIconCache iconCache;
	private View footerView;
	private TimeSpan selectedRange;
	private Host host;
	/**
	 * Holds the last emptiness value applied by updateFooterVisibility, so setVisibility runs only
	 * on a change; onDestroyView sets it back to true for the next view.
	 */
	private boolean footerHidden = true;
	private DataMode timelineType = DataMode.Mobile;
	private TimelinePresenter timelinePresenter;
	private BackgroundUsageMonitor usageMonitor;
	/**
	 * Whether bgUsageListener is registered with usageMonitor; it makes startMonitoring and
	 * stopMonitoring safe to call repeatedly and lets the listener ignore late callbacks.
	 */
	private boolean monitoring;
	/**
	 * Last variant pushed to the timeline; reset to null in onCreateView so the first
	 * updateDisplayVariant on a new view always applies one.
	 */
	private StatsDisplayUtils.DisplayVariant displayVariant;
	/**
	 * Earliest group range reached by scrolling since the last onResume; null means no scroll was
	 * reported.
	 */
	private TimeSpan lastScrolledRange;
	private enum CardType {
		BG_DATA_USAGE,
		WASTED_DATA
	}

	/**
	 * Handed to the timeline only when the selected range contains the current time.
	 */
	private final TimeManager.TimeChangeListener dayChangeListener = new TimeManager.TimeChangeListener() {
		public void onTimeChanged() {
			// reloadData moves the range to the new today; all cards are then dropped so
			// refreshCards builds fresh views instead of keeping ones whose type list looks
			// unchanged.
			reloadData();
			removeAllCards();
			refreshCards();
		}
	};

	/**
	 * refreshTimeline registers this only when the selected range does not contain the current
	 * time; the callback reloads only if the range contains it when the event arrives.
	 */
	private TimeManager.TimeEventAdapter timeListener = new TimeManager.TimeEventAdapter() {
		public void onTimeEvent(int action) {
			if (TimelineFragment.this.selectedRange.containsNow()) {
				TimelineFragment.this.reloadData();
			}
		}
	};

	/**
	 * Types created at least once by this fragment instance; createBgUsageCard reads it to send
	 * the shown event only the first time.
	 */
	private final EnumSet<CardType> shownCards = EnumSet.noneOf(CardType.class);
	/**
	 * Read by isDismissed; a BG_DATA_USAGE entry keeps refreshCards from proposing the alert card.
	 */
	private final EnumSet<CardType> dismissedCards = EnumSet.noneOf(CardType.class);

	/**
	 * Both VPN listeners only rebuild cards; they are added in SHOW and removed in HIDE.
	 */
	private final VpnStateManager.VpnStatusListener vpnStateListener = new VpnStateManager.VpnStatusListener() {
		public void onStatusChanged() {
			refreshCards();
		}
	};
	private final VpnStateManager.VpnModeListener vpnListener = new VpnStateManager.VpnModeListener() {
		public void onModeChanged() {
			refreshCards();
		}
	};
	/**
	 * Acts only while monitoring. With no alert card it lets refreshCards decide whether one is
	 * due; with a card it re-ranks usage and removes the card below two entries or rebinds it in
	 * place, so the view is kept instead of rebuilt.
	 */
	private final BackgroundUsageMonitor.UsageListener bgUsageListener = new BackgroundUsageMonitor.UsageListener() {
		public void onUsageChanged() {
			if (monitoring) {
				View view = findCardView(CardType.BG_DATA_USAGE);
				if (view == null) {
					refreshCards();
				} else {
					List usage = BackgroundUsageMonitor.UsageRanker.rank(usageMonitor.getRankedUsage(timelineType), 5);
					if (usage.size() < 2) {
						removeBgUsageCard();
					} else {
						BgUsageAlertCard card = (BgUsageAlertCard) view.findViewById(Ids.bgUsageAlertCard);
						bindAlertCard(card, usage);
					}
				}
			}
		}
	};

	/**
	 * Always returns true. Request code 1 given to the dialog is the one onActivityResult checks
	 * for its result.
	 */
	private boolean bindAlertCard(BgUsageAlertCard bgUsageAlertCard, final List usageEntries) {
		bgUsageAlertCard.setStyledMessage(BackgroundUsageMonitor.UsageRanker.formatMessage(getActivity(), usageEntries, timelineType, false));
		bgUsageAlertCard.setOnCardActionListener(new BgUsageAlertCard.OnCardActionListener() {
			public void onPrimaryAction() {
				// The dialog opens, and the click is tracked, only when showIfBlocked returns
				// false for APP_BLOCKING.
				if (!BlockingDialogs.showIfBlocked(TimelineFragment.this.getActivity(), BlockingDialogs.Feature.APP_BLOCKING)) {
					BadAppsToBlockDialog.show(TimelineFragment.this.getActivity(), TimelineFragment.this, 1, usageEntries.size(), timelineType);
					Analytics.track(AnalyticsEvent.TIMELINE_DATA_ALERT_CARD_CLICKED);
				}
			}

			public void onSecondaryAction() {
				// Each ignore counts toward the limit in shouldShowBgAlert and restarts the alert
				// interval; the third ignore stores 3, after which no alert is proposed.
				incrementIgnoreCount();
				setLastAlertTime(System.currentTimeMillis());
				removeBgUsageCard();
				Analytics.track(AnalyticsEvent.TIMELINE_DATA_ALERT_CARD_IGNORED);
			}
		});
		return true;
	}

	/**
	 * Does nothing when no alert card is present, so the ignore action, the dialog result and the
	 * usage listener can all call it.
	 */
	private void removeBgUsageCard() {
		View alertCard = findCardView(CardType.BG_DATA_USAGE);
		if (alertCard != null) {
			removeCard(alertCard);
		}
	}

	private void setLastAlertTime(long time) {
		AppSettings.getInstance(getActivity()).dailyBackgroundAlertUsed.setValue(time);
	}

	private long getIgnoreCount() {
		return AppSettings.getInstance(getActivity()).dailyIgnoredBgUsageTimes.getValue();
	}

	/**
	 * Read-modify-write of the stored counter; two calls raise it by two.
	 */
	private void incrementIgnoreCount() {
		long ignoredTimes = getIgnoreCount();
		AppSettings.getInstance(getActivity()).dailyIgnoredBgUsageTimes.setValue(ignoredTimes + 1);
	}

	private final DataRestrictionMonitor.StateListener dataPlanListener = new DataRestrictionMonitor.StateListener() {
		@Override
		public void onStateChanged() {
			refreshCards();
		}
	};

	private long getLastAlertTime() {
		return AppSettings.getInstance(getActivity()).dailyBackgroundAlertUsed.getValue();
	}

	/**
	 * Three checks in order: the stored alert time must equal -1, which skips the interval test,
	 * or be at least one alert interval old; fewer than 3 ignores must be stored; and the monitor
	 * must report at least two ranked entries for this mode. An alert stored 1 hour ago gives
	 * 3,600,000 ms, under the 86,400,000 ms default, so the result is false.
	 */
	private boolean shouldShowBgAlert() {
		long usageAlertTime = getLastAlertTime();
		if (usageAlertTime != -1
				&& (System.currentTimeMillis() - usageAlertTime) < getAlertInterval())
			return false;

		if (getIgnoreCount() >= 3) return false;

		List usageList = usageMonitor.getRankedUsage(timelineType);
		return usageList.size() >= 2;
	}

	/**
	 * The mode is stored in a bundle; onCreate reads it back with DataMode.fromBundle, falling
	 * back to Mobile.
	 */
	public static Fragment newInstance(DataMode timelineType) {
		TimelineFragment fragment = new TimelineFragment();
		fragment.setArguments(timelineType.toBundle());
		return fragment;
	}

	public DataMode getTimelineType() {
		return timelineType;
	}

	/**
	 * Tags in cardViews order; refreshCards compares this with the wanted list, so both order and
	 * count matter.
	 */
	List<CardType> getCardTypes() {
		List<CardType> types = new ArrayList<>();
		for (View view : cardViews) {
			types.add((CardType) view.getTag());
		}
		return types;
	}
	/**
	 * Implemented by the activity when it wants callbacks; onAttach leaves host null otherwise,
	 * and every call site checks for that.
	 */
	interface Host {
		void onFragmentAttached(TimelineFragment fragment);

		void onTimeChanged(long time);

		void onFragmentDetached(TimelineFragment fragment);
	}

	private View findCardView(CardType cardType) {
		for (View view : cardViews) {
			if (view.getTag() == cardType) {
				return view;
			}
		}
		return null;
	}

	// Shorter interval when the background usage alert debug setting is on
	private long getAlertInterval() {
		FragmentActivity activity = getActivity();
		// Without an activity the debug setting cannot be read, so the 24-hour default applies.
		if (activity != null) {
			AppSettings settings = AppSettings.getInstance(activity);
			if (settings.bgUsageAlertsDebug.getValue()) {
				// 2 minutes is 120,000 ms; the default 24 hours is 86,400,000 ms, which still fits
				// in an int.
				return 2 * 60 * 1000;
			}
		}
		return 24 * 60 * 60 * 1000;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Context context = getActivity();
		iconCache = new AppIconCache(context, 32);
		timelineType = DataMode.fromBundle(getArguments(), DataMode.Mobile);

		// host is set in onAttach, which runs before onCreate, so the activity learns of the
		// fragment here; onDestroy sends the matching detached call.
		if (host != null) {
			host.onFragmentAttached(this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(Layouts.timelineLayout, container, false);

		// Registered per view and removed in onDestroyView; both listeners only refresh the
		// display variant.
		VpnStateController.getInstance(getContext()).addListener(dataSaverListener);
		AppSettings.getInstance(getContext()).addListener(vpnDirectListener);

		usageMonitor = BackgroundUsageMonitor.getInstance(inflater.getContext());

		footerView = v.findViewById(Ids.timelineFooter);
		timeline = (UsageTimeline) v.findViewById(Ids.timeline);
		// Cleared so the first updateDisplayVariant on this view pushes a variant even if it
		// equals one from a previous view.
		displayVariant = null;
		timelinePresenter = new TimelinePresenter(timeline);
		scrollController.setPresenter(timelinePresenter);
		timeline.setDataMode(timelineType);
		// After each build the footer is toggled for empty data and the newest segment end is
		// stored.
		timeline.setListener(new TimelineBuilder.Callback() {
			public void onComplete() {
				updateFooterVisibility();
				selectLatestTimestamp();
			}
		});
		timeline.setViewListener(new BaseTimelineView.OnIndexChangedListener() {
			public void onIndexChanged(int index) {
				// Indexes without a group range yield null and are ignored.
				TimeSpan groupRange = timeline.getGroupRange(index);
				if (groupRange != null) {
					if (host != null) {
						host.onTimeChanged(groupRange.getStart());
					}

					// Keeps the earliest range reached while scrolling; onPause reports how far
					// back that was.
					if (lastScrolledRange == null || groupRange.getStart() < lastScrolledRange.getStart()) {
						lastScrolledRange = groupRange;
					}
				}
			}
		});
		timeline.setIconsCache(iconCache);

		final MixedTimeline.TabListener tabController = new MixedTimeline.TabListener() {
			public void onTabSelected(MixedTimeline.TabListener.TabTarget tabTarget) {
				FragmentActivity activity = getActivity();
				// Tab clicks navigate only when the activity is a MainActivity; daily and monthly
				// targets pick a different page for Mobile than for other modes.
				final MainActivity mainActivity = (activity != null && activity instanceof MainActivity) ? (MainActivity) activity : null;
				if (mainActivity != null) {
					switch (tabTarget) {
						case PAGE_TAB_BLOCKED_APPS:
							mainActivity.selectPage(6, true);
							break;
						case PAGE_TAB_DAILY:
							mainActivity.selectPage((timelineType == DataMode.Mobile) ? 1 : 3, true);
							break;
						case PAGE_TAB_MONTHLY:
							mainActivity.selectPage((timelineType == DataMode.Mobile) ? 2 : 4, true);
							break;
					}
				}
			}
		};
		((MixedTimeline) timeline).setTabController(tabController);

		// Selects today's range now that the timeline exists to receive it.
		reloadData();

		return v;
	}

	/**
	 * The range must be non-null, because refreshTimeline calls containsNow on it at once.
	 */
	public void setSelectedRange(TimeSpan timespan) {
		selectedRange = timespan;
		refreshTimeline();
	}

	private void refreshTimeline() {
		// Evaluated once; whether the range covers the current time decides which of the two time
		// listeners is active.
		final boolean isDayChangeRegistered = selectedRange.containsNow();

		// Removing first keeps repeated calls from registering the listener twice.
		TimeManager.getInstance().removeListener(timeListener);
		if (!isDayChangeRegistered) {
			TimeManager.getInstance().addListener(timeListener);
		}

		// Before onCreateView there is no timeline, so only the listener choice is applied.
		if (timeline != null) {
			TimeSpan range = selectedRange;
			timeline.setTimeRange(range, isDayChangeRegistered ? dayChangeListener : null);
			updateFooterVisibility();
			selectLatestTimestamp();
		}
	}

	private void reloadData() {
		// Resets the selection to today and reports its start to the host before the timeline
		// reloads.
		TimeSpan today = TimeSpan.today();
		selectedRange = today;
		if (host != null) {
			host.onTimeChanged(today.getStart());
		}
		refreshTimeline();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (host != null) {
			host.onFragmentDetached(this);
		}

		// The icon cache lives for the fragment, not the view, so it is released here rather than
		// in onDestroyView.
		if (iconCache != null) {
			iconCache.release();
			iconCache = null;
		}

		// No-op when HIDE already stopped monitoring.
		stopMonitoring();
	}

	public void setSnapEnabled(boolean enable) {
		scrollController.setEnabled(enable);
	}

	@Override
	public void onDestroyView() {
		// Drops the time listener that refreshTimeline may have added and the two view-scoped
		// listeners from onCreateView.
		TimeManager.getInstance().removeListener(timeListener);

		VpnStateController.getInstance(getContext()).removeListener(dataSaverListener);
		AppSettings.getInstance(getContext()).removeListener(vpnDirectListener);

		// Cards are destroyed while the timeline they are headers of is still available.
		removeAllCards();

		if (timeline != null) {
			timeline.setListener(null);
			((MixedTimeline) timeline).setTabController(null);
		}

		// REMOVE only forwards the action to the timeline view; change listeners were already
		// dropped by HIDE in onPause.
		handleVisibility(VisibilityListener.Action.REMOVE);

		footerHidden = true;
		// The scroll controller outlives the view, so it is detached from the released presenter.
		if (timelinePresenter != null) {
			timelinePresenter.release();
			timelinePresenter = null;
			scrollController.setPresenter(null);
		}

		super.onDestroyView();
	}

	private void removeAllCards() {
		// Removing through the iterator avoids a ConcurrentModificationException while the list is
		// walked.
		for (Iterator<View> iterator = cardViews.iterator(); iterator.hasNext(); ) {
			View view = iterator.next();

			destroyCard(view);
			iterator.remove();
		}
	}

	public void resetTimeline() {
		if (timeline != null) {
			timeline.scrollToTop();
		}
	}

	private void startMonitoring() {
		if (!monitoring) {
			usageMonitor.addListener(bgUsageListener);
			monitoring = true;
		}
	}

	private void stopMonitoring() {
		if (monitoring) {
			usageMonitor.removeListener(bgUsageListener);
			monitoring = false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		handleVisibility(VisibilityListener.Action.HIDE);
		// HIDE unregisters the change listeners, so no card refresh runs while paused.
		scrollController.setActive(false);

		// Reports how far back the user scrolled: daysBetween from the earliest reached range
		// start to the selected range start, sent only when positive, with the event chosen by
		// mode.
		final TimeSpan lastScrolled = lastScrolledRange;
		if (lastScrolled != null) {
			long gap = TimeSpan.daysBetween(lastScrolled.getStart(), selectedRange.getStart());
			if (gap > 0) {
				Analytics
						.start(timelineType == DataMode.Mobile
								? AnalyticsEvent.MOBILE_DAILY_FRAGMENT_TIMELINE_SCROLLED
								: AnalyticsEvent.WIFI_DAILY_FRAGMENT_TIMELINE_SCROLLED)
						.param(AnalyticsParam.PROGRESS, gap)
						.send();
			}
		}

		// Cards receive onPause here to pair with the onResume they got in createCard or onResume.
		for (View view : cardViews) {
			if (view instanceof CardHost) {
				((CardHost) view).onPause();
			}
		}
	}

	public void onResume() {
		super.onResume();

		scrollController.setActive(true);
		handleVisibility(VisibilityListener.Action.SHOW);
		// Starts a new scroll measurement for the next onPause.
		lastScrolledRange = null;

		for (View view : cardViews) {
			if (view instanceof CardHost) {
				((CardHost) view).onResume();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 is the one bindAlertCard passes to the dialog; any other code or a non-OK
		// result is ignored.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			// Removes the alert card and restarts the alert interval from now.
			onAlertDismissed();

			final int[] appsToBlock = data.getIntArrayExtra("EXTRA_BAD_APPS_TO_BLOCK");
			if (appsToBlock != null && appsToBlock.length > 0) {
				// Navigation is deferred by 500 ms on the main thread, and the activity is looked
				// up again when it runs, since the fragment may have been detached by then.
				MainThread.get().handler().postDelayed(new Runnable() {
					public void run() {
						FragmentActivity activity = getActivity();

						MainActivity mainActivity = (activity != null && activity instanceof MainActivity) ? (MainActivity) activity : null;
						if (mainActivity != null) {
							Bundle args = new Bundle();
							args.putIntArray("appIdsToBlockBackgroundData", appsToBlock);
							int returnTo = (timelineType == DataMode.Mobile) ? 1 : 3;
							mainActivity.selectPageWithArgs(10, true, args, returnTo);
						}
					}
				}, 500);
			}
		}
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// An activity that is not a Host leaves host null; the exception is printed and not
		// rethrown.
		try {
			host = (Host) activity;
		} catch (ClassCastException ex) {
			ex.printStackTrace();
		}
	}

	private final VpnStateController.StateListener dataSaverListener = new VpnStateController.StateListener() {
		public void onStateChanged() {
			updateDisplayVariant();
		}
	};

	/**
	 * Reacts to direct mode for either network, whatever this fragment's mode, since
	 * updateDisplayVariant reads the setting for the current mode itself.
	 */
	private final AppSettings.SettingsListenerAdapter vpnDirectListener = new AppSettings.SettingsListenerAdapter() {
		public void onSettingChanged(AppSettings.SettingKey key, boolean newValue) {
			if (key == AppSettings.SettingKey.VPN_DIRECT_MODE_ON_MOBILE ||
					key == AppSettings.SettingKey.VPN_DIRECT_MODE_ON_WIFI) {
				updateDisplayVariant();
			}
		}
	};

	/**
	 * Does nothing when getView() returns null. HIDE removes listeners in the reverse order SHOW adds
	 * them.
	 */
	private void handleVisibility(VisibilityListener.Action action) {
		View v = getView();
		if (v == null) {
			return;
		}
		BaseTimelineView timelineView = (BaseTimelineView) v.findViewById(Ids.timeline);
		if (timelineView != null) {
			timelineView.onAction(action);
		}

		Context applicationContext = v.getContext();
		final VpnStateManager vpnStateManager = VpnStateManager.getInstance(applicationContext);
		final TetheringManager tetheringManager = TetheringManager.getInstance(applicationContext);
		final DataRestrictionMonitor dataRestrictionMonitor = DataRestrictionMonitor.getInstance(applicationContext);
		final AppSettings appSettings = AppSettings.getInstance(applicationContext);

		// SHOW ends with refreshCards and updateDisplayVariant so changes made while hidden are
		// applied.
		switch (action) {
			case REMOVE:
				break;
			case SHOW:
				vpnStateManager.addStatusListener(vpnStateListener);
				vpnStateManager.addModeListener(vpnListener);
				tetheringManager.addListener(wastedDataListener);
				ThirdPartyVpnManager.getInstance().addListener(thirdPartyVpnListener);
				dataRestrictionMonitor.addListener(dataPlanListener);
				BatteryOptimizationManager.getInstance().addListener(timeRangeListener);
				appSettings.addListener(vpnModeListener);
				startMonitoring();
				refreshCards();
				updateDisplayVariant();
				break;
			case HIDE:
				appSettings.removeListener(vpnModeListener);
				BatteryOptimizationManager.getInstance().removeListener(timeRangeListener);
				ThirdPartyVpnManager.getInstance().removeListener(thirdPartyVpnListener);
				dataRestrictionMonitor.removeListener(dataPlanListener);
				tetheringManager.removeListener(wastedDataListener);
				vpnStateManager.removeModeListener(vpnListener);
				vpnStateManager.removeStatusListener(vpnStateListener);
				stopMonitoring();
				break;
		}
	}

	private void refreshCards() {
		List<CardType> cards = new ArrayList<>();
		// No card when cards are disabled or VPN is off; otherwise WASTED_DATA takes precedence,
		// and the background usage alert is considered only when no wasted-data card is wanted,
		// the timeline allows a card and the alert is not dismissed.
		if (BoostApplication.canShowCards()
				&& VpnStateManager.isVpnEnabled()
				) {
			if (shouldShowWastedData()) {
				cards.add(CardType.WASTED_DATA);
			} else if(UiUtils.canShowTimelineCard(getActivity(), timelineType)) {
				if (!isDismissed(CardType.BG_DATA_USAGE) && shouldShowBgAlert()) {
					cards.add(CardType.BG_DATA_USAGE);
				}
			}
		}

		// List equality is ordered, so identical wanted and current lists keep the existing views;
		// any difference rebuilds all cards.
		if (!cards.equals(getCardTypes())) {
			removeAllCards();
			for (CardType cardType : cards) {
				View view = createCard(cardType);
				if (view != null) {
					addCard(view);
				}
			}
		}
	}

	private boolean isDismissed(CardType cardType) {
		return cardType != null && dismissedCards.contains(cardType);
	}

	/**
	 * True when the VPN controller reports a disconnect reason, or when direct mode is on for this
	 * fragment's network; updateDisplayVariant applies the same test.
	 */
	private boolean shouldShowWastedData() {
		final Context context = BoostApplication.getAppContext();

		if (VpnStateController.getInstance(context).hasDisconnectReason()) {
			return true;
		} else {
			return timelineType == DataMode.Mobile
					? SettingsFacade.isVpnDirectOnMobile(context)
					: SettingsFacade.isVpnDirectOnWifi(context);
		}
	}

	private View createBgUsageCard(Context context) {
		View root = inflateCard(context, Layouts.bgUsageCardLayout);

		BgUsageAlertCard card = (BgUsageAlertCard) root.findViewById(Ids.bgUsageAlertCard);
		card.setPrimaryButtonText(getResources().getString(StringIds.bgUsageAlertPrimaryButton));
		card.setSecondaryButtonText(getResources().getString(StringIds.bgUsageAlertSecondaryButton));
		// Same ranking call as bgUsageListener, so a new card and a rebound card list the same
		// entries.
		List rankedBgUsage = BackgroundUsageMonitor.UsageRanker.rank(usageMonitor.getRankedUsage(timelineType), 5);
		final List usageEntries = rankedBgUsage;
		bindAlertCard(card, usageEntries);

		// createCard adds the type to shownCards only after this returns, so the shown event fires
		// for the first alert card of this fragment only.
		if (!shownCards.contains(CardType.BG_DATA_USAGE)) {
			Analytics.start(AnalyticsEvent.TIMELINE_DATA_ALERT_CARD_SHOWN).param(AnalyticsParam.MODE, timelineType.toString()).send();
		}

		return root;
	}

	private void onAlertDismissed() {
		removeBgUsageCard();
		setLastAlertTime(System.currentTimeMillis());
	}

	private View inflateCard(Context context, int layoutResId) {
		// The unattached LinearLayout lets the inflater build layout params from the XML without
		// attaching the view; addCard inserts it as a timeline header later.
		return LayoutInflater.from(getActivity())
				.inflate(layoutResId, new LinearLayout(context), false);
	}

	private View createWastedDataCard(Context context) {
		WastedDataCard root = (WastedDataCard) inflateCard(context, Layouts.wastedDataCardLayout);

		root.bindTimeline(timelineType, 0);

		return root;
	}

	private View createCard(CardType cardType) {
		View view;
		Context context = getActivity();
		// Unknown types yield null, which refreshCards skips.
		switch (cardType) {
			case BG_DATA_USAGE:
				view = createBgUsageCard(context);
				break;
			case WASTED_DATA:
				view = createWastedDataCard(context);
				break;
			default:
				return null;
		}
		view.setTag(cardType);
		shownCards.add(cardType);

		// Cards created after isResumed() is true are resumed immediately; destroyCard pauses them under
		// the same check so calls stay paired.
		if (view instanceof CardHost) {
			CardHost cardHost = (CardHost) view;
			cardHost.setHost(this);
			if (isResumed()) {
				cardHost.onResume();
			}
		}
		return view;
	}

	private void addCard(View view) {
		cardViews.add(view);
		// Requires the timeline created in onCreateView.
		timeline.addHeaderView(view);
	}

	private boolean removeCard(View view) {
		// Only a tracked view is destroyed; the returned flag tells whether it was present.
		boolean removed = cardViews.remove(view);
		if (removed) {
			destroyCard(view);
		}
		return removed;
	}

	private void destroyCard(View view) {
		timeline.removeHeaderView(view);
		if (view instanceof CardHost) {
			CardHost cardHost = (CardHost) view;
			if (isResumed()) {
				cardHost.onPause();
			}
			cardHost.onDestroy();
		}
	}

	private void updateFooterVisibility() {
		// The footer is visible exactly when the timeline has no data.
		boolean noData = timeline.isEmpty();
		if (noData != footerHidden) {
			footerHidden = noData;
			footerView.setVisibility(noData ? View.VISIBLE : View.GONE);
		}
	}

	 private final TetheringManager.TetherListener wastedDataListener = new TetheringManager.TetherListener() {
		@Override
		public void onChanged() {
			refreshCards();
		}
	};

	private final ThirdPartyVpnManager.ThirdPartyVpnListener thirdPartyVpnListener = new ThirdPartyVpnManager.ThirdPartyVpnListener() {
		@Override
		public void onChanged() {
			refreshCards();
		}
	};

	/**
	 * Wraps this fragment; added to the battery optimization manager in SHOW and removed in HIDE.
	 */
	private final BatteryOptimizationManager.WhitelistListener timeRangeListener = new TimelineRefreshListener(this);
	/**
	 * Only the direct-mode key for this fragment's network, or DISCONNECTED_BY_USER, triggers a
	 * card refresh.
	 */
	private final AppSettings.SettingsListenerAdapter vpnModeListener = new AppSettings.SettingsListenerAdapter() {
		public void onSettingChanged(AppSettings.SettingKey key, boolean newValue) {
			if ((timelineType.isMobile() && key == AppSettings.SettingKey.VPN_DIRECT_MODE_ON_MOBILE)
					|| (timelineType.isWifi() && key == AppSettings.SettingKey.VPN_DIRECT_MODE_ON_WIFI)
					|| key == AppSettings.SettingKey.DISCONNECTED_BY_USER) {
				refreshCards();
			}
		}
	};

	/**
	 * Lets code outside the class run refreshCards, which is private.
	 */
	public static void refreshFragment(TimelineFragment timelineFragment) {
		timelineFragment.refreshCards();
	}

	/**
	 * Takes a one-shot variant from MainActivity and clears it there, so only the first caller
	 * after it is set receives it.
	 */
	private StatsDisplayUtils.DisplayVariant getPendingDisplayVariant() {
		FragmentActivity activity = getActivity();
		if (activity instanceof MainActivity) {
			MainActivity mainActivity = (MainActivity) activity;
			StatsDisplayUtils.DisplayVariant variant = mainActivity.usageReportType;
			if (variant != null) {
				mainActivity.usageReportType = null;
				return variant;
			}
		}
		return null;
	}

	private void updateDisplayVariant() {
		StatsDisplayUtils.DisplayVariant variant = getPendingDisplayVariant();
		if (variant != null) {
			displayVariant = variant;
			timeline.setDisplayVariant(variant);
		} else {
			boolean dataSaverActive = VpnStateController.getInstance(getContext()).hasDisconnectReason();
			boolean vpnDirect = timelineType == DataMode.Mobile
					? SettingsFacade.isVpnDirectOnMobile(getContext())
					: SettingsFacade.isVpnDirectOnWifi(getContext());
			// Without a pending variant, WASTED_DATA is chosen under the same conditions as
			// shouldShowWastedData and SAVINGS otherwise; the timeline is updated only when the
			// choice changes.
			boolean shouldShowWastedData = dataSaverActive || vpnDirect;

			StatsDisplayUtils.DisplayVariant newDisplayVariant = shouldShowWastedData
					? StatsDisplayUtils.DisplayVariant.WASTED_DATA
					: StatsDisplayUtils.DisplayVariant.SAVINGS;

			if (displayVariant != newDisplayVariant) {
				displayVariant = newDisplayVariant;
				timeline.setDisplayVariant(newDisplayVariant);
			}
		}
	}

	/**
	 * Scans items in order and stops at the first app segment; its end is stored as the timeline
	 * start for this mode only if it falls after the start of today.
	 */
	private void selectLatestTimestamp() {
		int count = timeline.getItemCount();
		for (int i = 0; i < count; i++) {
			Object item = timeline.getItem(i);
			if (item instanceof TimelineBuilder.AppSegment) {
				long latestTimestamp = ((TimelineBuilder.AppSegment) item).getEnd();

				if (latestTimestamp > TimeSpan.startOfToday()) {
					AppSettings appSettings = AppSettings.peekInstance();
					appSettings.setTimelineStart(latestTimestamp, timelineType);
				}
				break;
			}
		}
	}
}
