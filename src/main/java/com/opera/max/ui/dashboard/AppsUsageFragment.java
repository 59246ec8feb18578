/*
 * Shows the per-app usage card for one data category (mobile or Wi-Fi) over the current month, and
 * switches the card between savings and wasted-data display as VPN state and direct-mode settings
 * change. The lifecycle drives it in order. onAttach takes the activity as Listener, onCreate
 * reads the category and builds the icon cache, and onCreateView sets up the card and its
 * listeners. onResume, onPause and onDestroyView then send SHOW, HIDE and REMOVE to the card. Time
 * updates come either through the card (usageListener) or through a TimeManager listener
 * (timeListener), never both at once.
 */
package com.opera.max.ui.dashboard;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import res.LayoutIds;
import res.ViewIds;

import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.Preconditions;
import com.opera.max.util.StatsDisplayUtils;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.TimeManager;
import com.opera.max.web.VpnStateController;

public class AppsUsageFragment extends Fragment {

	/**
	 * Implemented by the hosting activity; onTimeSelected receives the start of each range that
	 * reloadUsage picks.
	 */
	public interface Listener {
		void onFragmentDetached(AppsUsageFragment fragment);

		void onFragmentAttached(AppsUsageFragment fragment);

		void onTimeSelected(long time);
	}

	/**
	 * Set in onAttach, and stays null when the activity does not implement Listener, so every use
	 * is null-checked.
	 */
	private Listener listener;

	private AppsUsageCard usageCard;

	/**
	 * Null until onCreateView calls reloadUsage; timeListener is only registered by bindCard once
	 * this has been set.
	 */
	private TimeSpan usageRange;

	private AppIconCache iconsCache;

	private DataMode category = DataMode.Mobile;

	/**
	 * Null means the shown variant is unknown, which makes the next updateDisplayFormat push the
	 * variant to the card.
	 */
	private StatsDisplayUtils.DisplayVariant displayMode;

	/**
	 * Registered only while the range excludes the present; reloads once the range comes to
	 * contain now.
	 */
	private TimeManager.TimeListener timeListener = new TimeManager.TimeListener() {
		@Override
		public void onTimeChanged(int delta) {
			if (usageRange.containsNow())
				reloadUsage();
		}
	};

	/**
	 * Handed to the card only while the range contains now; any time change resets the range to
	 * this month.
	 */
	private final TimeManager.TimeChangeListener usageListener = new TimeManager.TimeChangeListener() {
		@Override
		public void onTimeChanged() {
			reloadUsage();
		}
	};

	private VpnStateController.StateListener vpnStateListener = new VpnStateController.StateListener() {
		@Override
		public void onStateChanged() {
			updateDisplayFormat();
		}
	};

	private AppSettings.SettingsListenerAdapter vpnModeListener = new AppSettings.SettingsListenerAdapter() {
		@Override
		public void onSettingChanged(AppSettings.SettingKey key, boolean on) {
			if (key == AppSettings.SettingKey.VPN_DIRECT_MODE_ON_MOBILE
					|| key == AppSettings.SettingKey.VPN_DIRECT_MODE_ON_WIFI) {
				updateDisplayFormat();
			}
		}
	};

	/**
	 * The category travels in the arguments bundle so it survives fragment recreation; onCreate
	 * reads it back.
	 */
	public static Fragment newInstance(DataMode category) {
		Fragment appsUsageFragment = new AppsUsageFragment();
		appsUsageFragment.setArguments(category.toBundle());
		return appsUsageFragment;
	}

	/**
	 * Looks the card up in the current view on each call; a missing view or card fails the
	 * precondition and then is skipped.
	 */
	private void dispatchCardEvent(VisibilityListener.Action action) {
		View view = getView();
		Preconditions.check(view != null);
		if (view == null) {
			return;
		}

		AppsUsageCard appsUsageCard = (AppsUsageCard)view.findViewById(ViewIds.apps_usage_card);
		Preconditions.check(appsUsageCard != null);
		if (appsUsageCard != null) {
			appsUsageCard.handleLifecycle(action);
		}
	}

