/*
 * Stateless click listener that passes every clicked view to
 * LocationBrowsingFromCard.onReportClick.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class LocationBrowsingClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        LocationBrowsingFromCard.onReportClick(view);
    }

}
