/*
 * Variant of the launcher-shortcut card built on TextScalingCard, with the same availability
 * checks: its registry rule and report provider offer it only when BitUtils.isApiAvailable() is
 * true and no shortcut exists yet. Its button creates the shortcut tagged "big_card" and, unless
 * FeatureFlags.keepCardAfterAdd is set, posts removal through the host listener. onResume does the
 * same once a shortcut exists. The provider lists the small card as excluded.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.view.View;

import androidx.annotation.Keep;

import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.webapps.WebAppUtils;

import java.util.Collections;
import java.util.List;

import res.Drawables;
import res.Strings;
import app.ui.BitUtils;
import com.opera.max.util.FeatureFlags;

public class AddUltraLauncherShortcutCardBig extends TextScalingCard implements CardHost {
    /**
     * Priority 0 only when BitUtils.isApiAvailable() is true and no launcher shortcut exists yet.
     */
    public static CardRegistry.CardItem bigRule = new CardRegistry.CardRuleBase(AddUltraLauncherShortcutCardBig.class) {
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
     * Weight 0.5 only when neither scan is off, the API is available and no shortcut exists, else
     * 0; for example, a report with the privacy scan off gets 0.
     */
    public static CardFactory.CardProvider bigProvider = new CardFactory.BaseCardProvider(AddUltraLauncherShortcutCardBig.class) {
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
            return Collections.singletonList(CardFactory.CardId.AddUltraLauncherShortcut);
        }
    };
    private CardListener listener;

    @Keep
    public AddUltraLauncherShortcutCardBig(Context context) {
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
        iconView.setImageResource(Drawables.ultraLauncherIconBig);
        titleView.setText(Strings.ultraShortcutBigTitle);
        messageView.setText(Strings.ultraShortcutBigMessage);
        setPrimaryButtonText(Strings.addShortcutButton, new AddUltraLauncherShortcutClickListener2(this));
    }

    private void requestRemoval() {
        if (listener != null) {
            listener.requestCardRemoval(this);
        }
    }

    /**
     * Posts an AddUltraLauncherShortcutBigRunnable for this card, and only while a listener is
     * attached.
     */
    private void scheduleRemoval() {
        if (listener != null) {
            post(new AddUltraLauncherShortcutBigRunnable(this));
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

    public static void onCardClick(AddUltraLauncherShortcutCardBig card, View view) {
        card.createShortcut(view);
    }

    private void createShortcut(View view) {
        // The "big_card" argument tells the shortcut code that this card created it; removal
        // follows unless the flag keeps the card.
        WebAppUtils.createUltraLauncherShortcut(view.getContext(), "big_card");
        if (!FeatureFlags.keepCardAfterAdd) {
            scheduleRemoval();
        }
    }

    public static void onRemoveRequested(AddUltraLauncherShortcutCardBig card) {
        card.requestRemoval();
    }
}
