/*
 * Provides a savings toggle for either mobile or Wi-Fi data, supplying ToggleBase with a data
 * mode, the matching setting key, the current flag and a change listener. Switching off writes the
 * setting and logs an event. Switching on only logs and opens the savings screen for that mode,
 * without writing the setting.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.web.ReportIntents;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import com.opera.max.ui.dashboard.AppSettings;

public class SavingsOnOffButton extends ToggleBase {

	private final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			// Ignores changes while the view is disabled. The event chosen depends on whether the
			// mode is mobile.
			if (isEnabled()) {
				if (!isChecked) {
					getUiConfig().setEnabled(getSettingForCurrentDataMode(), isChecked);

					Analytics.logEvent(dataMode.isMobile()
							? AnalyticsEvent.MOBILE_VPN_SAVINGS_OFF_USER_CLICKED
							: AnalyticsEvent.WIFI_VPN_SAVINGS_OFF_USER_CLICKED);
				} else {
					Analytics.logEvent(dataMode.isMobile()
							? AnalyticsEvent.MOBILE_VPN_SAVINGS_ON_USER_CLICKED
							: AnalyticsEvent.WIFI_VPN_SAVINGS_ON_USER_CLICKED);

					if (dataMode.isMobile()) {
						// Turning on does not store the setting. It opens the savings screen for
						// the current mode instead.
						getContext().startActivity(ReportIntents.createMobileSavingsIntent(getContext()));
					} else {
						getContext().startActivity(ReportIntents.createWifiSavingsIntent(getContext()));
					}
				}
			}
		}
	};

	/**
	 * Starts as Mobile until setDataMode chooses otherwise.
	 */
	private DataMode dataMode = DataMode.Mobile;

	public SavingsOnOffButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public SavingsOnOffButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public SavingsOnOffButton(Context context) {
		super(context);
		initView(context);
	}

	@Override
	protected void initView(Context context) {
		super.initView(context);
	}

	public void setDataMode(DataMode mode) {
		// A null mode, or the mode already set, is ignored, which avoids a needless refresh.
		if (mode != null && mode != dataMode) {
			dataMode = mode;
			refresh();
		};
	}

	private AppSettings.SettingKey getSettingForCurrentDataMode() {
		AppSettings.SettingKey setting;
		// Wifi maps to WIFI_SAVINGS and every other mode to MOBILE_SAVINGS.
		switch (dataMode) {
		case Wifi:
			setting = AppSettings.SettingKey.WIFI_SAVINGS;
			break;
		default:
			assert(dataMode == DataMode.Mobile);
			setting = AppSettings.SettingKey.MOBILE_SAVINGS;
			break;
		}
		return setting;
	}

	@Override
	protected boolean getSwitchFlag() {
		return getUiConfig().isEnabled(getSettingForCurrentDataMode());
	}

	@Override
	protected CompoundButton.OnCheckedChangeListener getOnCheckedChangeListener() {
		return checkedChangeListener;
	}

	@Override
	protected DataMode getDataMode() {
		return dataMode;
	}

	@Override
	protected boolean isSettingOn(AppSettings.SettingKey setting, boolean advancedMode) {
		// Ignores advancedMode and the stored values: only the key matching the current mode
		// reports on. For example, in Wifi mode WIFI_SAVINGS gives true and MOBILE_SAVINGS gives
		// false.
		switch (setting) {
		case MOBILE_SAVINGS:
			return dataMode.isMobile();
		case WIFI_SAVINGS:
			return dataMode.isWifi();
		default:
			return false;
		}
	}
}
