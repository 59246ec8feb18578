/*
 * OnClickListener that passes each click, together with the clicked view, to
 * ChargeScreenSettingsActivity.onPickImageClick for the activity it was built with.
 */
package com.opera.max.ui.grace;

import android.view.View;

public final class ChargeScreenClickListener implements View.OnClickListener {
    public final ChargeScreenSettingsActivity activity;
    public ChargeScreenClickListener(ChargeScreenSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        ChargeScreenSettingsActivity.onPickImageClick(activity, view);
    }
}
