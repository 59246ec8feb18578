/*
 * Card that shows the number of apps in PrivacyManager's unprotected list and hides itself when
 * there are none. onResume registers a listener and refreshes, and onPause unregisters it, so list
 * changes update the card only while it is resumed. Views are rewritten only when the count
 * changes. Its button sends an analytics event and opens the unprotected-apps screen.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import com.opera.max.global.R;
import app.ui.StringUtils;
import app.ui.ActivityUtils;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.web.AppListManager;
import com.opera.max.web.BoostNotificationManager;
import com.opera.max.web.PrivacyManager;

public class LocationUnprotectedAppsInfoCard extends Card implements CardCallbacks {
    private final AppListManager.Listener appsListener;
    /**
     * Starts at -1, a value no list size can have, so the first updateCount always applies the
     * views, including hiding the card for a count of 0.
     */
    private int lastCount = -1;
    private boolean locationSelected;

    @Keep
    public LocationUnprotectedAppsInfoCard(Context context) {
        super(context);
        // Kept in a field so onPause removes the same listener instance that onResume added.
        appsListener = () -> updateCount();
    }

    private void updateCount() {
        Context context = getContext();

        int count = locationSelected? 2 :
                PrivacyManager.getInstance(context).getUnprotectedApps().size();
        // Example: a count of 3 shows the plural header with "3" in the message, a later 0 sets
        // GONE, and a repeat of 3 leaves the views untouched.
        if (lastCount != count) {
            lastCount = count;

            if (lastCount > 0) {
                setVisibility(View.VISIBLE);
                title.setText(count == 1 ? R.string.SS_APP_NOT_USING_SELECTED_LOCATION_HEADER :
                        R.string.SS_APPS_NOT_USING_SELECTED_LOCATION_HEADER);
                SpannableStringBuilder text = new SpannableStringBuilder(context.getResources()
                        .getQuantityString(R.plurals.SS_NOTE_PD_APPS_ARE_EXCLUDED_FROM_PRIVACY_PROTECTION_AND_WILL_NOT_USE_SELECTED_LOCATION, count));
                // getQuantityString picks the singular or plural form from count. The "%d"
                // placeholder is then replaced with the formatted count, coloured oneui_blue.
                StringUtils.replacePlaceholder(text, "%d", StringUtils.formatNumber((long) count),
                        new CharacterStyle[]{new ForegroundColorSpan(ContextCompat.getColor(context, R.color.oneui_blue))});
                message.setText(text);
            } else {
                setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void setupCard() {
        super.setupCard();
        icon.setImageResource(R.drawable.ic_unprotected_apps);
        setIconColor(R.color.oneui_dark_grey);
        setButton(R.string.TS_DETAILS_BUTTON_ABB7, view -> {
            Context context = view.getContext();
            Analytics.sendEvent(AnalyticsEvent.CARD_LOCATION_UNPROTECTED_APPS_INFO_CLICKED);
            Intent i = BoostNotificationManager.createUnprotectedAppsIntent(context);
            // Inside ReportActivity the intent is started through ActivityUtils; any other context
            // starts it directly.
            if (ActivityUtils.getActivity(context) instanceof ReportActivity) {
                ActivityUtils.startActivity(context, i);
            } else {
                context.startActivity(i);
            }
        });
        // Fills the title and message now, so the card has content before onResume runs.
        updateCount();
    }

    @Override
    public void setData(Object data) {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onPause() {
        PrivacyManager pm = PrivacyManager.getInstance(getContext());
        pm.removeListener(appsListener);
    }

    @Override
    public void onResume() {
        PrivacyManager pm = PrivacyManager.getInstance(getContext());
        pm.addListener(appsListener);
        // Refreshes because changes made while paused reached no listener.
        updateCount();
    }
}
