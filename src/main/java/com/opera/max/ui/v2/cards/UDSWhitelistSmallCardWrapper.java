/*
 * Wraps UDSWhitelistSmallCard so it is created only when the UDS feature flag is on, and shown
 * only while mobile savings is on and available. It forwards the Card callbacks to the inner card.
 * While attached, it listens to disconnect state and to the mobile savings and udsBgBlocking
 * settings, and recomputes visibility when they change. With the flag off the wrapper stays empty
 * and every callback does nothing.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;
import android.util.TypedValue;
import android.widget.FrameLayout;

import com.opera.max.global.R;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.v2.IntentLauncher;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.util.FeatureFlags;
import com.opera.max.web.DisconnectMonitor;

public class UDSWhitelistSmallCardWrapper extends FrameLayout implements Card {
	private UDSWhitelistSmallCard card;

	private final DisconnectMonitor.Listener disconnectListener = new DisconnectMonitor.Listener() {
		@Override
		public void onDisconnectedStateChanged() {
			refreshVisibility();
		}
	};

	private final AppSettings.SettingsListener modeListener = new AppSettings.SettingsListenerAdapter() {
		@Override
		public void onSettingChanged(AppSettings.SettingKey type, boolean visible) {
			if (type == AppSettings.SettingKey.MOBILE_SAVINGS) {
				refreshVisibility();
			}
		}

		@Override
		public void onStringChanged(String packageName) {
			// A string change triggers a refresh only when its key matches udsBgBlocking.
			if (SettingsFacade.getSettings().udsBgBlocking.keyEquals(packageName)) {
				refreshVisibility();
			}
		}
	};

	@Keep
	public UDSWhitelistSmallCardWrapper(Context context) {
		super(context);

		setupCard();
	}

	private void setupCard() {
		if (FeatureFlags.getInstance().isUdsEnabled()) {
			card = new UDSWhitelistSmallCard(getContext());
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			// A top margin of 8 dp is converted to pixels, and the title is restyled to 14 dp, all
			// caps and black for this compact placement.
			lp.setMargins(0, IntentLauncher.dpToPx(getContext(), 8.0F), 0, 0);
			card.setLayoutParams(lp);
			card.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			card.titleView.setAllCaps(true);
			card.titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
			addView(card);
		}
	}

	private void refreshVisibility() {
		if (card != null) {
			boolean visible = SettingsFacade.isMobileSavingsOn() && IntentLauncher.isMobileSavingsAvailable(getContext(), true);
			// GONE removes the card from layout, so it takes no space while hidden.
			card.setVisibility(visible ? VISIBLE : GONE);
		}
	}

	@Override
	public void onAttached() {
		if (card != null) {
			card.onAttached();
			DisconnectMonitor.getInstance(getContext()).addListener(disconnectListener);
			AppSettings.getInstance(getContext()).addListener(modeListener);
			// Visibility is recomputed at attach, because changes made while detached were not
			// heard.
			refreshVisibility();
		}
	}

	@Override
	public void onDetached() {
		if (card != null) {
			card.onDetached();
			// Both listeners are removed here, in reverse order, to pair with the ones added in
			// onAttached.
			AppSettings.getInstance(getContext()).removeListener(modeListener);
			DisconnectMonitor.getInstance(getContext()).removeListener(disconnectListener);
		}
	}

	@Override
	public void onRecycled() {
		if (card != null) {
			card.onRecycled();
		}
	}

	@Override
	public void bindHost(Object host) {
		if (card != null) {
			card.bindHost(host);
		}
	}
}
