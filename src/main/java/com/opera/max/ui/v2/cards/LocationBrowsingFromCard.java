/*
 * Card that shows which country the VPN routes browsing through, with a details button that opens
 * the report screen. updateContent fills the icon, title and message from CountryManager and
 * reports whether a country could be shown. initViews, onResume and refreshCard all rely on it,
 * and on failure scheduleUpdate posts a LocationBrowsingRunner while a host is attached. The
 * country listener is registered in onResume only after content is shown and removed in onPause.
 * onDestroy drops the host, which stops later posts and removal requests. Both static rules make
 * the card eligible only while a VPN country id is set.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.annotation.Keep;

import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.web.BoostNotificationManager;
import com.opera.max.web.CountryFlag;
import com.opera.max.web.CountryManager;
import analytics.Analytics;
import analytics.AnalyticsEvent;
import app.resources.DimenRes;
import app.resources.ResourceIds;
import app.ui.ActivityUtils;

public class LocationBrowsingFromCard extends BaseCard implements CardHost {
    private final CountryManager.CountryListener vpnStateListener;
    private CardListener cardHost;
    private CountryFlag location;
    private boolean initialized;

    @Keep
    public LocationBrowsingFromCard(Context context) {
        super(context);
        this.vpnStateListener = new LocationBrowsingFromCardCallback(this);
    }

    @Override
    public void setHost(Object listener) {
        if (listener instanceof CardListener) {
            this.cardHost = (CardListener) listener;
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        // The details button is added only when content could be built at inflation; no later
        // successful refresh adds it.
        if (updateContent()) {
            addAction();
        }
    }

    @Override
    public void onDestroy() {
        this.cardHost = null;
    }

    @Override
    public void onPause() {
        CountryManager.getInstance().removeListener(vpnStateListener);
    }

    /**
     * Without a known country the card's removal is posted instead of registering the listener.
     * The listener is added only once content is shown.
     */
    @Override
    public void onResume() {
        if (!updateContent()) {
            scheduleUpdate();
        } else {
            CountryManager.getInstance().addListener(vpnStateListener);
        }
    }

    private void refreshIfNeeded() {
        if (!updateContent()) {
            scheduleUpdate();
        }
    }

    /**
     * Returns true only when CountryManager has a VPN country id and a current country. Views are
     * rewritten only when the current country is a different object from the last one shown, so
     * repeated calls with the same country return true without touching the views.
     */
    private boolean updateContent() {
        if (this.initialized) {
            return true;
        }
        CountryManager manager = CountryManager.getInstance();
        if (manager.getVpnCountryId() != null) {
            CountryFlag country = manager.getCurrentCountry();
            if (country != null) {
                if (this.location != country) {
                    this.location = country;
                    android.content.Context ctx = getContext();
                    String name = country.getCountryName();
                    this.iconView.setImageDrawable(country.getDrawable(UiUtils.getDimensionPixelSize2(DimenRes.iconSize)));
                    this.titleView.setText(ctx.getString(ResourceIds.browsingFromTitle, name));
                    // The message is the country sentence, a space, then the fixed note.
                    StringBuilder sb = new StringBuilder(ctx.getString(ResourceIds.browsingFromMessage, name)).append(" ").append(ctx.getString(ResourceIds.browsingFromNote));
                    this.messageView.setText(sb);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Posts the card's removal only while a host is attached. After onDestroy clears cardHost,
     * nothing more is posted.
     */
    private void scheduleUpdate() {
        if (this.cardHost != null) {
            post(new LocationBrowsingRunner(this));
        }
    }

    private void addAction() {
        setPrimaryButtonText(ResourceIds.detailsButton, new LocationBrowsingClickListener());
    }

    /**
     * Checks that CountryManager is available before asking its instance for the VPN country id.
     */
    private static boolean isBrowsingAvailable() {
        return CountryManager.isAvailable() && CountryManager.getInstance().getVpnCountryId() != null;
    }

    /**
     * Logs the click, then opens the details screen: inside a ReportActivity it uses the
     * enter-transition helper, elsewhere a plain startActivity.
     */
    private static void openReport(View view) {
        Context ctx = view.getContext();
        Analytics.logEvent(AnalyticsEvent.CARD_LOCATION_BROWSING_FROM_CLICKED);
        Intent intent = BoostNotificationManager.getDetailsIntent(ctx);
        if (ActivityUtils.getActivity(ctx) instanceof ReportActivity) {
            ActivityUtils.startActivityWithEnterTransition(ctx, intent);
        } else {
            ctx.startActivity(intent);
        }
    }

    public static void onReportClick(View view) {
        openReport(view);
    }

    public static void refreshCard(LocationBrowsingFromCard card) {
        card.refreshIfNeeded();
    }

    public static void removeCard(LocationBrowsingFromCard card) {
        card.requestRemovalIfAny();
    }

    /**
     * No-op after onDestroy has cleared the host.
     */
    private void requestRemovalIfAny() {
        if (this.cardHost != null) {
            this.cardHost.requestCardRemoval(this);
        }
    }

    /**
     * Priority 998 while browsing is available, otherwise -1, in the AlwaysVisible category.
     */
    public static CardRegistry.CardItem visibilityRule = new CardRegistry.CardRuleBase(LocationBrowsingFromCard.class) {
        @Override
        public int getPriority(Context context, CardRegistry.CardState state, CardRegistry.CardContext ctx) {
            return LocationBrowsingFromCard.isBrowsingAvailable() ? 998 : -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.AlwaysVisible;
        }
    };

    /**
     * Half weight (0.5) while available and zero otherwise, using the same condition as the
     * visibility rule.
     */
    public static CardFactory.CardProvider widthRule = new CardFactory.BaseCardProvider(LocationBrowsingFromCard.class) {
        @Override
        public float getWeight(Context context, ReportActivity.ReportParams params) {
            return LocationBrowsingFromCard.isBrowsingAvailable() ? 0.5f : 0.0f;
        }
    };
}
