package com.opera.max.web;

import android.content.DialogInterface;

/**
 * Forwards every dialog click, with its button index, to AuthTypes.onCloseClick.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {

        @Override
        public final void onClick(DialogInterface dialogInterface, int which) {
            AuthTypes.onCloseClick(dialogInterface, which);
        }

}
