/*
 * Every click goes through unchanged with the clicked view. The listener keeps no state beyond the
 * final card reference set in its constructor.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

/**
 * Forwards clicks to UpgradeCardBig.onUpgradeBigClicked for the captured card.
 */
public final class UpgradeBigClickListener implements View.OnClickListener {
   public final UpgradeCardBig card;

   public UpgradeBigClickListener(UpgradeCardBig card) {
      this.card = card;
   }

   @Override
   public final void onClick(View view) {
      this.card.onUpgradeBigClicked(view);
   }
}
