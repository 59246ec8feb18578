/*
 * Shows one switch for data savings and keeps it in step with the mobile and Wi-Fi savings
 * settings. In normal mode the title and setting follow the network currently connected. In
 * alternative mode the switch reads on if either setting is on, and a toggle writes both settings.
 * A settings listener, added at most once while resumed, refreshes the title and switch whenever
 * either setting changes.
 */
package com.opera.max.ui.grace;

import android.content.Context;
import android.util.AttributeSet;

import app.ui.ActivityUtils;

import com.opera.max.global.R;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.ui.v2.cards.CardHost;
import com.opera.max.web.ConnectivityMonitor;

/**
 * Card with a toggle for data savings on the network in use. The alternative card, which leads
 * while savings are off, turns savings on or off for mobile data and Wi-Fi together.
 */
public class SavingsSwitchCard extends BaseGraceCard implements CardHost {
    /**
     * Set once by setAlternative and never cleared.
     */
    private boolean alternative;
    /**
     * Keeps the settings listener from being added or removed twice.
     */
    private boolean resumed;

    private final AppSettings.SettingsListenerAdapter settingsListener = new AppSettings.SettingsListenerAdapter() {
        @Override
        public void onSettingChanged(AppSettings.SettingKey key, boolean val) {
            if (key == AppSettings.SettingKey.MOBILE_SAVINGS || key == AppSettings.SettingKey.WIFI_SAVINGS) {
                refresh();
            }
        }
    };

    public SavingsSwitchCard(Context context) {
        super(context);
        initViews();
    }

    public SavingsSwitchCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        // The listener sees the state before the change, so the new state is its negation: an
        // unchecked switch turns savings on. Returning true lets the switch flip.
        toggle.setToggleListener(button -> {
            setSavings(!button.isChecked());
            return true;
        });
        background.setOnClickListener(new ActivityUtils.ClickThrottleListener() {
            @Override
            protected void onThrottledClick() {
                toggle.toggle();
            }
        });
        refresh();
    }

    public void setAlternative() {
        alternative = true;
        refresh();
    }

    private boolean isMobile() {
        return ConnectivityMonitor.getInstance(getContext()).isMobileConnected();
    }

    private boolean isSavingsOn() {
        if (alternative) {
            return SettingsFacade.isMobileSavingsOn() || SettingsFacade.isWifiSavingsOn();
        }
        return isMobile() ? SettingsFacade.isMobileSavingsOn() : SettingsFacade.isWifiSavingsOn();
    }

    private void setSavings(boolean enabled) {
        if (alternative || isMobile()) {
            SettingsFacade.setMobileSavings(enabled);
        }
        if (alternative || !isMobile()) {
            SettingsFacade.setWifiSavings(enabled);
        }
    }

    private void refresh() {
        titleView.setText(alternative ? R.string.v2_card_action_start_saving
                : isMobile() ? R.string.mobileSavingsTitle : R.string.wifiSavingsTitle);
        boolean on = isSavingsOn();
        // A direct set skips the toggle listener, which would otherwise write the settings back on
        // every refresh.
        toggle.setCheckedDirect(on);
        applyState(on);
    }

    @Override
    public void setHost(Object host) {
    }

    @Override
    public void onResume() {
        if (!resumed) {
            resumed = true;
            SettingsFacade.getSettings().addListener(settingsListener);
        }
        refresh();
    }

    @Override
    public void onPause() {
        if (resumed) {
            resumed = false;
            SettingsFacade.getSettings().removeListener(settingsListener);
        }
    }

    @Override
    public void onDestroy() {
        // Drops the settings listener if the card is destroyed while still resumed.
        onPause();
    }
}
