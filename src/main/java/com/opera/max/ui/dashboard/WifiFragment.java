/*
 * Shows a scrolling column of Wi-Fi cards. onCreateView adds a fixed default set, and updateCards
 * then adds or removes the cards that depend on Wi-Fi connection and plan status. While the
 * fragment is resumed, connectivity and plan listeners trigger refreshAllCards. Every refresh
 * rebuilds the dynamic cards from what is currently in the container, so repeated refreshes never
 * duplicate a card. addCard and removeCard tie each CardHost's lifecycle to the resumed flag and
 * animate the first change of a pass through onResult.
 */
package com.opera.max.ui.dashboard;

import android.app.Activity;
import android.content.Context;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import app.ui.listeners.ConnectivityChangeListener;
import app.ui.listeners.OwnerRefreshListener;
import app.resources.DimenRes;
import res.LayoutIds;
import res.ViewIds;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.opera.max.ui.grace.WiFiSummaryCard;
import com.opera.max.ui.v2.cards.ActivePlanCard;
import com.opera.max.ui.v2.cards.CardHost;
import com.opera.max.ui.v2.cards.CardScreen;
import com.opera.max.ui.v2.cards.ConnectedDevicesScanCard;
import com.opera.max.ui.v2.cards.ResultCallback;
import com.opera.max.ui.v2.cards.ScanWiFiButtonCard;
import com.opera.max.ui.v2.cards.UpgradeCard;
import com.opera.max.ui.v2.cards.WiFiAlertsCard;
import com.opera.max.ui.v2.cards.WifiHistoryCard;
import com.opera.max.ui.v2.cards.WifiMetadataCard;
import com.opera.max.ui.v2.custom.SmoothFlingNestedScrollView;
import com.opera.max.util.FeatureFlags;
import com.opera.max.util.Preconditions;
import com.opera.max.web.BuildFlags;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.PlanManager;

import java.util.Locale;

public class WifiFragment extends Fragment implements ResultCallback {

	/**
	 * Optional: onAttach only sets it when the activity implements this interface.
	 */
	public interface FragmentHost {
		public void attachFragment(WifiFragment fragment);
		public void detachFragment(WifiFragment fragment);
	}

	private FragmentHost host;

	private ViewGroup cardContainer;
	private SmoothFlingNestedScrollView scrollView;

	/**
	 * Lets addCard and removeCard call onResume or onPause on a card so it matches the fragment's
	 * current state.
	 */
	private boolean resumed;

	private final ConnectivityMonitor.NetworkListener networkListener = new ConnectivityChangeListener(this);

	/**
	 * Static entry points taking the fragment explicitly, so separate listener objects can reach
	 * its private refresh methods.
	 */
	public static void onNetworkChanged(WifiFragment fragment, NetworkInfo networkInfo) {
		fragment.onNetworkInfo(networkInfo);
	}

	private final PlanManager.PlanListener planListener = new OwnerRefreshListener(this);

	public static void refreshCards(WifiFragment fragment) {
		fragment.refreshAllCards();
	}

	void onDataChanged(boolean resetScrollPosition) {
	}

	/**
	 * One is made per updateCards pass. When built with true, the first add or remove starts a
	 * delayed transition and clears the flag, so the rest of the pass joins that transition.
	 */
	private class CardRefresher {
		private boolean keepScroll;

		CardRefresher(boolean keepScroll) {
			this.keepScroll = keepScroll;
		}

		void resetScroll() {
			if (keepScroll) {
				onResult(null);
				keepScroll = false;
			}
		}
	}

