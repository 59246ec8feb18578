package com.opera.max.ui.v2.cards;

import android.view.View;

/**
 * Forwards clicks to UpgradeCard.onUpgradeClicked for the captured card.
 */
public final class UpgradeClickListener implements View.OnClickListener {
   public final UpgradeCard card;

   public UpgradeClickListener(UpgradeCard card) {
      this.card = card;
   }

   @Override
   public final void onClick(View view) {
      this.card.onUpgradeClicked(view);
   }
}
