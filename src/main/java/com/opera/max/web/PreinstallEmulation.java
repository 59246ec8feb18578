package com.opera.max.web;

import android.content.Context;

import com.opera.max.BoostApplication;

import java.util.HashMap;

/**
 * Debug emulation of the preinstall package. While the debug preference "preinstall_emulation"
 * is set, PreinstallHandler takes these values instead of querying the package: branding on, no
 * referrer that may be saved, no branded resources and the default of every OEM setting.
 */
final class PreinstallEmulation {
    private PreinstallEmulation() {
    }

    static boolean isActive() {
        return BoostApplication.getAppContext().getSharedPreferences("com.opera.max.debug", Context.MODE_PRIVATE)
                .getBoolean("preinstall_emulation", false);
    }

    static PreinstallHandler.ReferrerInfo getReferrerInfo(Context context) {
        return new PreinstallHandler.ReferrerInfo(null, true, true);
    }

    static PreinstallHandler.OemBranding getBranding() {
        return new PreinstallHandler.OemBranding();
    }

    static PreinstallHandler.OemSettings getSettings() {
        return new PreinstallHandler.OemSettings(new HashMap<>());
    }
}
