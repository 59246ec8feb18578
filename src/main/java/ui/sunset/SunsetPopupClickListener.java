/*
 * Click listener for the popup's close control; it hands the clicked view to
 * SunsetPopupFragment.handleDismissClick for its popup.
 */
package ui.sunset;

import android.view.View;

public final class SunsetPopupClickListener implements View.OnClickListener {
    public final SunsetPopupFragment popup;

    public SunsetPopupClickListener(SunsetPopupFragment popup) {
        this.popup = popup;
    }

    @Override
    public final void onClick(View view) {
        SunsetPopupFragment.handleDismissClick(popup, view);
    }
}
