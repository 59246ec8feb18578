package com.opera.max.ui.v2.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.opera.max.global.R;
import com.opera.max.ui.dashboard.PremiumActivity;
import com.opera.max.web.NotificationHelper;
import com.opera.max.web.PlanManager;

import app.resources.ColorRes;
import app.resources.ResourceIds2;
import app.ui.ActivityUtils;

/**
 * The dialogs shown where a feature is blocked: it needs a plan that the user does not have. On a
 * screen the dialog offers the upgrade; from any other context a notification that opens the
 * upgrade screen stands in for it.
 */
public final class BlockingDialogs {

    public enum Feature {
        APP_BLOCKING,
        APP_MANAGEMENT,
        PASSES
    }

    /** A screen that can't be used while its feature is blocked: it is left when the dialog is declined. */
    public interface Host {
        void navigateHome();
    }

    /** A screen that closes when the dialog is declined. */
    public interface DialogListener {
        void onDismiss();
    }

    /** A screen that turns background alerts on once app blocking is no longer blocked. */
    public interface BlockingDialogListener {
        void onBackgroundAlertsChanged();
    }

    private static final String TAG = "BlockingDialogs";
    private static final int NOTIFICATION_ID = 0x426c6b;

    private BlockingDialogs() {
    }

    public static boolean isBlocked(Feature feature) {
        return !PlanManager.getInstance().isPremiumOrFreemium();
    }

    /** Shows the dialog when the feature is blocked; true when it did. */
    public static boolean showIfBlocked(Context context, Feature feature) {
        if (!isBlocked(feature))
            return false;
        show(context, feature);
        return true;
    }

    /** The dialog on a screen, else the notification. A null feature stands for any feature. */
    public static void show(Context context, Feature feature) {
        android.app.Activity activity = ActivityUtils.getActivity(context);
        if (activity instanceof FragmentActivity) {
            FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
            if (fragmentManager.findFragmentByTag(TAG) == null && !fragmentManager.isStateSaved())
                BlockedDialog.create(feature).show(fragmentManager, TAG);
        } else {
            showNotification(context, feature);
        }
    }

    public static void showNotification(Context context, Feature feature) {
        Intent intent = new Intent(context, PremiumActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent upgrade = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationHelper.getInstance().showOverlayAlternative(TAG, NOTIFICATION_ID,
                ColorRes.notificationColor, ResourceIds2.notificationIcon, null,
                context.getString(R.string.DREAM_UPGRADE_TO_PREMIUM_HEADER),
                context.getString(R.string.DREAM_UPGRADE_TO_PREMIUM_OR_PAID_VPN_PLAN_TO_UNLOCK_THIS_FUNCTION),
                upgrade, context.getString(R.string.SS_UPGRADE_OPT),
                null, null, true, null);
    }

    /** Closes the dialog on a screen, and the notification. */
    public static void dismiss(Context context) {
        android.app.Activity activity = ActivityUtils.getActivity(context);
        if (activity instanceof FragmentActivity) {
            DialogFragment dialog = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(TAG);
            if (dialog != null)
                dialog.dismissAllowingStateLoss();
        }
        NotificationHelper.getInstance().cancelTagged(TAG, NOTIFICATION_ID);
    }

    /**
     * Stays up while the upgrade screen is open above it; when the screen comes back with the
     * feature unblocked it closes by itself.
     */
    public static class BlockedDialog extends DialogFragment {
        private static final String ARG_FEATURE = "feature";

        static BlockedDialog create(Feature feature) {
            BlockedDialog dialog = new BlockedDialog();
            Bundle args = new Bundle();
            if (feature != null)
                args.putString(ARG_FEATURE, feature.name());
            dialog.setArguments(args);
            return dialog;
        }

        private Feature getFeature() {
            String name = getArguments() != null ? getArguments().getString(ARG_FEATURE) : null;
            return name != null ? Feature.valueOf(name) : null;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog dialog = new AlertDialog.Builder(requireContext(), ActivityUtils.DEFAULT_THEME)
                    .setTitle(R.string.DREAM_UPGRADE_TO_PREMIUM_HEADER)
                    .setMessage(R.string.DREAM_UPGRADE_TO_PREMIUM_OR_PAID_VPN_PLAN_TO_UNLOCK_THIS_FUNCTION)
                    .setPositiveButton(R.string.SS_UPGRADE_OPT, null)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            onDeclined();
                        }
                    })
                    .create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface d) {
                    // Set here so that the click leaves the dialog up for the way back.
                    ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                            v -> PremiumActivity.start(requireContext()));
                }
            });
            return dialog;
        }

        @Override
        public void onResume() {
            super.onResume();
            Feature feature = getFeature();
            if (!isBlocked(feature)) {
                dismissAllowingStateLoss();
                if (feature == Feature.APP_BLOCKING && getActivity() instanceof BlockingDialogListener)
                    ((BlockingDialogListener) getActivity()).onBackgroundAlertsChanged();
            }
        }

        @Override
        public void onCancel(@NonNull DialogInterface dialog) {
            super.onCancel(dialog);
            onDeclined();
        }

        private void onDeclined() {
            if (getActivity() instanceof Host)
                ((Host) getActivity()).navigateHome();
            else if (getActivity() instanceof DialogListener)
                ((DialogListener) getActivity()).onDismiss();
        }
    }
}
