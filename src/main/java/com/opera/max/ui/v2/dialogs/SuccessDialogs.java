package com.opera.max.ui.v2.dialogs;

import android.app.Activity;
import android.app.AlertDialog;

import com.opera.max.global.R;

import app.ui.ActivityUtils;

/**
 * The short confirmations shown once something the user turned on has taken effect.
 */
public final class SuccessDialogs {

    private SuccessDialogs() {
    }

    /** Confirms that VIP mode is on; shown by the VIP lounge when it opens after the switch. */
    public static void show(Activity activity) {
        if (activity.isFinishing())
            return;
        new AlertDialog.Builder(activity, ActivityUtils.DEFAULT_THEME)
                .setMessage(R.string.v2_vip_mode_is_now_enabled)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
