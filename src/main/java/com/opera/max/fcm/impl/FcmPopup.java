/*
 * Shows a one-off alert dialog built from a JSON string that FcmService stores in settings when a
 * "popup" command arrives. showIfNeeded shows the dialog only if the VPN setting is on, the
 * fragment state is not yet saved, no other dialog is open and the parsed data is valid.
 * onCreateDialog parses the same JSON again to build the title, the message and up to two buttons.
 * The button listeners call back through the static onPositiveClick and onNegativeClick methods
 * into handlers that open a web URL or an in-app URI. Destroying the dialog, except during a
 * configuration change, clears the stored JSON, so each message is shown once.
 */
package com.opera.max.fcm.impl;

import app.dialogs.BaseDialogFragment;
import app.resources.ResourceIds;
import app.ui.ActivityUtils;
import app.ui.UrlLauncher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.GsonBuilder;
import com.opera.max.BoostApplication;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.util.UriParams;
import com.opera.max.web.BoostNotificationManager;

public class FcmPopup extends BaseDialogFragment {

    /**
     * Gson fills these fields from map keys of the same name, because the stored JSON is the FCM
     * data map; a "title" key, for example, sets title. Every value arrives as a string.
     */
    @Keep
    public static class FcmPopupData {
        /**
         * Expiry time in seconds since the epoch, kept as a string; isValidTtl interprets it.
         */
        String ttl;
        String title;
        String message;
        String action;
        String actionUrl;
        String operaMaxUri;
        String action2;
        String action2Url;
        String operaMaxUri2;

        /**
         * An empty ttl means the popup never expires. Otherwise the value is taken as seconds,
         * scaled to milliseconds and compared with the current time: ttl "100" gives 100000 ms,
         * long past, so the result is false. A non-numeric ttl also gives false.
         */
        private boolean isValidTtl() {
            if (TextUtils.isEmpty(ttl)) {
                return true;
            }
            try {
                return Long.parseLong(ttl) * 1000 > System.currentTimeMillis();
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * A popup needs an unexpired ttl and a non-empty title and message; the action fields are
         * optional.
         */
        boolean isValid() {
            if (!isValidTtl() ||
                    TextUtils.isEmpty(title) ||
                    TextUtils.isEmpty(message)) {
                return false;
            }
            return true;
        }
    }

    public static void onNegativeClick(FcmPopup popup, FcmPopupData data, DialogInterface dialog, int which) {
        popup.handleNegativeAction(data, dialog, which);
    }

    public static void onPositiveClick(FcmPopup popup, FcmPopupData data, DialogInterface dialog, int which) {
        popup.handlePositiveAction(data, dialog, which);
    }

    /**
     * Never returns null: empty, missing or unparsable JSON yields an empty object, which isValid
     * rejects because its title is empty.
     */
    private static FcmPopupData loadPopupData() {
        FcmPopupData data = null;
        String json = SettingsFacade.getSettings().fcmPopupData.getValue();
        if (!TextUtils.isEmpty(json)) {
            try {
                data = new GsonBuilder().create().fromJson(json, FcmPopupData.class);
            } catch (Exception ignored) {
            }
        }
        return data != null ? data : new FcmPopupData();
    }

    /**
     * The JSON is parsed only after the cheaper checks pass. Returns true only when a popup was
     * handed to showDialog.
     */
    public static boolean showIfNeeded(FragmentManager fm) {
        if (!SettingsFacade.isVpnEnabled()) {
            return false;
        }

        // No dialog is shown once the FragmentManager has saved its state.
        if (fm.isStateSaved()) {
            return false;
        }

        // Any DialogFragment already present blocks this one, whether or not it is an FcmPopup.
        if (hasDialogFragment(fm)) {
            return false;
        }

        if (!loadPopupData().isValid()) {
            return false;
        }

        FcmPopup popup = new FcmPopup();
        popup.showDialog(fm, FcmPopup.class.getSimpleName());
        return true;
    }

    private static boolean hasDialogFragment(FragmentManager fm) {
        for (Fragment fragment : fm.getFragments()) {
            if (fragment instanceof DialogFragment) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the stored JSON here means later showIfNeeded calls find nothing valid until a
        // new popup message arrives. It is kept across a configuration change so the recreated
        // dialog can load it again.
        if (getActivity() == null || !getActivity().isChangingConfigurations()) {
            SettingsFacade.getSettings().fcmPopupData.setValue("");
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), ActivityUtils.DEFAULT_THEME);

        // Data is read fresh from settings, so a dialog recreated after a configuration change
        // shows the same content that onDestroy left in place.
        final FcmPopupData data = loadPopupData();

        builder.setTitle(data.title)
                .setMessage(data.message);

        // The positive button is always present and takes its label from resources when action is
        // empty; the negative button appears only when action2 is set.
        String action = TextUtils.isEmpty(data.action) ? getString(ResourceIds.defaultPopupAction) : data.action;
        builder.setPositiveButton(action, new PositiveClickListener(this, data));

        if (!TextUtils.isEmpty(data.action2)) {
            builder.setNegativeButton(data.action2, new NegativeClickListener(this, data));
        }
        // Neither the back key nor a touch outside dismisses the dialog, so only a button click
        // closes it.
        setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * actionUrl takes precedence over operaMaxUri; when neither is set, the click only closes the
     * dialog.
     */
    private void handlePositiveAction(FcmPopupData data, DialogInterface dialog, int which) {
        if (!TextUtils.isEmpty(data.actionUrl)) {
            UrlLauncher.open(getContext(), data.actionUrl, 0, false);
        } else if (!TextUtils.isEmpty(data.operaMaxUri)) {
            openOperaMaxUri(data.operaMaxUri);
        }
    }

    private void handleNegativeAction(FcmPopupData data, DialogInterface dialog, int which) {
        if (!TextUtils.isEmpty(data.action2Url)) {
            UrlLauncher.open(getContext(), data.action2Url, 0, false);
        } else if (!TextUtils.isEmpty(data.operaMaxUri2)) {
            openOperaMaxUri(data.operaMaxUri2);
        }
    }

    private void openOperaMaxUri(String operaMaxUri) {
        // A null parse result means the string is not an accepted in-app URI, so nothing is
        // opened.
        Uri uri = UriParams.parseOperamaxUri(operaMaxUri);
        if (uri == null) {
            return;
        }
        try {
            Context ctx = BoostApplication.getAppContext();
            // Reuses the app's main launch intent, drops the notification_launched_activity extra,
            // adds CLEAR_TOP and carries the URI as the intent's data. Any failure to start the
            // activity is swallowed.
            Intent intent = BoostNotificationManager.getMainIntent(ctx, false);
            intent.removeExtra("notification_launched_activity");
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setData(uri);
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }
}
