/*
 * View click listener bound to one PrivacyReportSimpleCard; each click passes that card and the
 * clicked view to PrivacyReportSimpleCard.handleClick.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class PrivacyReportSimpleCardClickListener implements View.OnClickListener {
    public final PrivacyReportSimpleCard card;

    public PrivacyReportSimpleCardClickListener(PrivacyReportSimpleCard card) { this.card = card; }

    @Override
    public final void onClick(View v) { PrivacyReportSimpleCard.handleClick(card, v); }
}
