/*
 * Shows a card with no toggle that reports whether Wi-Fi is protected, meaning the connection
 * manager allows Wi-Fi, together with the remaining privacy time. Tapping the card or its
 * secondary icon stops UDS through FeatureFlags. On resume it registers a connection listener and
 * a timer callback, and both re-apply isWifiProtected(). On pause it removes them and cancels the
 * expiry task, which reschedules itself from updateExpiry while the timer is enabled and Wi-Fi is
 * protected.
 */
package com.opera.max.ui.grace;

import android.content.Context;
import android.util.AttributeSet;

import resources.DrawableRes;
import app.ui.ActivityUtils;

import com.opera.max.boost.BaseTimer;
import com.opera.max.boost.PrivacyTimer;
import com.opera.max.boost.BoostTimerManager;
import com.opera.max.boost.TimeFormatter;
import com.opera.max.ui.v2.cards.CardHost;
import com.opera.max.util.FeatureFlags;
import com.opera.max.util.LooperTask;
import com.opera.max.util.PromoStringKey;
import com.opera.max.util.ResourceMapper;
import com.opera.max.web.WebConnectionManager;

public class PrivacyWifiNoSwitchCard extends BaseGraceCard implements CardHost {

	/**
	 * The timer callback is given this card. forwardBoostEvent is the static entry that reaches
	 * onBoostEvent.
	 */
	private final BaseTimer.TimerListener boostListener = new PrivacyWifiNoSwitchCallback(this);

	private final WebConnectionManager.StateListener vpnListener = new WebConnectionManager.StateAdapter() {
		@Override
		public void onWifiConnectedChanged(boolean state) {
			applyState(isWifiProtected());
		}
	};

	private final LooperTask expiryTimer = new LooperTask() {
		@Override
		protected void runTask() {
			updateExpiry();
		}
	};

	private PrivacyTimer boostManager;
	private WebConnectionManager vpnManager;

	public PrivacyWifiNoSwitchCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	private void initViews() {
		boostManager = BoostTimerManager.getInstance().getTimer();
		vpnManager = WebConnectionManager.ensureInstance(getContext());

		// The toggle is hidden and replaced by a secondary action icon.
		toggle.setVisibility(GONE);
		secondaryIcon.setImageResource(DrawableRes.ic_secondary_action);
		secondaryIcon.setVisibility(VISIBLE);

		icon.setImageResource(DrawableRes.ic_secure_wifi);
		titleView.setText(ResourceMapper.getSettingsStringId(PromoStringKey.SS_SECURE_WI_FI_HEADER));

		// The icon and the background do the same thing: each throttled tap stops UDS.
		secondaryIcon.setOnClickListener(new ActivityUtils.ClickThrottleListener() {
			@Override
			protected void onThrottledClick() {
				FeatureFlags.getInstance().stopUds(getContext());
			}
		});

		background.setOnClickListener(new ActivityUtils.ClickThrottleListener() {
			@Override
			protected void onThrottledClick() {
				FeatureFlags.getInstance().stopUds(getContext());
			}
		});
	}

	@Override
	public void onResume() {
		vpnManager.addListener(vpnListener);
		boostManager.addListener(boostListener);
		// Applies the current Wi-Fi state right away instead of waiting for the first event.
		applyState(isWifiProtected());
	}

	@Override
	protected void applyState(boolean enabled) {
		super.applyState(enabled);
		updateExpiry();
	}

	private void updateExpiry() {
		// Same ticking rule as the switch card, except that the "on" state is Wi-Fi being allowed.
		// A null formatted time leaves the text unchanged and stops the ticks.
		if (!boostManager.isEnabled() || !isWifiProtected()) {
			expiryTimer.cancel();
		} else {
			BoostTimerManager timerManager = BoostTimerManager.getInstance();
			PrivacyTimer boostTimer = timerManager.getTimer();
			TimeFormatter.FormattedTime expiryTime = boostTimer.formatRemaining(TimeFormatter.AppearanceSpec.NORMAL);
			if (expiryTime != null) {
				String text = getResources()
								.getString(ResourceMapper.getSettingsStringId(PromoStringKey.v2_mn_pass_expires), expiryTime.text);
				statusView.setText(text);
				expiryTimer.schedule(expiryTime.updateInterval);
			}
		}
	}

	@Override
	public void setHost(Object args) {
	}

	/**
	 * Nothing to release here, because onPause already removes the listeners and cancels the
	 * timer.
	 */
	@Override
	public void onDestroy() {
	}

	@Override
	public void onPause() {
		boostManager.removeListener(boostListener);
		vpnManager.removeListener(vpnListener);
		expiryTimer.cancel();
	}

	private boolean isWifiProtected() {
		return vpnManager.isAllowed(WebConnectionManager.NetworkType.Wifi);
	}

	/**
	 * Each timer event re-reads the Wi-Fi state and redraws the card through applyState.
	 */
	private void onBoostEvent(BaseTimer timer) {
		boolean state = isWifiProtected();
		applyState(state);
	}

	public static void forwardBoostEvent(PrivacyWifiNoSwitchCard receiver, BaseTimer timer) {
		receiver.onBoostEvent(timer);
	}
}
