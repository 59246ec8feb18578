/*
 * View click listener that forwards the stored ScanCard and the clicked view to
 * ScanCard.handleCardClick on every click.
 */
package com.opera.max.ui.grace;

import android.view.View;

public final class ScanCardClickListener implements View.OnClickListener {
    public final ScanCard scanCard;

    public ScanCardClickListener(ScanCard scanCard) {
        this.scanCard = scanCard;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        ScanCard.handleCardClick(this.scanCard, view);
    }
}
