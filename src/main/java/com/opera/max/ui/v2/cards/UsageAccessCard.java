/*
 * A card that asks for the usage access permission. Two static rules rank it: the visibility rule
 * gives priority 750 and the provider gives weight 1, but only while usage access is supported and
 * the permission is missing; otherwise they give -1 and 0. A button click starts listening to
 * UsageAccessHelper and requests access. Each onResume stops that listening and, if the permission
 * is now held, posts a runnable while a host is attached. Callbacks and runnables reach the
 * private logic through the static on... entry points, and onRequestRemoval asks the host to
 * remove the card.
 */
package com.opera.max.ui.v2.cards;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Keep;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import resources.DrawableRes;
import resources.StringRes;
import app.ui.ActivityUtils;
import com.opera.max.ui.dashboard.NoDisplayActivity;
import com.opera.max.ui.dashboard.ReportActivity.ReportParams;
import com.opera.max.ui.dashboard.UiTracker;
import com.opera.max.ui.v2.cards.CardRegistry.CardCategory;
import com.opera.max.ui.v2.cards.CardRegistry.CardContext;
import com.opera.max.ui.v2.cards.CardRegistry.CardItem;
import com.opera.max.ui.v2.cards.CardRegistry.CardRuleBase;
import com.opera.max.ui.v2.cards.CardRegistry.CardState;
import com.opera.max.ui.v2.cards.CardFactory.BaseCardProvider;
import com.opera.max.ui.v2.cards.CardFactory.CardProvider;
import com.opera.max.web.UsageAccessHelper;

/**
 * Usage Access card
 *  - to request Usage Access Permission
 */
public class UsageAccessCard
        extends TextScalingCard implements CardHost {

    /**
     * True while usageListener is registered with UsageAccessHelper; setListening checks it so the
     * listener is added once and removed once.
     */
    private boolean listening;

    public static CardItem visibilityRule = new CardRuleBase(UsageAccessCard.class) {
        @Override
        public CardCategory getCategory() {
            return CardCategory.AlwaysVisible;
        }

        @Override
        public int getPriority(Context context, CardState cardState, CardContext cardContext) {
            UsageAccessHelper usageAccessHelper = UsageAccessHelper.getInstance();
            // Both checks must pass; an unsupported device or an already granted permission gives
            // -1 instead of 750.
            if (usageAccessHelper.isSupported() && usageAccessHelper.isPermissionMissing()) {
                return 750;
            }
            return -1;
        }
    };

    public static CardProvider priorityRule = new BaseCardProvider(UsageAccessCard.class) {
        @Override
        public float getWeight(Context context, ReportParams reportParams) {
            UsageAccessHelper usageAccessHelper = UsageAccessHelper.getInstance();
            if (usageAccessHelper.isSupported() && usageAccessHelper.isPermissionMissing()) {
                return 1;
            }
            return 0;
        }
    };

    private CardListener cardHost;
    /**
     * Created once per card and final, so the instance removed from UsageAccessHelper is the same
     * one that was added.
     */
    private final UsageAccessHelper.UsageAccessListener usageListener = new UsageAccessCallback(this);

    @Keep
    public UsageAccessCard(Context context) {
        super(context);
    }

    public UsageAccessCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initViews() {
        super.initViews();
        iconView.setImageResource(DrawableRes.usageAccessIcon);
        titleView.setText(StringRes.usageAccessTitle);
        messageView.setText(StringRes.usageAccessMessage);
        setPrimaryButtonText(StringRes.usageAccessButton, new UsageAccessClickListener(this));
        UiTracker.getInstance().recordShown(UiTracker.TrackedCard.USAGE_ACCESS_CARD);
        Analytics.track(AnalyticsEvent.USAGE_ACCESS_CARD_DISPLAYED);
    }

    @Override
    public void onResume() {
        // Listening started by a click ends on every resume, whether or not the permission was
        // granted.
        setListening(false);
        UsageAccessHelper usageAccessHelper = UsageAccessHelper.getInstance();
        // A refresh is posted only when access is supported and now held; postRefresh also posts
        // nothing without a host.
        if (usageAccessHelper.isSupported() && !usageAccessHelper.isPermissionMissing()) {
            postRefresh();
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
        // Unregisters before dropping the host, so the helper stops calling back into a destroyed
        // card.
        setListening(false);
        cardHost = null;
    }

    @Override
    public void setHost(Object host) {
        // A host that is not a CardListener is ignored, and any earlier host stays in place.
        if (host instanceof CardListener) {
            cardHost = (CardListener) host;
        }
    }

    private void handleCardClick(View view) {
        Analytics.track(AnalyticsEvent.USAGE_ACCESS_CARD_CLICKED);
        // Registers before requesting access, so a change reported during the request still
        // reaches usageListener.
        setListening(true);
        UsageAccessHelper.getInstance().requestAccess(true);
    }

    private void scheduleCheck() {
        // Posts UsageAccessRefreshRunnable to run 500 ms later on this view's message queue.
        postDelayed(new UsageAccessRefreshRunnable(this), 500);
    }

    private void openUsageSettings() {
        // The context may not resolve to an Activity; in that case nothing starts.
        Activity activity = ActivityUtils.getActivity(getContext());
        if (activity != null) {
            NoDisplayActivity.start(activity);
        }
    }

    /**
     * Acts only on a real change of state, so repeated calls with the same value do nothing and
     * each add stays paired with one remove.
     */
    private void setListening(boolean listen) {
        if (listen && !listening) {
            listening = true;
            UsageAccessHelper.getInstance().addListener(usageListener);
        } else if (!listen && listening) {
            listening = false;
            UsageAccessHelper.getInstance().removeListener(usageListener);
        }
    }

    public static void onRequestRemoval(UsageAccessCard card) {
        card.requestRemoval();
    }

    private void requestRemoval() {
        // Reads the host once into a local; after onDestroy the host is null and the request is
        // dropped.
        CardListener host = this.cardHost;
        if (host != null) {
            host.requestCardRemoval(this);
        }
    }

    public static void onScheduleCheck(UsageAccessCard card) {
        card.scheduleCheck();
    }

    public static void onCardClickedWithView(UsageAccessCard card, View view) {
        card.handleCardClick(view);
    }

    public static void onOpenUsageSettings(UsageAccessCard card) {
        card.openUsageSettings();
    }

    /**
     * Without a host, for example after onDestroy cleared it, nothing is posted.
     */
    private void postRefresh() {
        if (this.cardHost != null) {
            post(new UsageAccessRunnable(this));
        }
    }
}