	/**
	 * Despite the parameter name, the card goes right after the first listed type found. With
	 * WifiHistoryCard at index 3 it lands at 4; with no match it is appended.
	 */
	private void addCard(ViewGroup card, CardRefresher cardRefresher,
						 Class ...insertBefore) {
		if (cardContainer == null || card == null)
			return;

		cardRefresher.resetScroll();

		if (card instanceof CardHost) {
			CardHost cardHost = (CardHost)card;
			cardHost.setHost(this);
			if (resumed) {
				cardHost.onResume();
			}
		}

		int index = -1;
		if (insertBefore != null && insertBefore.length > 0) {
			// add right after the first card of a listed type that is present
			for (Class type : insertBefore) {
				index = indexOfCard(type);
				if (index >= 0) {
					break;
				}
			}
		}

		int topMargin = getResourcesCompat().getDimensionPixelSize(DimenRes.card_spacing);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = topMargin;
		if (index >= 0) {
			cardContainer.addView(card, index + 1, params);
		} else {
			cardContainer.addView(card, params);
		}
	}

	private android.content.res.Resources getResourcesCompat() {
		return getResources();
	}

	/**
	 * Pauses the card only if the fragment is resumed, then always destroys it, and only then
	 * detaches the view.
	 */
	private void removeCard(ViewGroup card, CardRefresher cardRefresher) {
		if (cardContainer == null || card == null)
			return;

		cardRefresher.resetScroll();

		if (card instanceof CardHost) {
			CardHost cardHost = (CardHost)card;
			if (resumed) {
				cardHost.onPause();
			}
			cardHost.onDestroy();
		}
		cardContainer.removeView(card);
	}

	/**
	 * Returns the first child of the given type, or -1 when none matches or there is no container.
	 */
	private int indexOfCard(Class card) {
		int index = -1;
		if (cardContainer != null) {
			for (int i = 0; i < cardContainer.getChildCount(); ++i) {
				Object child = cardContainer.getChildAt(i);
				if (card.isInstance(child)) {
					return i;
				}
			}
		}
		return index;
	}

	private void onNetworkInfo(NetworkInfo networkInfo) {
		refreshAllCards();
	}

	private void refreshAllCards() {
		updateCards(true);
	}

	/**
	 * Scans the children once to find the dynamic cards; lite builds ignore the plan and upgrade
	 * cards and never create them.
	 */
	private void updateCards(boolean resetScrollPosition) {
		if (cardContainer != null) {
			Context context = cardContainer.getContext();
			CardRefresher cardRefresher = new CardRefresher(resetScrollPosition);

			final boolean isLiteBuild = BuildFlags.isLiteBuild();

			WifiMetadataCard wifiMetadataCard = null;
			ActivePlanCard activePlanCard = null;
			UpgradeCard upgradeCard = null;

			for (int i = 0; i < cardContainer.getChildCount(); ++i) {
				View child = cardContainer.getChildAt(i);

				if (child instanceof WifiMetadataCard) {
					wifiMetadataCard = (WifiMetadataCard)child;
				} else if (!isLiteBuild && child instanceof UpgradeCard) {
					upgradeCard = (UpgradeCard)child;
				} else if (!isLiteBuild && child instanceof ActivePlanCard) {
					activePlanCard = (ActivePlanCard)child;
				}
			}

			// Create/remove Wi-Fi metadata card
			boolean wifiMetadataCardExists = (wifiMetadataCard != null);
			// Acts only when the metadata card's presence disagrees with the Wi-Fi state, so a
			// connected device keeps exactly one.
			if (ConnectivityMonitor.getInstance(context).isWifiConnected() != wifiMetadataCardExists) {
				if (wifiMetadataCardExists) {
					removeCard(wifiMetadataCard, cardRefresher);
				} else {
					wifiMetadataCard = new WifiMetadataCard(context);
					wifiMetadataCard.setPlacement(CardScreen.WiFiFragment);
					addCard(wifiMetadataCard, cardRefresher, WifiHistoryCard.class);
				}
			}

			if (!isLiteBuild) {

				// Active Plan/Upgrade Card
				if (PlanManager.getInstance().isPremiumOrFreemium()) {
					if (upgradeCard != null) {
						removeCard(upgradeCard, cardRefresher);
					}
					if (activePlanCard == null) {
						activePlanCard = new ActivePlanCard(context);
						activePlanCard.setPlacement(CardScreen.WiFiFragment);
						addCard(activePlanCard, cardRefresher, WiFiAlertsCard.class);
					}
				} else {
					if (activePlanCard != null) {
						removeCard(activePlanCard, cardRefresher);
					}
					if (upgradeCard == null) {
						upgradeCard = new UpgradeCard(context);
						addCard(upgradeCard, cardRefresher, WiFiAlertsCard.class);
					}
				}
			}
		}
	}

