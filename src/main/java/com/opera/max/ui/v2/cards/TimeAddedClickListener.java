/*
 * Stateless click listener forwarding the clicked view to TimeAddedCard.openNotifications.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class TimeAddedClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        TimeAddedCard.openNotifications(view);
    }
}
