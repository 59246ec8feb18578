/*
 * Click listener bound to one AddUltraLauncherShortcutCard that routes clicks to the static
 * onCardClick handler.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class AddUltraLauncherShortcutClickListener implements View.OnClickListener {
    /**
     * Fixed at construction, so this same card receives every click together with the clicked
     * view.
     */
    public final AddUltraLauncherShortcutCard card;

    public AddUltraLauncherShortcutClickListener(AddUltraLauncherShortcutCard addUltraLauncherShortcutCard) {
        this.card = addUltraLauncherShortcutCard;
    }

    @Override
    public final void onClick(View view) {
        AddUltraLauncherShortcutCard.onCardClick(this.card, view);
    }
}