	/**
	 * Adds the defaults straight to the container, without addCard's transition or lifecycle
	 * calls.
	 */
	private void addDefaultCards() {
		Context context = getContext();
		Preconditions.check(context != null);

		View[] defaultCards = {
				new ScanWiFiButtonCard(context), new WiFiSummaryCard(context),
				new ConnectedDevicesScanCard(context), new WifiHistoryCard(context),
				new WiFiAlertsCard(context) };
		int topMargin = getResources().getDimensionPixelSize(DimenRes.card_spacing);

		for (View card : defaultCards) {
			// The scan button and connected-devices cards appear only when Wi-Fi scan is enabled;
			// every other default card is always added.
			if ((card instanceof ScanWiFiButtonCard && FeatureFlags.isWifiScanEnabled()) ||
					(card instanceof ConnectedDevicesScanCard && FeatureFlags.isWifiScanEnabled()) ||
					!(card instanceof ScanWiFiButtonCard) &&
					!(card instanceof ConnectedDevicesScanCard)) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.topMargin = topMargin;
				cardContainer.addView(card, params);

				if (card instanceof CardHost) {
					((CardHost)card).setHost(this);
				}
			}
		}
	}

	public static WifiFragment newInstance() {
		return new WifiFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(LayoutIds.wifi_fragment, container, false);

		// Direction comes from the container, else the context's configuration, else the default
		// locale; only RTL is applied to the view.
		int layoutDirection;
		if (container != null) {
			layoutDirection = ViewCompat.getLayoutDirection(container);
		} else {
			Context context = getContext();
			if (context != null) {
				layoutDirection = context.getResources().getConfiguration().getLayoutDirection();
			} else {
				layoutDirection = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault());
			}
		}
		if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
			view.setLayoutDirection(layoutDirection);
		}

		cardContainer = (ViewGroup)view.findViewById(ViewIds.cards_container);
		scrollView = (SmoothFlingNestedScrollView)view.findViewById(ViewIds.scroll_view);

		// Defaults go in first so the anchor cards exist for updateCards, and false skips the
		// transition on first build.
		addDefaultCards();
		updateCards(false);

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (host != null) {
			host.detachFragment(this);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (cardContainer != null) {
			TransitionManager.endTransitions(cardContainer);
			UiUtils.dispatchLifecycle(cardContainer, VisibilityListener.Action.REMOVE);
			cardContainer.removeAllViews();
		}
		cardContainer = null;
		scrollView = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cleared before HIDE, so a card removed after this point is not paused a second time.
		resumed = false;
		UiUtils.dispatchLifecycle(cardContainer, VisibilityListener.Action.HIDE);
		PlanManager.getInstance().removePlanListener(planListener);
		ConnectivityMonitor.getInstance(getContext()).removeListener(networkListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Listeners come first so no change is missed. The refresh runs while resumed is still
		// false, which leaves new cards to the SHOW dispatch that follows.
		ConnectivityMonitor.getInstance(getContext()).addListener(networkListener);
		PlanManager.getInstance().addPlanListener(planListener);
		refreshAllCards();
		resumed = true;
		UiUtils.dispatchLifecycle(cardContainer, VisibilityListener.Action.SHOW);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// An activity that does not implement FragmentHost leaves host null, and the attach and
		// detach notifications are skipped.
		try {
			host = (FragmentHost)activity;
		} catch (ClassCastException e) {
			// No host for this fragment.
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (host != null) {
			host.attachFragment(this);
		}
	}

	@Override
	public void onResult(Transition result) {
		if (cardContainer != null) {
			TransitionManager.beginDelayedTransition(cardContainer, result);
		}
	}

	public void scrollToTop() {
		if (scrollView != null) {
			scrollView.scrollTo(0, 0);
		}
	}
}
