/*
 * Small card offering to add a launcher shortcut, with a registry rule and a report-screen
 * provider that offer it only when BitUtils.isApiAvailable() is true and no shortcut exists yet.
 * Its button creates the shortcut and, unless FeatureFlags.keepCardAfterAdd is set, posts removal
 * through the host listener. onResume also posts removal once a shortcut exists. The provider
 * lists the big variant as excluded.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.view.View;

import androidx.annotation.Keep;

import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.webapps.WebAppUtils;

import java.util.Collections;
import java.util.List;

import res.Icons;
import res.Strings;
import app.ui.BitUtils;
import com.opera.max.util.FeatureFlags;

public class AddUltraLauncherShortcutCard extends BaseCard implements CardHost {
    /**
     * Priority 0 only when BitUtils.isApiAvailable() is true and no launcher shortcut exists yet.
     */
    public static CardRegistry.CardItem ultraRule = new CardRegistry.CardRuleBase(AddUltraLauncherShortcutCard.class) {
        @Override
        public int getPriority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            return BitUtils.isApiAvailable() && !WebAppUtils.hasUltraLauncherShortcut()
                    ? 0
                    : -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.UltraApp;
        }
    };
    /**
     * Weight 0.5 only when both the savings and the privacy scans are on, the API is available and
     * no shortcut exists; any other case gives 0.
     */
    public static CardFactory.CardProvider ultraProvider = new CardFactory.BaseCardProvider(AddUltraLauncherShortcutCard.class) {
        @Override
        public float getWeight(Context context, ReportActivity.ReportParams reportParams) {
            return reportParams.isSavingsScanOff()
                    || reportParams.isPrivacyScanOff()
                    || !BitUtils.isApiAvailable()
                    || WebAppUtils.hasUltraLauncherShortcut()
                    ? 0.0F
                    : 0.5F;
        }

        @Override
        public List<CardFactory.CardId> getExcludedCards(ReportActivity.ReportParams reportParams) {
            // Names the big variant as excluded whenever this provider is asked.
            return Collections.singletonList(CardFactory.CardId.AddUltraLauncherShortcutBig);
        }
    };
    private CardListener listener;

    @Keep
    public AddUltraLauncherShortcutCard(Context context) {
        super(context);
    }

    @Override
    public void setHost(Object host) {
        if (host instanceof CardListener) {
            listener = (CardListener)host;
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        iconView.setImageResource(Icons.ultraLauncherIcon);
        titleView.setText(Strings.ultraShortcutTitle);
        messageView.setText(Strings.ultraShortcutMessage);
        setPrimaryButtonText(Strings.addShortcutButton, new AddUltraLauncherShortcutClickListener(this));
    }

    private void requestRemoval() {
        if (listener != null) {
            listener.requestCardRemoval(this);
        }
    }

    /**
     * Posts an AddUltraLauncherShortcutRunnable for this card only while a listener is set, so
     * nothing is posted after onDestroy.
     */
    private void scheduleRemoval() {
        if (listener != null) {
            post(new AddUltraLauncherShortcutRunnable(this));
        }
    }

    @Override
    public void onDestroy() {
        listener = null;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
        if (WebAppUtils.hasUltraLauncherShortcut()) {
            scheduleRemoval();
        }
    }

    public static void onCardClick(AddUltraLauncherShortcutCard card, View view) {
        card.createShortcut(view);
    }

    private void createShortcut(View view) {
        // The "small_card" argument tells the shortcut code which card created it.
        WebAppUtils.createUltraLauncherShortcut(view.getContext(), "small_card");
        if (!FeatureFlags.keepCardAfterAdd) {
            scheduleRemoval();
        }
    }

    public static void onRemoveRequested(AddUltraLauncherShortcutCard card) {
        card.requestRemoval();
    }
}
