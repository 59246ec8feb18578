/*
 * Holds no state and passes each clicked view to ProtectCard.onProtectClicked.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class ProtectClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        ProtectCard.onProtectClicked(view);
    }
}
