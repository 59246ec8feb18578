/*
 * Holds only a context and no card; on every click it passes that context and the clicked view to
 * LocationDisconnectedCard.onDetailsClick.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.view.View;

public final class LocationDisconnectedViewClickListener implements View.OnClickListener {
    public final Context context;

    public LocationDisconnectedViewClickListener(Context context) {
        this.context = context;
    }

    @Override
    public final void onClick(View view) {
        LocationDisconnectedCard.onDetailsClick(this.context, view);
    }
}
