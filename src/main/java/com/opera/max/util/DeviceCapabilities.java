package com.opera.max.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.opera.max.web.PlanManager;
import com.opera.max.web.VpnStateManagerUtils;

import app.ui.ActivityUtils;

/**
 * What this device and the user's plan allow: privacy runs only where the edition and the VPN
 * support it, and turning it on from the privacy switch takes a premium or freemium plan.
 */
public class DeviceCapabilities {

    private static DeviceCapabilities instance;

    public static synchronized DeviceCapabilities getInstance() {
        return instance == null ? instance = new DeviceCapabilities() : instance;
    }

    public static boolean isSupported() {
        return FeatureFlags.getEdition().isSupportedPlatform() && !VpnStateManagerUtils.vpnApiMissing;
    }

    /** Read from the plan the user is on now. */
    public static boolean isUnlocked() {
        return PlanManager.getInstance().isPremiumOrFreemium();
    }

    /**
     * On a plan that doesn't unlock the feature, asks the user to upgrade; onUnlock runs when the
     * user goes on to the upgrade. Returns whether the prompt was shown.
     */
    public static boolean promptUnlockIfNeeded(Context context, final Runnable onUnlock) {
        if (isUnlocked()) {
            return false;
        }
        new AlertDialog.Builder(ActivityUtils.createThemedContext(context))
                .setTitle(ResourceMapper.getSettingsStringId(PromoStringKey.DREAM_UPGRADE_TO_PREMIUM_HEADER))
                .setMessage(ResourceMapper.getSettingsStringId(
                        PromoStringKey.DREAM_UPGRADE_TO_PREMIUM_OR_PAID_VPN_PLAN_TO_UNLOCK_THIS_FUNCTION))
                .setPositiveButton(ResourceMapper.getSettingsStringId(PromoStringKey.SS_UPGRADE_OPT),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onUnlock.run();
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        return true;
    }

    public boolean isOemUdsReady() {
        return FeatureFlags.getInstance().isOemUdsReady();
    }
}
