/*
 * Passes each click, with the clicked view, to IncreaseSavingsCard's static handleClick along with
 * the card captured at construction.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class IncreaseSavingsClickListener implements View.OnClickListener {
   public final IncreaseSavingsCard card;

   public IncreaseSavingsClickListener(IncreaseSavingsCard card) {
      this.card = card;
   }

   @Override
   public final void onClick(View view) {
      IncreaseSavingsCard.handleClick(this.card, view);
   }
}
