/*
 * Watches settings changes through SettingsObserver but passes on only changes of the AppManager
 * language code. The code seen at construction is cached, and onSettingsChanged calls
 * onValueChanged only when a new code differs, comparing null-safely and updating the cache before
 * the call.
 */
package com.opera.max.web;

import android.content.Context;

import com.opera.max.web.UrlUtils;

public abstract class PreferenceWatcher extends SettingsObserver {
    private String currentValue;
    
    public PreferenceWatcher(final Context context) {
        super(context);
        currentValue = AppManager.getInstance(context).getLangCode();
    }
    
    public abstract void onValueChanged(AppManager settings);
    
    @Override
    public void onSettingsChanged(final AppManager appManager) {
        final String preferenceValue = appManager.getLangCode();
        if (!UrlUtils.equalsNullSafe(currentValue, preferenceValue)) {
            currentValue = preferenceValue;
            onValueChanged(appManager);
        }
    }
}
