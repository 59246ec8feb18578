/*
 * Runnable that captures a settings card, a view and an index, then passes all three to
 * SettingsCard.applySettings each time it runs.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class SettingsCardRunnable2 implements java.lang.Runnable {
    public final SettingsCard card;
    public final View view;
    public final int index;

    public SettingsCardRunnable2(SettingsCard card, View view, int index) {
        this.card = card;
        this.view = view;
        this.index = index;
    }

    @Override
    public final void run() {
        SettingsCard.applySettings(card, view, index);
    }
}
