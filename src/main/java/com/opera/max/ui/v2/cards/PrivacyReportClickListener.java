/*
 * Passes each click, with the clicked view, to PrivacyReportCard's static handleClick along with
 * the card captured at construction.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class PrivacyReportClickListener implements View.OnClickListener {
   public final PrivacyReportCard card;

   public PrivacyReportClickListener(PrivacyReportCard card) {
      this.card = card;
   }

   @Override
   public final void onClick(View view) {
      PrivacyReportCard.handleClick(this.card, view);
   }
}
