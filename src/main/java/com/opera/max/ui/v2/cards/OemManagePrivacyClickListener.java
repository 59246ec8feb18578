/*
 * Stateless click listener that passes only the clicked view to
 * OemManagePrivacyCard.onPrivacyClick.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class OemManagePrivacyClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        OemManagePrivacyCard.onPrivacyClick(view);
    }
}
