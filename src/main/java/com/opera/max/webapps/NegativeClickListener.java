package com.opera.max.webapps;

import android.content.DialogInterface;

/**
 * The shortcut dialog's negative button: hands the click to ShortcutDialogFragment.
 */
final class NegativeClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        WebAppUtils.ShortcutDialogFragment.onNegativeClicked(dialog, which);
    }
}
