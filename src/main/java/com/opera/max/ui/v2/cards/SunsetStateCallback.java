/*
 * Listens for sunset state changes and calls SunsetCard.handleStateChanged on the bound card each
 * time.
 */
package com.opera.max.ui.v2.cards;

public final class SunsetStateCallback implements SunsetState.Monitor.SunsetStateListener {
    public final SunsetCard card;

    public SunsetStateCallback(SunsetCard card) {
        this.card = card;
    }

    @Override
    public final void onStateChanged() {
        SunsetCard.handleStateChanged(this.card);
    }
}
