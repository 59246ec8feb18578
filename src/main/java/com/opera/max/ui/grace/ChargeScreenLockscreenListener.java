package com.opera.max.ui.grace;

import com.opera.max.ui.lockscreen.LockScreenWallpapers;

/**
 * Refreshes the held activity's switches whenever the lock screen wallpaper changes.
 */
public final class ChargeScreenLockscreenListener implements LockScreenWallpapers.WallpaperListener {
    public final ChargeScreenSettingsActivity activity;

    public ChargeScreenLockscreenListener(ChargeScreenSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged() {
        ChargeScreenSettingsActivity.refreshToggles(activity);
    }
}
