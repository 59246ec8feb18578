/*
 * Forwards each click, with its view, to BlockedAppsBgDataCard.onClicked; holding no state, one
 * instance serves several views.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

/**
 * Opens the blocked-apps screen through BlockedAppsBgDataCard.onClicked.
 */
public final class BlockedAppsBgDataCardClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        BlockedAppsBgDataCard.onClicked(view);
    }
}
