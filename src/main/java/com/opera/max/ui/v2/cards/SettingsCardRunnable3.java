/*
 * Runnable that captures a SettingsCard, a View and a boolean when built. Each run passes all
 * three to SettingsCard.applySettings, so the call can happen later with the values fixed at
 * construction.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class SettingsCardRunnable3 implements Runnable {
    public final SettingsCard card;
    public final View view;
    public final boolean flag;

    public SettingsCardRunnable3(SettingsCard card, View view, boolean flag) {
        this.card = card;
        this.view = view;
        this.flag = flag;
    }

    @Override
    public final void run() { SettingsCard.applySettings(card, view, flag); }
}
