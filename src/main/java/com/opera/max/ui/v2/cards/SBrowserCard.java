/*
 * A card offering the update described by SBrowserUpdateManager's current UpdateInfo. The
 * constructor reads that info once. Only when the info is present does it fill the views and
 * install the click listener that launches the update. The registry's isAvailable and the scoring
 * rule's prepare both mark the update seen, and isAvailable always returns false. The host is kept
 * only if it is a CardListener and is cleared in onDestroy; after that, removal and refresh do
 * nothing.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.view.View;

import androidx.annotation.Keep;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.util.SBrowserUpdateManager;
import app.resources.ResourceIds;

import java.util.Collections;
import java.util.List;

public class SBrowserCard extends BaseCard implements CardHost {
    public static CardRegistry.CardItem descriptor = new CardRegistry.CardRuleBase(SBrowserCard.class) {
        @Override
        public int getPriority(Context context, CardRegistry.CardState state, CardRegistry.CardContext cardContext) {
            // Priority 0 while update info exists, -1 when there is none.
            return SBrowserUpdateManager.getInstance().getUpdateInfo() != null ? 0 : -1;
        }

        @Override
        public boolean isAvailable(Context context, CardRegistry.CardState state) {
            SBrowserUpdateManager.getInstance().markSeen();
            return false;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.SBrowser;
        }
    };
    public static CardFactory.CardProvider scoring = new CardFactory.BaseCardProvider(SBrowserCard.class) {
        @Override
        public List<CardFactory.CardId> getExcludedCards(ReportActivity.ReportParams params) {
            // Excludes SBrowserBig, and SBrowserCardBig excludes this card in turn, so each
            // provider names the other.
            return Collections.singletonList(CardFactory.CardId.SBrowserBig);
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
    private CardListener owner;

    @Keep
    public SBrowserCard(Context context) {
        super(context);
        // Binding happens at construction, so update info that appears later is not shown by this
        // instance.
        loadUpdateInfo();
    }

    private void removeCard() {
        if (owner != null) {
            owner.requestCardRemoval(this);
        }
    }

    private void scheduleRefresh() {
        if (owner != null) {
            post(new SBrowserCardRunnable(this));
        }
    }

    public static void handleCardClick(SBrowserCard card, View view) {
        card.onUpdateClick(view);
    }

    public static void dismissCard(SBrowserCard card) {
        card.removeCard();
    }

    /**
     * A null update leaves the views untouched and installs no click listener. This is why
     * onUpdateClick only runs with a non-null update.
     */
    private void bindUpdateInfo(SBrowserUpdateManager.UpdateInfo update) {
        this.update = update;
        if (this.update != null) {
            iconView.setImageDrawable(UiUtils.loadDrawableByName(getContext(), this.update.getIconName()));
            titleView.setText(ResourceIds.sbrowserUpdateTitle);
            messageView.setText(ResourceIds.sbrowserUpdateMessage);
            setPrimaryButtonText(ResourceIds.sbrowserUpdateButton, new SBrowserCardClickListener(this));
            Analytics.logEvent(AnalyticsEvent.CARD_UPDATE_SBROWSER_DISPLAYED);
        }
    }

    private void loadUpdateInfo() {
        SBrowserUpdateManager.UpdateInfo sBrowserUpdateInfo = SBrowserUpdateManager.getInstance().getUpdateInfo();
        bindUpdateInfo(sBrowserUpdateInfo);
    }

    private void onUpdateClick(View view) {
        Analytics.logEvent(AnalyticsEvent.CARD_UPDATE_SBROWSER_CLICKED);
        update.launch(getContext());
    }

    /**
     * An owner that is not a CardListener is ignored, and any earlier owner stays in place.
     */
    @Override
    public void setHost(Object owner) {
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
        // Refreshes when no update was bound, or when neither this card's flag nor the update
        // reports dismissal. A bound update whose isDismissed returns true skips the refresh.
        if (update == null || !dismissed && !update.isDismissed()) {
            scheduleRefresh();
        }
    }
}
