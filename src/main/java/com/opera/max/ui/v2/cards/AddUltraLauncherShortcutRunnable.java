package com.opera.max.ui.v2.cards;

/**
 * Deferred removal request for the small card, posted once its shortcut exists; the big card has
 * its own runnable.
 */
public final class AddUltraLauncherShortcutRunnable implements Runnable {
    public final AddUltraLauncherShortcutCard card;

    public AddUltraLauncherShortcutRunnable(AddUltraLauncherShortcutCard addUltraLauncherShortcutCard) {
        this.card = addUltraLauncherShortcutCard;
    }

    @Override
    public final void run() {
        AddUltraLauncherShortcutCard.onRemoveRequested(this.card);
    }
}
