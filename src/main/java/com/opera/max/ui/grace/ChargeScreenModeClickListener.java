/*
 * Routes a tap on the display-mode row of the charge-screen settings screen to the activity, which
 * opens the single-choice mode dialog.
 */
package com.opera.max.ui.grace;

import android.view.View;

public final class ChargeScreenModeClickListener implements View.OnClickListener {
    public final ChargeScreenSettingsActivity activity;

    public ChargeScreenModeClickListener(ChargeScreenSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        ChargeScreenSettingsActivity.onModeClick(this.activity, view);
    }
}
