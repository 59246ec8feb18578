/*
 * Shows a card that sends the user to the system private DNS settings. initViews fills the icon,
 * title and message, choosing the tablet message on tablets, and builds a settings intent. If the
 * intent exists, the primary button gets an AndroidPrivateDnsCardClickListener, which calls
 * onSettingsClicked to start the settings screen and log a click. If not, the button is hidden.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.annotation.Keep;

import analytics.AnalyticsEvent;
import analytics.Analytics;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.util.IntentUtils;
import app.ui.ActivityUtils;
import res.Colors;
import res.Drawables;
import res.Strings;

public class AndroidPrivateDnsCard extends BaseCard {
    /**
     * Starts the intent through ActivityUtils.startActivitySafely and then logs the click event
     * whether or not the start succeeded.
     */
    private static void openSettings(Intent intent, View view) {
        ActivityUtils.startActivitySafely(view.getContext(), intent);
        Analytics.trackEvent(AnalyticsEvent.CARD_ANDROID_PRIVATE_DNS_SMALL_CLICKED);
    }

    @Keep
    public AndroidPrivateDnsCard(Context context) {
        super(context);
    }

    /**
     * Static entry point so AndroidPrivateDnsCardClickListener can reach the private openSettings.
     */
    public static void onSettingsClicked(Intent intent, View view) {
        openSettings(intent, view);
    }

    @Override
    protected void initViews() {
        super.initViews();
        this.iconView.setImageResource(Drawables.ic_private_dns);
        setIconTint(Colors.primary);
        this.titleView.setText(Strings.private_dns_card_title);
        this.messageView.setText(UiUtils.isTablet(getResources()) ? Strings.private_dns_card_message_tablet : Strings.private_dns_card_message);
        Intent settingsIntent = IntentUtils.createSettingsIntent(getContext(), "android.settings.WIRELESS_SETTINGS", "private_dns_settings");
        // A null intent means no settings screen could be resolved, so the card drops its button
        // rather than offering a dead action.
        if (settingsIntent != null) {
            setPrimaryButtonText(Strings.card_button_open, new AndroidPrivateDnsCardClickListener(settingsIntent));
        } else {
            // 8 is View.GONE, so the hidden button also takes up no layout space.
            this.primaryButton.setVisibility(8);
        }
    }
}
