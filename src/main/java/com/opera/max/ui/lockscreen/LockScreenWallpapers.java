/*
 * Keeps the lock screen's chosen wallpaper as one shared instance and turns that choice into a
 * drawable to show. The choice is a source plus an asset id. The source is the system lock
 * wallpaper, a bundled asset, or a user image file in app storage. The choice is saved in shared
 * preferences and restored on construction, after the asset list is loaded so the saved id can be
 * checked against it. Readiness flags for the system and user sources are recomputed when the
 * client configuration changes, and a source that is no longer usable falls back to the current
 * asset. getCurrentWallpaper loads the image for the chosen source, falls back to the asset and
 * then to a built-in drawable, and keeps the last image in one soft-referenced cache entry.
 */
package com.opera.max.ui.lockscreen;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.JsonReader;

import androidx.core.app.ActivityCompat;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import analytics.AnalyticsParam;

import common.StreamCloser;
import com.opera.max.util.FeatureFlags;
import app.ui.StringUtils;

import res.Drawables;

import com.opera.max.BoostApplication;
import com.opera.max.util.AdTiming;
import com.opera.max.util.ClientConfiguration;
import com.opera.max.util.Clock;
import com.opera.max.util.DrawableHelper;
import com.opera.max.util.IoUtils;
import com.opera.max.util.JSONUtils;
import com.opera.max.util.ListenerTask;
import com.opera.max.util.TimerRegistry;
import app.ui.BitUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.ref.SoftReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class LockScreenWallpapers {
    /**
     * Entry of the asset list: wallpaperId is its key in the wallpapers map, and displayName is
     * the drawable resource entry name that loadAssetDrawable resolves.
     */
    public static class Wallpaper {
        public final String wallpaperId;
        public final String displayName;

        private Wallpaper(String wallpaperId, String displayName) {
            this.wallpaperId = wallpaperId;
            this.displayName = displayName;
        }
    }

    /**
     * Image ready to draw, with the rotation the viewer must apply; id holds the system lock
     * wallpaper id when known and -1 for every other source.
     */
    public static class WallpaperImage {
        /**
         * Compared by hasSystemWallpaperChanged against the current lock wallpaper id; a value of
         * zero or below is never treated as a system id.
         */
        private final int id;
        public final Drawable drawable;
        public final Rotation rotation;

        private WallpaperImage(int id, Drawable drawable, Rotation rotation) {
            this.id = id;
            this.drawable = drawable;
            this.rotation = rotation;
        }

        public enum Rotation {
            None(0),
            R90(90),
            R180(180),
            R270(270);

            Rotation(int degrees) {
                this.degrees = degrees;
            }

            private final int degrees;

            /**
             * Maps the file's EXIF orientation tag to a rotation; any other value, such as normal
             * or mirrored orientations, and any failure to read the file give None.
             */
            private static Rotation readRotation(String filePath) {
                try {
                    int exifOrientation = new ExifInterface(filePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180)
                        return Rotation.R180;
                    else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90)
                        return Rotation.R90;
                    else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270)
                        return Rotation.R270;
                } catch (Throwable e) {
                    // Do nothing
                }
                return Rotation.None;
            }

            /**
             * True for 90 and 270 degrees, where width and height swap once the image is rotated.
             */
            public boolean isQuarterTurn() {
                return this == Rotation.R90 || this == Rotation.R270;
            }

            public int getDegrees() {
                return degrees;
            }

            public boolean isRotated() {
                return this != Rotation.None;
            }
        }
    }

    public interface WallpaperListener {
        void onChanged();
    }

    /**
     * Saved in preferences by ordinal, so reordering these constants would change what saved
     * selections mean.
     */
    public enum WallpaperSource {
        WallpaperSystem,
        WallpaperAssets,
        WallpaperUser;

        /**
         * Returns null for a negative or unknown ordinal, such as the -1 default read by
         * loadPrefs, so the caller can fall back to defaultSource.
         */
        private static WallpaperSource fromOrdinal(int ordinal) {
            if (ordinal >= 0) {
                for (WallpaperSource source : values()) {
                    if (source.ordinal() == ordinal) {
                        return source;
                    }
                }
            }
            return null;
        }

        public boolean isSystem() { return (this == WallpaperSystem); }
        public boolean isUser() { return (this == WallpaperUser); }
    }

    private static final WallpaperSource defaultSource = WallpaperSource.WallpaperAssets;

    /**
     * Both values are null when the feature flag turns off the storage permission;
     * computeSystemReady then stays false, so the system source can never be selected.
     */
    public static final String storagePermission = FeatureFlags.noStoragePermission ? null : Manifest.permission.READ_EXTERNAL_STORAGE;
    public static final Integer permissionRequestCode = !FeatureFlags.noStoragePermission ? 1003 : null;

    private final WallpaperManager wallpaperManager;
    private final SharedPreferences prefs;

    /**
     * Current selection; location is kept even while another source is selected, so falling back
     * through selectCurrent restores the same asset.
     */
    private WallpaperSource source = defaultSource;
    /**
     * Asset id "0" is the default, and after loadWallpaperList it is always present in the map.
     */
    private String location = "0";

    private final Map<String, Wallpaper> wallpapers = new HashMap<>();

    /**
     * Holds one NotifyTask per added listener; notifyChanged runs them all through fireAll.
     */
    private final TimerRegistry dispatcher = new TimerRegistry();

    /**
     * Last results of computeSystemReady and computeUserReady, kept so refreshState can detect a
     * change.
     */
    private boolean systemReady;
    private boolean userReady;

    /**
     * The one cached image, tagged with the source and key it was loaded for: the asset id for
     * assets, the lock wallpaper id for the system, and null for the user file.
     */
    private static class CacheEntry {
        private final WallpaperSource source;
        private final Object value;
        final WallpaperImage image;

        private CacheEntry(WallpaperSource source, Object value, WallpaperImage image) {
            this.source = source;
            this.value = value;
            this.image = image;
        }

        static CacheEntry forSystem(int WallpaperId, WallpaperImage image) {
            return new CacheEntry(WallpaperSource.WallpaperSystem, WallpaperId, image);
        }

        static CacheEntry forAsset(String wallpaperLocation, WallpaperImage image) {
            return new CacheEntry(WallpaperSource.WallpaperAssets, wallpaperLocation, image);
        }

        static CacheEntry forUser(WallpaperImage image) {
            return new CacheEntry(WallpaperSource.WallpaperUser, null, image);
        }

        /**
         * Matches only when the sources agree and the keys are equal for that source: Integers by
         * value, Strings by StringUtils.equals, and for the user source both keys null. Example:
         * an entry cached for asset "2" does not match a lookup for asset "1", so that image is
         * loaded again.
         */
        boolean matches(WallpaperSource source, Object value) {
            if (this.source != source)
                return false;
            switch (source) {
                case WallpaperSystem:
                    return (this.value instanceof Integer && value instanceof Integer && ((Integer)this.value).intValue() == ((Integer)value).intValue());
                case WallpaperAssets:
                    return (this.value instanceof String && value instanceof String && StringUtils.equals((String)this.value, (String)value));
            }
            return (this.value == null && value == null);
        }
    }

    /**
     * Each successful load replaces this entry; the soft reference lets the runtime drop the image
     * when memory runs low.
     */
    private SoftReference<CacheEntry> cache;

    private static LockScreenWallpapers instance;

    public static synchronized LockScreenWallpapers getInstance() {
        if (instance == null)
            instance = new LockScreenWallpapers();
        return instance;
    }

    /**
     * The asset list must load before loadPrefs, because the saved location is checked against it.
     */
    private LockScreenWallpapers() {
        Context appContext = BoostApplication.getAppContext();
        wallpaperManager = WallpaperManager.getInstance(appContext);
        prefs = appContext.getSharedPreferences("com.samsung.max.wallman", Context.MODE_PRIVATE);

        systemReady = computeSystemReady();
        userReady = computeUserReady();

        loadWallpaperList();
        loadPrefs();
    }

    /**
     * apply writes in the background; location is saved even when the source is not an asset.
     */
    private void savePrefs() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("source", source.ordinal())
                .putString("location", location)
                .apply();
    }

    /**
     * Recomputes both readiness flags and rechecks the selection only when one of them flipped;
     * returns whether either flipped.
     */
    private boolean refreshState() {
        boolean changed = false;

        boolean newSystemReady = computeSystemReady();
        if (systemReady != newSystemReady) {
            changed = true;
            systemReady = newSystemReady;
        }

        boolean newUserReady = computeUserReady();
        if (userReady != newUserReady) {
            changed = true;
            userReady = newUserReady;
        }

        if (changed) {
            ensureValidSelection();
        }

        return changed;
    }

    /**
     * Checks only that the file exists, not that it decodes.
     */
    public static boolean hasUserFile() {
        return new File(LockScreenWallpapers.getUserWallpaperPath()).exists();
    }

    public static void refreshInstance(LockScreenWallpapers instance) {
        instance.ifChangedNotify();
    }

    private void ifChangedNotify() {
        if (refreshState()) {
            notifyChanged();
        }
    }

    /**
     * Location is reset to "0" first if it is unknown. A system or user source that can no longer
     * be used is then replaced by the current asset through selectCurrent, which also saves and
     * notifies.
     */
    private void ensureValidSelection() {
        if (wallpapers.get(location) == null) {
            location = "0";
        }

        if (getSource().isSystem() && !isSystemReady()) {
            selectCurrent();
        }

        if (getSource().isUser() &&
                (!isUserReady() || !hasUserFile())) {
            selectCurrent();
        }
    }

    private void loadPrefs() {
        WallpaperSource savedSource = WallpaperSource.fromOrdinal(prefs.getInt("source", -1));
        source = (savedSource != null) ? savedSource : defaultSource;

        String location = prefs.getString("location", null);

        int version = prefs.getInt("preloaded.wallpapers.version", 0);
        // Any stored version other than 1, including the 0 read on first run, triggers the reset
        // once and then records 1.
        if (!BitUtils.areEqual(version, 1)) {
            // Preloaded wallpapers version differs: drop the stored location and
            // reset to the default preloaded wallpaper
            SharedPreferences.Editor editor = prefs.edit();
            if (location != null) {
                editor.remove("location");
            }
            editor.putInt("preloaded.wallpapers.version", 1)
                    .apply();

            this.location = "0";
        } else {
            // An id saved earlier but missing from the current list is replaced by "0" in
            // ensureValidSelection below.
            this.location = (location != null) ? location : "0";
        }

        ensureValidSelection();
    }

    /**
     * Reads the asset file "wallpapers" as a JSON object whose "wallpapers" array holds objects
     * with "id" and "name". A bad entry is skipped on its own, while a parse failure partway keeps
     * the entries read so far.
     */
    private void loadWallpaperList() {
        try (InputStreamReader reader = new InputStreamReader(BoostApplication.getAppContext().getAssets().open("wallpapers"))) {
            String json = IoUtils.readAll(reader);

            // Cleared only after the whole file was read, so a failure to open the file leaves the
            // map unchanged.
            wallpapers.clear();

            JsonReader jsonReader = new JsonReader(new StringReader(json));
            try {
                jsonReader.beginObject();
                while (jsonReader.hasNext()) {
                    String property = jsonReader.nextName();

                    if ("wallpapers".equals(property)) {
                        jsonReader.beginArray();
                        while (jsonReader.hasNext()) {
                            try {
                                Wallpaper wallpaper = parseWallpaper(jsonReader);
                                wallpapers.put(wallpaper.wallpaperId, wallpaper);
                            } catch (Exception e) {
                                e.getMessage();
                            }
                        }
                        jsonReader.endArray();
                    } else {
                        jsonReader.skipValue();
                        new StringBuilder().append("unknown property: ").append(property);
                    }
                }
                jsonReader.endObject();
            } finally {
                StreamCloser.close(jsonReader);
            }
        } catch (Exception e) {
            // Do nothing
        }

        // The list must hold id "0" because it is the default location. Otherwise it is replaced
        // by three built-in entries, ids "0" to "2", named by their drawable resource entry names
        // so loadAssetDrawable can find them again.
        if (wallpapers.isEmpty() || wallpapers.get("0") == null) {
            // Fall back to the built-in wallpapers
            wallpapers.clear();
            Resources res = BoostApplication.getAppContext().getResources();
            int[] ids = new int[] {
                    Drawables.lockscreenWallpaper0,
                    Drawables.lockscreenWallpaper1,
                    Drawables.lockscreenWallpaper2,
            };

            for (int i = 0; i < ids.length; i++) {
                String wallpaperId = String.valueOf(i);
                wallpapers.put(wallpaperId, new Wallpaper(wallpaperId, res.getResourceEntryName(ids[i])));
            }
        }
    }

    private void notifyChanged() {
        dispatcher.fireAll();
    }

    /**
     * Reads one object and skips unknown properties; id and name are then checked with
     * JSONUtils.checkRequired before the entry is built.
     */
    private static Wallpaper parseWallpaper(JsonReader reader) throws IOException {
        String id = null;
        String name = null;

        reader.beginObject();
        while (reader.hasNext()) {
            String property = reader.nextName();

            if ("id".equals(property)) {
                id = JSONUtils.readString(reader);
            } else if ("name".equals(property)) {
                name = JSONUtils.readString(reader);
            } else {
                reader.skipValue();
                new StringBuilder().append("unknown property: ").append(property);
            }
        }

        reader.endObject();

        JSONUtils.checkRequired(id, "Wallpaper", "id");
        JSONUtils.checkRequired(name, "Wallpaper", "name");

        return new Wallpaper(id, name);
    }

    private static class NotifyTask extends ListenerTask<WallpaperListener> {
        NotifyTask(WallpaperListener listener) {
            super(listener);
        }

        @Override
        protected void runTask() {
            getListener().onChanged();
        }
    }

    public void removeListener(WallpaperListener listener) {
        dispatcher.removeByOwner(listener);
    }

    /**
     * Does nothing for a null activity or when the storage permission is turned off; the result
     * comes back to the activity under permissionRequestCode.
     */
    public void requestStoragePermission(Activity activity) {
        if (activity == null)
            return;
        if (storagePermission != null && permissionRequestCode != null)
            ActivityCompat.requestPermissions(activity, new String[] { storagePermission }, permissionRequestCode);
    }

    /**
     * Re-selects the stored asset id, which is how a system or user source is left without
     * changing the asset.
     */
    public void selectCurrent() {
        selectAsset(location);
    }

    /**
     * Ignored only when assets are already the source and the id is the current one or unknown.
     * From any other source the switch always happens, which ensureValidSelection relies on.
     * Otherwise the choice is reported to analytics, saved and broadcast.
     */
    public void selectAsset(String wallpaperId) {
        if (source == WallpaperSource.WallpaperAssets && (StringUtils.equals(location, wallpaperId) ||
                wallpapers.get(wallpaperId) == null)) {
            return;
        }
        Analytics.create(AnalyticsEvent.WALLPAPER_SELECTED)
                .put(AnalyticsParam.TAG, "assets_" + wallpaperId)
                .send();

        source = WallpaperSource.WallpaperAssets;
        location = wallpaperId;
        savePrefs();
        notifyChanged();
    }

    /**
     * A no-op when the system source is already selected or not ready; location is left as it is
     * for a later fallback.
     */
    public void selectSystem() {
        if (source == WallpaperSource.WallpaperSystem || !isSystemReady()) {
            return;
        }
        Analytics.create(AnalyticsEvent.WALLPAPER_SELECTED)
                .put(AnalyticsParam.TAG, "system")
                .send();
        source = WallpaperSource.WallpaperSystem;
        savePrefs();
        notifyChanged();
    }

    /**
     * Besides readiness, the user image file must exist on disk.
     */
    public void selectUser() {
        if (source == WallpaperSource.WallpaperUser || !isUserReady() || !hasUserFile()) {
            return;
        }
        Analytics.create(AnalyticsEvent.WALLPAPER_SELECTED)
                .put(AnalyticsParam.TAG, "user")
                .send();
        source = WallpaperSource.WallpaperUser;
        savePrefs();
        notifyChanged();
    }

    /**
     * Starts following configuration changes. The first refresh notifies only if it has to replace
     * an unusable selection.
     */
    public void register() {
        ClientConfiguration.getInstance().addListener(changeListener);
        refreshState();
    }

    public void unregister() {
        ClientConfiguration.getInstance().removeListener(changeListener);
    }

    public void addListener(WallpaperListener listener) {
        dispatcher.add(new NotifyTask(listener));
    }

    public String getLocation() {
        return location;
    }

    public WallpaperSource getSource() {
        return source;
    }

    /**
     * A view of the map's values, in no defined order.
     */
    public Collection<Wallpaper> getWallpapers() {
        return wallpapers.values();
    }

    /**
     * Tries the chosen source first, and system and user fall back to the current asset. If that
     * also fails, the built-in first wallpaper or plain black is returned, so the result is never
     * null. Example: a system source without storage permission skips loadSystemWallpaper and
     * shows the asset at location.
     */
    public WallpaperImage getCurrentWallpaper() {
        WallpaperImage wallpaperImage;
        switch (source) {
            case WallpaperAssets:
                wallpaperImage = loadAssetWallpaper();
                break;
            case WallpaperSystem:
                wallpaperImage = hasStoragePermission() ? loadSystemWallpaper() : null;
                if (wallpaperImage == null) {
                    wallpaperImage = loadAssetWallpaper();
                }
                break;
            case WallpaperUser:
                wallpaperImage = loadUserWallpaper();
                if (wallpaperImage == null) {
                    wallpaperImage = loadAssetWallpaper();
                }
                break;
            default:
                wallpaperImage = null;
        }

        if (wallpaperImage != null) {
            return wallpaperImage;
        }

        Context appContext = BoostApplication.getAppContext();

        Drawable fallback = DrawableHelper.getDrawable(appContext, Drawables.lockscreenWallpaper0);
        if (fallback == null) {
            fallback = new ColorDrawable(Color.BLACK);
        }

        return new WallpaperImage(-1, fallback, WallpaperImage.Rotation.None);
    }

    /**
     * Looks up the entry's displayName as a drawable resource of this package; returns null for an
     * unknown id, or when getIdentifier gives 0 for a name with no resource.
     */
    public Drawable loadAssetDrawable(String wallpaperId) {
        Drawable drawable = null;
        Wallpaper wallpaper = wallpapers.get(wallpaperId);
        if (wallpaper != null) {
            Context appContext = BoostApplication.getAppContext();

            String drawableName = "drawable/" + wallpaper.displayName;
            Resources res = appContext.getResources();
            String packageName = appContext.getPackageName();
            int id = res.getIdentifier(drawableName, null, packageName);
            if (id != 0) {
                drawable = DrawableHelper.getDrawable(appContext, id);
            }
        }

        return drawable;
    }

    /**
     * Drops the cached user image so the next load reads the file again; a cache holding another
     * source is left alone. The user entry's key is always null, so it cannot tell an old file
     * from a new one by itself.
     */
    public void clearUserCache() {
        CacheEntry entry = getCachedEntry();
        if (entry != null && entry.matches(WallpaperSource.WallpaperUser, null)) {
            cache = null;
        }
    }

    private CacheEntry getCachedEntry() {
        return (cache != null) ? cache.get() : null;
    }

    /**
     * A fixed file name in the app's private files directory.
     */
    public static String getUserWallpaperPath() {
        Context appContext = BoostApplication.getAppContext();
        String path = appContext.getFilesDir().getAbsolutePath();
        return path + File.separatorChar + "samsung_max_user_wallpaper";
    }

    /**
     * A null permission means the feature is off, so the result is false then.
     */
    public boolean hasStoragePermission() {
        return storagePermission != null && Clock.isPermissionGranted(storagePermission);
    }

    public boolean isSystemReady() {
        return systemReady;
    }

    public boolean isUserReady() {
        return userReady;
    }

    /**
     * Needs the storage permission and request code turned on, a wallpaper manager, and the
     * isSystemWallpaperEnabled flag from AdTiming.
     */
    private boolean computeSystemReady() {
        return storagePermission != null &&
                permissionRequestCode != null &&
                wallpaperManager != null &&
                AdTiming.isSystemWallpaperEnabled();
    }

    private boolean computeUserReady() {
        return AdTiming.isUserWallpaperEnabled();
    }

    /**
     * A configuration change may flip either readiness flag, so each one triggers a refresh that
     * notifies listeners only when something changed.
     */
    private final ClientConfiguration.ConfigListener changeListener = new ClientConfiguration.ConfigListener() {
        @Override
        public void onConfigChanged() {
            refreshInstance(LockScreenWallpapers.this);
        }
    };

    /**
     * Returns the cached image when it was loaded for the same asset id, otherwise loads and
     * caches it; null when no drawable is found.
     */
    private WallpaperImage loadAssetWallpaper() {
        CacheEntry entry = getCachedEntry();
        if (entry != null && entry.matches(WallpaperSource.WallpaperAssets, location)) {
            return entry.image;
        }

        Drawable drawable = loadAssetDrawable(location);
        if (drawable != null) {
            WallpaperImage image = new WallpaperImage(-1, drawable, WallpaperImage.Rotation.None);
            cache = new SoftReference<>(CacheEntry.forAsset(location, image));
            return image;
        }

        return null;
    }

    /**
     * True only when the image carries a positive system id, the platform is API 24 or later, and
     * the current lock wallpaper id differs; missing data or any error gives false.
     */
    boolean hasSystemWallpaperChanged(WallpaperImage image) {
        if (image == null) {
            return false;
        }
        if (image.id <= 0) {
            return false;
        }
        if (wallpaperManager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }

        try {
            if (image.id != wallpaperManager.getWallpaperId(WallpaperManager.FLAG_LOCK))
                return true;
        } catch (Throwable e) {
            // Do nothing
        }
        return false;
    }

    /**
     * Returns null without storage permission. The lock wallpaper id is read before the cache
     * check; before API 24 it stays -1, so an earlier system entry cached with -1 is reused.
     * Loading decodes the lock wallpaper file and uses getFastDrawable when that gives nothing.
     */
    private WallpaperImage loadSystemWallpaper() {
        int wallpaperId = -1;
        Drawable drawable = null;
        if (wallpaperManager != null) {
            if (!hasStoragePermission()) {
                return null;
            }

            // getWallpaperId and getWallpaperFile exist only from API 24; a failure here leaves
            // the id at -1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    wallpaperId = wallpaperManager.getWallpaperId(WallpaperManager.FLAG_LOCK);
                } catch (Throwable e) {
                    // Do nothing
                }
            }

            CacheEntry entry = getCachedEntry();
            if (entry != null && entry.matches(WallpaperSource.WallpaperSystem, wallpaperId)) {
                return entry.image;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try (ParcelFileDescriptor pfd = wallpaperManager.getWallpaperFile(WallpaperManager.FLAG_LOCK)) {
                    if (pfd != null) {
                        Bitmap bitmap = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor());
                        if (bitmap != null) {
                            drawable = new BitmapDrawable(BoostApplication.getAppContext().getResources(), bitmap);
                        }
                    }
                } catch (Throwable e) {
                    // Do nothing
                }
            }

            // Also reached before API 24, and when no lock wallpaper file or bitmap was obtained.
            if (drawable == null) {
                try {
                    drawable = wallpaperManager.getFastDrawable();
                } catch (Throwable e) {
                    // Do nothing
                }
            }
        }

        if (drawable != null) {
            // Storing the id with the image lets hasSystemWallpaperChanged compare it later.
            WallpaperImage image = new WallpaperImage(wallpaperId, drawable, WallpaperImage.Rotation.None);
            cache = new SoftReference<>(CacheEntry.forSystem(wallpaperId, image));
            return image;
        }

        return null;
    }

    /**
     * The rotation comes from the file's EXIF data unless the feature flag says to ignore it. Any
     * failure to read or decode gives null, and getCurrentWallpaper then falls back to the asset.
     */
    private WallpaperImage loadUserWallpaper() {
        CacheEntry entry = getCachedEntry();
        if (entry != null && entry.matches(WallpaperSource.WallpaperUser, null)) {
            return entry.image;
        }

        try {
            String path = getUserWallpaperPath();
            WallpaperImage.Rotation rotation = FeatureFlags.ignoreExifOrientation ? WallpaperImage.Rotation.None : WallpaperImage.Rotation.readRotation(path);
            Drawable drawable = Drawable.createFromPath(path);
            if (drawable != null) {
                WallpaperImage image = new WallpaperImage(-1, drawable, rotation);
                cache = new SoftReference<>(CacheEntry.forUser(image));
                return image;
            }
        } catch (Throwable e) {
            // Do nothing
        }

        return null;
    }
}
