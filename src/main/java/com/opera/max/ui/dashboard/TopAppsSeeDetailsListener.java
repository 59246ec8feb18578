/*
 * Bridges a primary-button click on a top-apps card to the card's static onSeeDetailsClick, which
 * logs the event and opens the app usage screen.
 */
package com.opera.max.ui.dashboard;

import android.view.View;

public final class TopAppsSeeDetailsListener implements View.OnClickListener {
    public final SavingsTimelineFragment.TopAppsCard topAppsCard;

    public TopAppsSeeDetailsListener(SavingsTimelineFragment.TopAppsCard topAppsCard) {
        this.topAppsCard = topAppsCard;
    }

    @Override
    public final void onClick(View view) {
        SavingsTimelineFragment.TopAppsCard.onSeeDetailsClick(topAppsCard, view);
    }
}
