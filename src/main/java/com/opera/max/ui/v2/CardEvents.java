/*
 * Passes each card shown on to AnalyticsTracker through one shared instance.
 */
package com.opera.max.ui.v2;

/**
 * Records that a card was shown, through AnalyticsTracker's counts.
 */
public class CardEvents {

    public enum CardId {
        AUTOPILOT_ON_CARD,
        AUTOPILOT_OFF_CARD,
        AUTOPILOT_OFF_CARD_BIG,
        TRY_AUTOPILOT_CARD,
        ADD_APP_TO_AUTOPILOT_CARD
    }

    /**
     * Created eagerly when the class loads, so getInstance needs no lock.
     */
    private static final CardEvents instance = new CardEvents();

    public static CardEvents getInstance() {
        return instance;
    }

    public void record(CardId card) {
        AnalyticsTracker.getInstance().record(card);
    }
}
