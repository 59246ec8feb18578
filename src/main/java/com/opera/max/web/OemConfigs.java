/*
 * Builds the branding, flag and referrer values handed to BoostManager, chosen from the edition
 * reported by FeatureFlags. Public-mode builds get default branding; other builds take the brand
 * color from resources as the success color. Flags are stored as strings in a map, and the
 * referrer info always comes with saving disabled.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.res.Resources;

import com.opera.max.BoostApplication;
import com.opera.max.util.FeatureFlags;
import com.opera.max.util.FeatureFlags.Edition;

import java.util.HashMap;
import java.util.Map;
import app.resources.ColorRes;

public abstract class OemConfigs {

    static BoostManager.OemBranding getDefaultBranding() {
        if (FeatureFlags.getEdition().isOemPublicMode()) {
            return new BoostManager.OemBranding();
        } else {
            Context context = BoostApplication.getAppContext();
            Resources resources = context.getResources();

            int colorSuccess = resources.getColor(ColorRes.brandColor);

            return new BoostManager.OemBranding(null, null, colorSuccess, null);
        }
    }

    static BoostManager.OemFlags getOemFlags() {
        Map<String, String> flags = new HashMap<>();
        Edition edition = FeatureFlags.getEdition();

        // The OEM edition is checked first, so it takes precedence over the Go branch. Any other
        // edition gets an empty flag map.
        if (edition.isOemEdition()) {
            flags.put("oem_branding_flag_master_notification_default_disabled", String.valueOf(true));
            flags.put("oem_flag_disable_savings_switch_on_mobile", String.valueOf(true));
            flags.put("oem_flag_disconnect_when_sim_unready", String.valueOf(true));
            // The interval is stored as the string "1000".
            flags.put("oem_default_fg_polling_interval", String.valueOf(1000));
        } else if (!edition.isOemPublicMode() && edition.isGoEdition()) {
            flags.put("oem_branding_flag_master_notification_default_disabled", String.valueOf(true));
            flags.put("oem_default_fg_polling_interval", String.valueOf(1000));
            flags.put("oem_flag_disable_vip_mode", String.valueOf(true));
            flags.put("oem_flag_disable_privacy", String.valueOf(true));
            flags.put("oem_branding_flag_enable_qs_mobile", String.valueOf(false));
        }

        return new BoostManager.OemFlags(flags);
    }

    static BoostManager.ReferrerInfo getOemUtmParams(Context context) {
        String utmParamString;
        // Branding is on unless in public mode, and the built-in referrer is never saved. The Go
        // edition selects its own UTM string.
        boolean brandingEnabled = !FeatureFlags.getEdition().isOemPublicMode();
        boolean doNotSaveReferrer = true;
        // Only the Go-edition check picks the UTM string; every other edition, including public
        // mode, gets the second one.
        if (FeatureFlags.getEdition().isGoEdition())
            utmParamString = "utm_source=oem_vendor_go&utm_campaign=oem_vendor_go&utm_medium=oem";
        else
            utmParamString = "utm_source=oem_vendor_india&utm_campaign=oem_vendor_india&utm_medium=oem";
        return new BoostManager.ReferrerInfo(utmParamString, brandingEnabled, doNotSaveReferrer);
    }

    public static boolean isOemBuild() {
        // True for the OEM and Go editions, and for public mode.
        return FeatureFlags.getEdition().isOemOrGoEdition() || FeatureFlags.getEdition().isOemPublicMode();
    }
}
