/*
 * Dialog click listener that forwards each press, with dialog and button index, to
 * SettingsCard.handleDialogClick.
 */
package com.opera.max.ui.v2.cards;

import android.content.DialogInterface;

public final class SettingsCardDialogListener implements DialogInterface.OnClickListener {
    @Override public final void onClick(DialogInterface dialog, int which) { SettingsCard.handleDialogClick(dialog, which); }
}
