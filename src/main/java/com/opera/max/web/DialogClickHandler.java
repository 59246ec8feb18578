package com.opera.max.web;

import android.content.Context;
import android.content.DialogInterface;

import com.opera.max.ui.v2.cards.PermissionResultCallback;

/**
 * Holds the values captured when the dialog was built. On each click it passes them, with the
 * dialog and the clicked button, to AuthTypes.onPositiveClick.
 */
public final class DialogClickHandler implements DialogInterface.OnClickListener {

    /* Member fields. (Final) */

    public final boolean flag;
    public final int type;
    public final Context ctx;
    public final PermissionResultCallback listener;

    /* Constructor. */

    public DialogClickHandler(boolean param1, int param2, Context param3, PermissionResultCallback param4) {
        flag = param1;
        type = param2;
        ctx = param3;
        listener = param4;
    }

    /* Final methods. */

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AuthTypes.onPositiveClick(flag, type, ctx, listener, dialog, which);
    }
}
