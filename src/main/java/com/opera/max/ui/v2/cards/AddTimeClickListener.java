/*
 * Stateless click listener that forwards the clicked view to AddTimeCard.onAddTimeClick.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class AddTimeClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        AddTimeCard.onAddTimeClick(view);
    }
}
