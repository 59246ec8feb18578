/*
 * Base for cards about a single app. openApp launches the app by package name and falls back to
 * its store page when it cannot be launched. enableMobileSavings turns on the global mobile
 * savings setting and the app's own flag, and shows a toast only when the global setting was off
 * before.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.Toast;

import androidx.annotation.Keep;

import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.util.Clock;
import com.opera.max.util.IntentUtils;
import com.opera.max.web.AppManager;
import app.ui.ActivityUtils;
import model.UrlUtils;
import res.Strings;

public abstract class AppCardBase extends BaseCard {
    @Keep
    public AppCardBase(Context context) {
        super(context);
    }

    protected void openApp(String packageName) {
        Intent launchIntent = IntentUtils.createLaunchIntent(getContext(), AppManager.getInstance(getContext()), packageName);
        // Goes to the store page when no launch intent exists, or when UrlUtils.lookup finds
        // nothing for the package and Clock.isRestricted is true.
        if (launchIntent == null || (UrlUtils.lookup(packageName) == null && Clock.isRestricted(getContext()))) {
            IntentUtils.openStorePage(getContext(), packageName);
            return;
        }
        try {
            getContext().startActivity(launchIntent);
        } catch (Exception e) {
            IntentUtils.openStorePage(getContext(), packageName);
        }
    }

    protected void enableMobileSavings(String packageName) {
        // Read before the write so the toast below fires only on an off-to-on change of the global
        // setting.
        boolean wasEnabled = AppSettings.getInstance(getContext()).getSetting(AppSettings.SettingKey.MOBILE_SAVINGS);
        AppSettings.getInstance(getContext()).setSetting(AppSettings.SettingKey.MOBILE_SAVINGS, true);
        AppManager.AppInfo appInfo = AppManager.getInstance(getContext()).findAppByPackage(packageName, 0);
        // A package that AppManager cannot find still gets the global setting turned on; only its
        // per-app flag is skipped.
        if (appInfo != null && !appInfo.isMobileSavingsEnabled()) {
            appInfo.setMobileSavingsEnabled(true);
        }
        if (!wasEnabled) {
            // Duration 0 is Toast.LENGTH_SHORT.
            Toast.makeText(ActivityUtils.createThemedContext(getContext()), Strings.mobile_savings_enabled_toast, 0).show();
        }
    }

    public AppCardBase(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
