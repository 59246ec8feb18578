/*
 * Click listener for one wallpaper grid cell. It holds the adapter and the wallpaper bound to that
 * cell and forwards the tap to LockscreenImageAdapter.onItemClick, which selects that wallpaper's
 * id as an asset in LockScreenWallpapers. bindItem sets a new instance on each bind.
 */
package com.opera.max.ui.grace;

import android.view.View;

import com.opera.max.ui.lockscreen.LockScreenWallpapers;

public final class LockscreenImageClickListener implements View.OnClickListener {
    public final ChargeScreenSettingsActivity.LockscreenImageAdapter adapter;
    public final LockScreenWallpapers.Wallpaper item;

    public LockscreenImageClickListener(ChargeScreenSettingsActivity.LockscreenImageAdapter lockscreenImageAdapter, LockScreenWallpapers.Wallpaper wallpaper) {
        this.adapter = lockscreenImageAdapter;
        this.item = wallpaper;
    }

    @Override
    public final void onClick(View view) {
        ChargeScreenSettingsActivity.LockscreenImageAdapter.onItemClick(this.adapter, this.item, view);
    }
}
