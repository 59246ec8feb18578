package com.opera.max.ui.v2.cards;

/**
 * Same as AddUltraLauncherShortcutRunnable, but asks the big card for its removal.
 */
public final class AddUltraLauncherShortcutBigRunnable implements Runnable {
    public final AddUltraLauncherShortcutCardBig card;

    public AddUltraLauncherShortcutBigRunnable(AddUltraLauncherShortcutCardBig addUltraLauncherShortcutCardBig) {
        this.card = addUltraLauncherShortcutCardBig;
    }

    @Override
    public final void run() {
        AddUltraLauncherShortcutCardBig.onRemoveRequested(this.card);
    }
}
