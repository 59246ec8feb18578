/*
 * Stateless listener that hands every clicked view to PrivacyActivatedCard.handleClick.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class PrivacyActivatedCardClickListener implements android.view.View.OnClickListener {

    @Override
    public final void onClick(View view) {
        PrivacyActivatedCard.handleClick(view);
    }
}
