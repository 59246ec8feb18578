package com.opera.max;

import android.app.WallpaperManager;
import android.graphics.drawable.Drawable;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in: Robolectric's own WallpaperManager shadow names a class of a newer SDK than the
 * one the tests run on, so WallpaperManager can't load. This device has no wallpaper set.
 */
@Implements(WallpaperManager.class)
public class ShadowWallpaperManager {
    @Implementation
    protected int getWallpaperId(int which) { return -1; }

    @Implementation
    protected ParcelFileDescriptor getWallpaperFile(int which) { return null; }

    @Implementation
    protected Drawable getFastDrawable() { return null; }
}
