/*
 * A larger variant of the browser-update card, built on TextScalingCard. Its rules match
 * SBrowserCard's: priority and weight depend on whether SBrowserUpdateManager has update info,
 * isAvailable and prepare mark the update seen, and each provider excludes the other card. Binding
 * runs once in the constructor. It sets a fixed large icon on iconView and places the update's own
 * drawable in a separate square icon view of bigIconSize, centred. The host is kept only if it is
 * a CardListener and is cleared on destroy.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Keep;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.util.SBrowserUpdateManager;
import app.resources.DimenRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;

import java.util.Collections;
import java.util.List;

public final class SBrowserCardBig extends TextScalingCard implements CardHost {

    public static CardRegistry.CardItem descriptor = new CardRegistry.CardRuleBase(SBrowserCardBig.class) {
        @Override
        public int getPriority(Context context, CardRegistry.CardState state, CardRegistry.CardContext cardContext) {
            // Priority 0 while update info exists, -1 otherwise.
            return SBrowserUpdateManager.getInstance().getUpdateInfo() != null ? 0 : -1;
        }

        @Override
        public boolean isAvailable(Context context, CardRegistry.CardState state) {
            // Marks the update seen and always reports the card unavailable to the registry.
            SBrowserUpdateManager.getInstance().markSeen();
            return false;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.SBrowser;
        }
    };
    public static CardFactory.CardProvider scoring = new CardFactory.BaseCardProvider(SBrowserCardBig.class) {
        @Override
        public List<CardFactory.CardId> getExcludedCards(ReportActivity.ReportParams params) {
            // Excludes the small SBrowser card, which excludes this one in turn.
            return Collections.singletonList(CardFactory.CardId.SBrowser);
        }

        @Override
        public float getWeight(Context context, ReportActivity.ReportParams params) {
            // Weight 0.25 whenever update info exists, regardless of params.
            return SBrowserUpdateManager.getInstance().getUpdateInfo() != null ? 0.25f : 0;
        }

        @Override
        public void prepare(Context context, ReportActivity.ReportParams params) {
            SBrowserUpdateManager.getInstance().markSeen();
        }
    };
    private boolean dismissed;
    private SBrowserUpdateManager.UpdateInfo update;
    /**
     * Null until a CardListener host arrives, and null again after onDestroy; removeCard and
     * scheduleRefresh do nothing while it is null.
     */
    private CardListener owner;

    @Keep
    public SBrowserCardBig(Context context) {
        super(context);
        loadUpdateInfo();
    }

    private void removeCard() {
        if (owner != null) {
            owner.requestCardRemoval(this);
        }
    }

    private void scheduleRefresh() {
        if (owner != null) {
            post(new SBrowserCardBigRunnable(this));
        }
    }

    public static void handleCardClick(SBrowserCardBig card, View view) {
        card.onUpdateClick(view);
    }

    public static void dismissCard(SBrowserCardBig card) {
        card.removeCard();
    }

    private void loadUpdateInfo() {
        SBrowserUpdateManager.UpdateInfo sBrowserUpdateInfo = SBrowserUpdateManager.getInstance().getUpdateInfo();
        bindUpdateInfo(sBrowserUpdateInfo);
    }

    private void onUpdateClick(View view) {
        Analytics.logEvent(AnalyticsEvent.CARD_UPDATE_SBROWSER_CLICKED);
        update.launch(getContext());
    }

    @Override
    public void setHost(Object owner) {
        // Non-CardListener owners are ignored, and any earlier owner stays in place.
        if (owner instanceof CardListener) {
            this.owner = (CardListener) owner;
        }
    }

    @Override
    public void onDestroy() {
        this.owner = null;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {
        // Refreshes when nothing was bound, or when neither this card's flag nor the update
        // reports dismissal.
        if (update == null || !dismissed && !update.isDismissed()) {
            scheduleRefresh();
        }
    }

    /**
     * With a null update nothing is set, including the click listener, so onUpdateClick is reached
     * only with a non-null update.
     */
    protected void bindUpdateInfo(SBrowserUpdateManager.UpdateInfo update) {
        this.update = update;
        if (this.update != null) {
            iconView.setImageResource(ResourceIds2.sbrowserIconBig);
            int dimensionPixelSize = this.getResources().getDimensionPixelSize(DimenRes.bigIconSize);
            // Square layout of bigIconSize on each side, centred in the FrameLayout; this replaces
            // any earlier layout params on the icon.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dimensionPixelSize, dimensionPixelSize, Gravity.CENTER);
            icon.setLayoutParams(layoutParams);
            icon.setImageDrawable(UiUtils.loadDrawableByName(getContext(), this.update.getIconName()));
            icon.setVisibility(View.VISIBLE);
            titleView.setText(ResourceIds.sbrowserUpdateTitle);
            messageView.setText(ResourceIds.sbrowserUpdateMessage);
            setPrimaryButtonText(ResourceIds.sbrowserUpdateButton, new SBrowserCardBigClickListener(this));
            Analytics.logEvent(AnalyticsEvent.CARD_UPDATE_SBROWSER_DISPLAYED);
        }
    }
}
