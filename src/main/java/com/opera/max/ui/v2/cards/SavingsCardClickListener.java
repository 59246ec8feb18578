/*
 * Routes every click to SavingsActivatedCard.handleBoostClick, passing the clicked view along.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class SavingsCardClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        SavingsActivatedCard.handleBoostClick(v);
    }
}
