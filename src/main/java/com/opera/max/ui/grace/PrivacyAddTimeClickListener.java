/*
 * Forwards a click to the captured PrivacyAddTimeNarrowCard's static onAddTimeClick handler,
 * passing the clicked view along.
 */
package com.opera.max.ui.grace;

import android.view.View;

public final class PrivacyAddTimeClickListener implements View.OnClickListener {
    public final PrivacyAddTimeNarrowCard card;

    public PrivacyAddTimeClickListener(PrivacyAddTimeNarrowCard _card) {
        card = _card;
    }

    @Override
    public final void onClick(View _view) {
        PrivacyAddTimeNarrowCard.onAddTimeClick(card, _view);
    }
}