	/**
	 * Removes timeListener before maybe adding it again, so repeated calls never register it
	 * twice.
	 */
	private void bindCard() {
		boolean allowRefresh = usageRange.containsNow();
		TimeManager.getInstance().removeListener(timeListener);
		if (!allowRefresh) {
			TimeManager.getInstance().addListener(timeListener);
		}

		// Before onCreateView the card is absent, and the reloadUsage there replaces any range set
		// earlier.
		if (usageCard != null) {
			usageCard.setTimeSpan(usageRange, allowRefresh ? usageListener : null);
		}
	}

	private void reloadUsage() {
		usageRange = TimeSpan.thisMonth();
		if (listener != null) {
			listener.onTimeSelected(usageRange.getStart());
		}
		bindCard();
	}

	/**
	 * Dereferences usageCard without a check, so it must only run after onCreateView has set the
	 * card.
	 */
	private void updateDisplayFormat() {
		boolean vpnOn = VpnStateController.getInstance(getContext()).hasDisconnectReason();
		boolean directMode = (category == DataMode.Mobile) ?
				SettingsFacade.isVpnDirectOnMobile(getContext()) : SettingsFacade.isVpnDirectOnWifi(getContext());
		// WASTED_DATA when a VPN disconnect reason is set or direct mode is on for this category, else
		// SAVINGS. The card is only updated when the mode changes.
		StatsDisplayUtils.DisplayVariant newDisplayMode = vpnOn || directMode ?
				StatsDisplayUtils.DisplayVariant.WASTED_DATA : StatsDisplayUtils.DisplayVariant.SAVINGS;

		if (displayMode != newDisplayMode) {
			displayMode = newDisplayMode;
			// Only the variant changes; the card's current display format is passed back
			// unchanged.
			usageCard.setDisplay(displayMode, usageCard.getDisplayFormat());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(LayoutIds.apps_usage_fragment, container, false);

		// Registered per view and removed in onDestroyView, so the callbacks never reach a
		// destroyed card.
		VpnStateController.getInstance(getContext()).addListener(vpnStateListener);
		AppSettings.getInstance(getContext()).addListener(vpnModeListener);

		usageCard = (AppsUsageCard)view.findViewById(ViewIds.apps_usage_card);
		usageCard.setDataMode(category);
		usageCard.setIconsCache(iconsCache);

		reloadUsage();
		// A recreated view gets a new card, so the variant left from the previous view is cleared
		// to force setDisplay.
		displayMode = null;
		updateDisplayFormat();

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the onFragmentAttached call in onCreate.
		if (listener != null) {
			listener.onFragmentDetached(this);
		}
		// The cache comes from onCreate and is released here only once, because the field is
		// cleared.
		AppIconCache iconsCache = this.iconsCache;
		if (iconsCache != null) {
			iconsCache.release();
			this.iconsCache = null;
		}
	}

	@Override
	public void onDestroyView() {
		// REMOVE is dispatched before super because dispatchCardEvent needs getView() to still
		// return the view.
		TimeManager.getInstance().removeListener(timeListener);
		VpnStateController.getInstance(getContext()).removeListener(vpnStateListener);
		AppSettings.getInstance(getContext()).removeListener(vpnModeListener);
		dispatchCardEvent(VisibilityListener.Action.REMOVE);
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
		dispatchCardEvent(VisibilityListener.Action.HIDE);
	}

	@Override
	public void onResume() {
		super.onResume();
		dispatchCardEvent(VisibilityListener.Action.SHOW);
	}

	public DataMode getCategory() {
		return category;
	}

	/**
	 * Replaces the range and rebinds; a range that excludes now switches updates to timeListener.
	 */
	public void setUsageRange(TimeSpan range) {
		usageRange = range;
		bindCard();
	}

	public void resetCard() {
		if (usageCard != null) {
			usageCard.reset();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (Listener)activity;
		} catch (ClassCastException e) {
			// A host that is not a Listener fails the precondition and leaves listener null.
			Preconditions.check(false);
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Made once per fragment instance and released in onDestroy; 16 is passed straight to the
		// cache constructor.
		iconsCache = new AppIconCache(getActivity(), 16);
		category = DataMode.fromBundle(getArguments(), DataMode.Mobile);
		if (listener != null) {
			listener.onFragmentAttached(this);
		}
	}
}
