/*
 * View click listener bound to one PrivacyReportCard; each click passes that card and the clicked
 * view to PrivacyReportCard.handleClick.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class PrivacyReportCardClickListener3 implements View.OnClickListener {
    public final PrivacyReportCard card;

    public PrivacyReportCardClickListener3(PrivacyReportCard card) { this.card = card; }

    @Override
    public final void onClick(View v) { PrivacyReportCard.handleClick(card, v); }
}
