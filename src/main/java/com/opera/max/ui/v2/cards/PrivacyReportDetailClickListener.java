/*
 * Behaves exactly like PrivacyReportClickListener: the clicked view and the card fixed in the
 * constructor go to the same static handler, with no other state.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

/**
 * Forwards clicks to PrivacyReportCard.handleClick for the captured card.
 */
public final class PrivacyReportDetailClickListener implements View.OnClickListener {
   public final PrivacyReportCard card;

   public PrivacyReportDetailClickListener(PrivacyReportCard card) {
      this.card = card;
   }

   @Override
   public final void onClick(View view) {
      PrivacyReportCard.handleClick(this.card, view);
   }
}
