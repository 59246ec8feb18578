package com.opera.max.ui.v2.cards;

import android.view.View;

/**
 * Holds a card, a view and a position fixed at construction. When run, it hands all three to
 * SettingsCard's static handleItemClick, so the item click can be carried out later.
 */
public final class SettingsCardRunnable implements Runnable {
   public final SettingsCard card;
   public final View view;
   public final int position;

   public SettingsCardRunnable(SettingsCard card, View view, int position) {
      this.card = card;
      this.view = view;
      this.position = position;
   }

   @Override
   public final void run() {
      SettingsCard.handleItemClick(this.card, this.view, this.position);
   }
}
