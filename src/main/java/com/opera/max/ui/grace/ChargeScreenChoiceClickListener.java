/*
 * Forwards the positive-button press of the display-mode dialog to ChargeScreenSettingsActivity.
 * It carries the ChargeScreenChoice built for that dialog, so the activity can apply whichever
 * index the user tapped before pressing OK.
 */
package com.opera.max.ui.grace;

import android.content.DialogInterface;

public final class ChargeScreenChoiceClickListener implements DialogInterface.OnClickListener {
    /**
     * The same object is passed to the dialog's single-choice listener in showModeDialog, so it
     * holds the last tapped index by the time this listener runs.
     */
    public final ChargeScreenSettingsActivity.ChargeScreenChoice choice;
    public final ChargeScreenSettingsActivity settingsActivity;

    public ChargeScreenChoiceClickListener(ChargeScreenSettingsActivity settingsActivity, ChargeScreenSettingsActivity.ChargeScreenChoice chargeScreenChoice) {
        this.settingsActivity = settingsActivity;
        this.choice = chargeScreenChoice;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        ChargeScreenSettingsActivity.onModeChoiceConfirmed(this.settingsActivity, this.choice, dialogInterface, i);
    }
}
