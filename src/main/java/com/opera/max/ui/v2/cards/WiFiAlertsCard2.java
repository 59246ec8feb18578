/*
 * Shows a card whose toggle controls Wi-Fi connection alerts, stored through AdTiming. The toggle
 * follows the stored value on resume and whenever the wifiConnectionAlerts setting changes. A
 * throttled tap anywhere on the card flips the toggle. Turning alerts on goes through
 * requestToggle, which can refuse the change and ask for access or notification permission
 * instead.
 */
package com.opera.max.ui.v2.cards;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import resources.DrawableRes;
import resources.StringRes;
import app.ui.ActivityUtils;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.ui.grace.BaseGraceCard;
import com.opera.max.ui.grace.ToggleButton;
import com.opera.max.util.AdTiming;
import com.opera.max.util.StringKeys;
import com.opera.max.web.NotificationHelper;

public class WiFiAlertsCard2 extends BaseGraceCard implements CardHost {
	private AppSettings alertsManager;

	private final ToggleButton.ToggleCheckListener toggleListener = new ToggleButtonPredicate(this);

	private final AppSettings.SettingsListenerAdapter alertsListener = new AppSettings.SettingsListenerAdapter() {
		@Override
		public void onStringChanged(String key) {
			// Other setting keys are ignored; only the alerts key triggers a resync of the toggle.
			if (SettingsFacade.getSettings().wifiConnectionAlerts.keyEquals(key)) {
				syncToggleState();
			}
		}
	};

	public WiFiAlertsCard2(Context context) {
		super(context);
		initView(context, null, 0, 0);
	}

	@Override
	public void setHost(Object cardHost) {

	}

	private void initView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		alertsManager = AppSettings.peekInstance();

		icon.setImageResource(DrawableRes.wifiAlertsIcon);
		titleView.setText(StringRes.wiFiAlerts);
		toggle.setToggleListener(toggleListener);
		setOnClickListener(new ActivityUtils.ClickThrottleListener() {
			@Override
			protected void onThrottledClick() {
				WiFiAlertsCard2.this.toggle.toggle();
			}
		});
	}

	@Override
	public void onDestroy() {

	}

	@Override
	public void onPause() {
		alertsManager.removeListener(alertsListener);
	}

	@Override
	public void onResume() {
		alertsManager.addListener(alertsListener);
		syncToggleState();
	}

	/**
	 * value is the toggle's checked state before the change, so false means the user is turning
	 * alerts on. Turning them off is always allowed. The method returns whether the new value was
	 * stored.
	 */
	private boolean requestToggle(ToggleButton toggleButton) {
		boolean allowed = true;
		boolean value = toggleButton.isChecked();
		if (!value) {
			// Turning the alerts on needs access and enabled notifications
			if (StringKeys.needsAccess()) {
				allowed = false;
				Activity activity = ActivityUtils.getActivity(getContext());
				if (activity != null) {
					StringKeys.requestAccess(activity, StringKeys.StringKeyType.WiFiAlerts);
				}
			} else if (!NotificationHelper.getInstance().refreshEnabled()) {
				allowed = false;
				StringKeys.showPermissionDialog(getContext(),
						StringKeys.StringKeyType.WiFiAlerts);
			}
		}
		if (allowed) {
			// Stores the inverse of the old state; for example, an old state of false stores true.
			AdTiming.setWifiAlerts(!value);
		}
		return allowed;
	}

	private void syncToggleState() {
		// Reads the stored value and applies it to both the card and the toggle, so the UI matches
		// storage whatever taps came before.
		boolean value = AdTiming.isWifiAlertsEnabled();
		applyState(value);
		toggle.setCheckedDirect(value);
	}

	public static boolean applyToggle(WiFiAlertsCard2 card, ToggleButton toggleButton) {
		return card.requestToggle(toggleButton);
	}
}
