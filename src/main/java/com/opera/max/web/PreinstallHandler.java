/*
 * Resolves the app's install referrer and OEM customization from a companion preinstall package's
 * content provider, which is read only when the two packages share a signing certificate. A single
 * lazily created instance calls reload when it is built. reload picks a referrer from a fixed
 * chain of sources, stores it, notifies listeners when it changes, and copies it to a file on
 * external storage unless saving is turned off. OEM settings are parsed once and cached until
 * PackageUpdatesReceiver clears them, while branding is queried fresh on each getBranding call.
 * When PreinstallEmulation is active, it replaces the provider for referrer info, branding and
 * settings.
 */
package com.opera.max.web;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;

import com.opera.max.AppConfig;
import com.opera.max.BoostApplication;
import com.opera.max.ui.v2.DebugPreferences;
import app.ui.StringUtils;
import com.opera.max.util.Clock;
import com.opera.max.util.CallbackList;
import com.opera.max.util.FeatureFlags;
import com.opera.max.util.IoUtils;
import com.opera.max.util.ListenerTask;
import com.opera.max.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class PreinstallHandler {
    /**
     * Created by the first getInstance call and kept afterwards; getInstanceIfCreated returns it
     * without creating it, so it can be null before then.
     */
    private static PreinstallHandler instance;

    /**
     * Called after updateReferrer stores a referrer that differs from the previous one.
     */
    public interface Listener {
        void onChanged();
    }

    /**
     * Adapts a Listener into a ListenerTask so CallbackList can dispatch it; runTask only forwards
     * to onChanged.
     */
    private static class Notifier extends ListenerTask<Listener> {
        public Notifier(Listener listener) {
            super(listener);
        }

        @Override
        protected void runTask() {
            getListener().onChanged();
        }
    }

    /**
     * Appended to the preinstall package name to form the provider authority used in every content
     * URI in this class.
     */
    private static final String authoritySuffix = FeatureFlags.PREINSTALL_AUTHORITY_SUFFIX;
    private final CallbackList<Listener, Notifier> listeners = new CallbackList<Listener, Notifier>();

    private final Context context;
    /**
     * Computed once in the constructor from the installer package name; getReferrer returns it
     * whenever no referrer has been resolved.
     */
    private final String defaultReferrer;

    /**
     * True when loadReferrerInfo returned any info, meaning the preinstall package exists and
     * shares a signature, or emulation supplied info; set only by reload.
     */
    private boolean installed;
    /**
     * Last resolved referrer, possibly null; reload falls back to this value when every other
     * source is empty.
     */
    private String referrer;
    // saveReferrer: false if referrer should not be kept on external storage
    private boolean saveReferrer = true;
    /**
     * Comes from the provider's oem_branding_enabled column and gates getBranding, getSettings and
     * the static is...Disabled helpers.
     */
    private boolean brandingEnabled;
    /**
     * Cache built lazily by getSettings and dropped only by clearCachedSettings; reload leaves it
     * untouched, so a change in brandingEnabled is reflected only after the cache is cleared.
     */
    private OemSettings settings;

    public static PreinstallHandler getInstance() {
        return getInstance(BoostApplication.getContext());
    }

    /**
     * Each static helper of this form returns true only when branding is enabled and the matching
     * OEM flag is exactly "true"; the first call may run the provider queries in getSettings.
     */
    public static boolean isSavingsSwitchOnMobileDisabled() {
        PreinstallHandler preinstallHandler = PreinstallHandler.getInstance();
        return preinstallHandler.isBrandingEnabled() && preinstallHandler.getSettings().disableSavingsSwitchOnMobile;
    }

    public static boolean isBlockedAppsDisabled() {
        PreinstallHandler preinstallHandler = PreinstallHandler.getInstance(BoostApplication.getContext());
        return preinstallHandler.isBrandingEnabled() && preinstallHandler.getSettings().disableBlockedApps;
    }

    public static boolean isPrivacyDisabled() {
        PreinstallHandler preinstallHandler = PreinstallHandler.getInstance();
        return preinstallHandler.isBrandingEnabled() && preinstallHandler.getSettings().disablePrivacy;
    }

    public static boolean isVipModeDisabled() {
        PreinstallHandler preinstallHandler = PreinstallHandler.getInstance();
        return preinstallHandler.isBrandingEnabled() && preinstallHandler.getSettings().disableVipMode;
    }

    public static boolean isServiceDeactivationNotificationDisabled() {
        PreinstallHandler preinstallHandler = PreinstallHandler.getInstance();
        return preinstallHandler.isBrandingEnabled() && preinstallHandler.getSettings().disableServiceDeactivationNotification;
    }

    public static boolean isServiceActivationNotificationDisabled() {
        PreinstallHandler preinstallHandler = PreinstallHandler.getInstance();
        return preinstallHandler.isBrandingEnabled() && preinstallHandler.getSettings().disableServiceActivationNotification;
    }

    /**
     * Returns null when branding is disabled, and also when the provider gave no shortcut list.
     */
    public static List<String> getWebviewShortcutsFor() {
        PreinstallHandler preinstallHandler = PreinstallHandler.getInstance();
        return preinstallHandler.isBrandingEnabled()? preinstallHandler.getSettings().webviewShortcutsFor : null;
    }

    private PreinstallHandler(Context context) {
        this.context = context.getApplicationContext();

        // Asks the package manager which package installed this app; the result can be null or
        // empty, for example for sideloaded installs.
        String installerPackageName = this.context.getPackageManager().getInstallerPackageName(this.context.getPackageName());
        if (StringUtils.isEmpty(installerPackageName)) {
            // With no known installer, a fixed referrer without a campaign parameter is used.
            defaultReferrer = "utm_medium=aso&utm_source=google_play";
        } else {
            // One specific installer name is mapped to a short source token; any other is used as
            // is. For example, installer "a.b.store" gives
            // "utm_medium=aso&utm_source=a.b.store&utm_campaign=installer".
            String source = "com.android.vending".equals(installerPackageName)? "google_play" : installerPackageName;
            defaultReferrer = "utm_medium=aso&utm_source=" + source + "&utm_campaign=installer";
        }

        // Fills the referrer, branding and install fields before getInstance hands the instance
        // out.
        reload();
    }

    public static String getPreinstallPackageName() {
        return "com.opera.max.preinstall";
    }

    /**
     * Class-level lock, so concurrent first calls create exactly one instance; the context
     * argument matters only on that first call.
     */
    public static synchronized PreinstallHandler getInstance(Context context) {
        if (instance == null) {
            instance = new PreinstallHandler(context);
        }

        return instance;
    }

    public static synchronized PreinstallHandler getInstanceIfCreated() {
        return instance;
    }

    /**
     * For example, a referrer of null or "" returns defaultReferrer, while "utm_source=x" is
     * returned unchanged.
     */
    public synchronized String getReferrer() {
        return StringUtils.isEmpty(referrer)? defaultReferrer : referrer;
    }

    public void addListener(Listener listener) {
        listeners.add(new Notifier(listener));
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private synchronized String getStoredReferrer() {
        return referrer;
    }

    /**
     * Reads the referrer under the lock, then writes outside it. Unlike reload, this overwrites
     * the file without comparing it to the current contents. It does nothing when saving is off or
     * the referrer is empty.
     */
    public void persistReferrer() {
        String referrerToSave = getStoredReferrer();

        if (shouldSaveReferrer() && !StringUtils.isEmpty(referrerToSave)) {
            writeReferrerFile(referrerToSave);
        }
    }

    public synchronized boolean isBrandingEnabled() {
        return brandingEnabled;
    }

    public synchronized boolean isInstalled() {
        return installed;
    }

    /**
     * Notifies listeners only when the value actually changes. Null and empty are compared through
     * StringUtils.equals.
     */
    private void updateReferrer(String newReferrer) {
        if (!StringUtils.equals(referrer, newReferrer)) {
            referrer = newReferrer;
            // Listeners are notified only after the field holds the new value, so a listener that
            // calls getReferrer sees it.
            listeners.notifyListeners();
        }
    }

    private synchronized boolean shouldSaveReferrer() {
        return saveReferrer;
    }

    /**
     * Sources are tried in order: provider, AppConfig.REFERRER, external file, ReferrerReceiver,
     * then the previous value. The first non-empty one wins. Everything runs under the instance
     * lock, including the provider queries and file I/O.
     */
    public synchronized void reload() {
        ReferrerInfo info = loadReferrerInfo(context);

        String newReferrer = (info == null? null : info.referrer);
        brandingEnabled = (info == null? false : info.brandingEnabled);
        // The debug preference forces false. With no info the default is true. Otherwise the
        // provider's do_not_save_referrer decides, so "true" there gives false.
        saveReferrer = (DebugPreferences.referrerFileDisabled? false : (info == null? true : !info.doNotSaveReferrer));
        installed = (info == null? false : true);

        // Fall back to the configured referrer
        if (StringUtils.isEmpty(newReferrer)) {
            newReferrer = AppConfig.REFERRER;
        }

        // The file is consulted only when saving is allowed, so a provider that forbids saving
        // also prevents a previously written file from being used.
        if (saveReferrer && StringUtils.isEmpty(newReferrer)) {
            // If there was no referrer from the preinstall check the referrer file on external storage
            newReferrer = readReferrerFile();
        }

        if (StringUtils.isEmpty(newReferrer)) {
            // If there was no referrer from the preinstall or from the file, try to get one from package install
            newReferrer = ReferrerReceiver.getReferrer(context);
        }

        if (StringUtils.isEmpty(newReferrer)) {
            // If none of the other places were successful, use the previous one stored in the cache
            newReferrer = getStoredReferrer();
        }

        // Assigns the field and notifies listeners only if the value actually changed.
        updateReferrer(newReferrer);

        // Finally, write the referrer to the file if it differs from the saved one
        if (saveReferrer) {
            // Comparing with the file first avoids rewriting identical content on every reload;
            // readReferrerFile returns null when the file is missing, so a first run always
            // writes.
            if (!StringUtils.isEmpty(newReferrer) && !StringUtils.equals(newReferrer, readReferrerFile())) {
                writeReferrerFile(newReferrer);
            }
        }
    }

    /**
     * The next getSettings call rebuilds the settings from the provider, or from emulation, using
     * the current brandingEnabled.
     */
    private synchronized void clearCachedSettings() {
        settings = null;
    }

    private static ReferrerInfo loadReferrerInfo(Context context) {
        // Under emulation, the provider and the signature check are bypassed entirely.
        return PreinstallEmulation.isActive()? PreinstallEmulation.getReferrerInfo(context) : loadReferrerInfoFromProvider(context);
    }

    private static ReferrerInfo loadReferrerInfoFromProvider(Context context) {
        // Check that com.opera.max.preinstall has the proper signature before trying to access it
        PackageInfo prePI = null;
        PackageInfo oemPI = null;
        try {
            // Both lookups share one try block: if the preinstall package is absent, the method
            // returns null and reload marks the app as not installed.
            prePI = context.getPackageManager().getPackageInfo("com.opera.max.preinstall", PackageManager.GET_SIGNATURES);
            oemPI = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        Collection<String> oemSignatures = Clock.getSignatures(oemPI);
        Collection<String> preSignatures = Clock.getSignatures(prePI);
        // retainAll reduces oemSignatures to the signatures the two packages have in common; an
        // empty result means they share no certificate and the provider is not queried.
        oemSignatures.retainAll(preSignatures);
        if (oemSignatures.size() == 0) {
            Logger.log("PreinstallHandler", "com.opera.max.preinstall invalid signature");
            return null;
        }

        String referrer = null;
        boolean brandingEnabled = false;
        boolean doNotSaveReferrer = false;

        Uri uriReferrer = Uri.parse("content://com.opera.max.preinstall" + authoritySuffix + "/referrer");

        Cursor cursor = context.getContentResolver().query(uriReferrer, null, null, null, null);
        if (cursor != null) {
            // Only the first row is read; any later rows are ignored.
            if (cursor.moveToFirst()) {
                String value;
                int column = cursor.getColumnIndex("Referrer");
                if (column != -1) {
                    referrer = cursor.getString(column);
                }
                column = cursor.getColumnIndex("oem_branding_enabled");
                if (column != -1) {
                    value = cursor.getString(column);
                    // Only the exact string "true" enables branding; "TRUE", "1" or null leave it
                    // false.
                    brandingEnabled = value != null && value.equals("true");
                }
                column = cursor.getColumnIndex("do_not_save_referrer");
                if (column != -1) {
                    value = cursor.getString(column);
                    doNotSaveReferrer = value != null && value.equals("true");
                }
            }
        } else {
            // A null cursor still produces a non-null ReferrerInfo with a null referrer, so the
            // package counts as installed even when its provider cannot be queried.
            referrer = null;
        }
        if (referrer == null) {
            Logger.log("PreinstallHandler", "com.opera.max.preinstall: failed to get referrer");
        }
        if (cursor != null) {
            cursor.close();
        }

        // Constructor order is referrer, brandingEnabled, doNotSaveReferrer.
        return new ReferrerInfo(referrer, brandingEnabled, doNotSaveReferrer);
    }

    private static String getReferrerDirectory() {
        // The external storage root plus "/tmp"; reading and writing both depend on external
        // storage being available.
        return Environment.getExternalStorageDirectory() + "/tmp";
    }

    private static String readReferrerFile() {
        String result = null;
        File referrerFile = new File(getReferrerDirectory(), "opera_max_preinstall_referrer");
        if (referrerFile.exists()) {
            Scanner scanner = null;
            try {
                scanner= new Scanner(referrerFile);
                // The \Z delimiter makes next() return the whole file as one token, and trim drops
                // trailing whitespace such as a final newline; an empty file throws
                // NoSuchElementException, which is logged, leaving null.
                scanner.useDelimiter("\\Z");
                result = scanner.next().trim();
            } catch (FileNotFoundException e1) {
                Logger.logException("PreinstallHandler", e1);
            } catch (IllegalStateException e) {
                Logger.logException("PreinstallHandler", e);
            } catch (NoSuchElementException e2) {
                Logger.logException("PreinstallHandler", e2);
            } finally {
                if (scanner != null) {
                    scanner.close();
                }
            }
        }

        return result;
    }

    private static void writeReferrerFile(String referrer) {
        File referrerDir = new File(getReferrerDirectory());
        if (!referrerDir.exists()) {
            // The result of mkdirs is not checked; if the directory is still missing, FileWriter
            // throws IOException, which is logged below.
            referrerDir.mkdirs();
        }

        File referrerFile = new File(referrerDir, "opera_max_preinstall_referrer");
        FileWriter fileWriter = null;
        try {
            // FileWriter truncates an existing file, so the file holds only the latest referrer.
            fileWriter = new FileWriter(referrerFile);
            fileWriter.write(referrer);
        } catch (IOException e) {
            Logger.logException("PreinstallHandler", e);
        }
        if (fileWriter != null) {
            try {
                fileWriter.close();
            } catch (IOException e) {
                Logger.logException("PreinstallHandler", e);
            }
        }
    }

    /**
     * Not cached: each call runs three provider queries plus an image load while holding the
     * instance lock.
     */
    public synchronized OemBranding getBranding() {
        OemBranding branding;
        if (!brandingEnabled) {
            // With branding disabled, an empty branding is returned whose getters all return null.
            branding = new OemBranding();
        } else if (PreinstallEmulation.isActive()) {
            branding = PreinstallEmulation.getBranding();
        } else {
            Integer color = null;
            Map<String, String> strings = null;
            Map<String, Integer> drawableResourceIds = null;

            // Load the color
            Uri uriColor = Uri.parse("content://com.opera.max.preinstall" + authoritySuffix + "/oem_branding");
            Cursor cursor = context.getContentResolver().query(uriColor, null, null, null, null);
            if (cursor != null
                    && cursor.moveToFirst()) {

                int column = cursor.getColumnIndex("oem_branding_color");
                // A null column leaves color null, which getColor passes on so callers can tell
                // that no colour was set.
                if (column != -1 && !cursor.isNull(column)) {
                    color = cursor.getInt(column);
                }
            }
            if (cursor != null) {
                cursor.close();
            }


            // Load the strings
            Uri uriStrings = Uri.parse("content://com.opera.max.preinstall" + authoritySuffix + "/oem_strings");
            cursor = context.getContentResolver().query(uriStrings, null, null, null, null);
            if (cursor != null
                    && cursor.moveToFirst()) {

                int nameColumn = cursor.getColumnIndex("oem_branding_string_name");
                int valueColumn = cursor.getColumnIndex("oem_branding_string_value");
                if (nameColumn != -1 && valueColumn != -1) {
                    // Each row is one name/value pair; a repeated name keeps the value from the
                    // later row. The map stays null when the cursor has no rows or lacks either
                    // column.
                    do {
                        String name = cursor.getString(nameColumn);
                        String value = cursor.getString(valueColumn);
                        if (strings == null) {
                            strings = new HashMap<>();
                        }
                        strings.put(name, value);
                    } while (cursor.moveToNext());
                }
            }
            if (cursor != null) {
                cursor.close();
            }


            // Load the drawable resources
            Uri uriDrawables = Uri.parse("content://com.opera.max.preinstall" + authoritySuffix + "/oem_drawable_rsc");
            cursor = context.getContentResolver().query(uriDrawables, null, null, null, null);
            if (cursor != null
                    && cursor.moveToFirst()) {

                int nameColumn = cursor.getColumnIndex("oem_branding_drawable_rsc_name");
                int valueColumn = cursor.getColumnIndex("oem_branding_drawable_rsc_value");
                if (nameColumn != -1 && valueColumn != -1) {
                    do {
                        String name = cursor.getString(nameColumn);
                        // Resource ids are read as ints; a null value in the cursor is not
                        // distinguished from other values here.
                        int value = cursor.getInt(valueColumn);
                        if (drawableResourceIds == null) {
                            drawableResourceIds = new HashMap<>(2);
                        }
                        drawableResourceIds.put(name, value);
                    } while (cursor.moveToNext());
                }
            }
            if (cursor != null) {
                cursor.close();
            }


            // Load the logo image
            Drawable logo = loadBrandingImage(context, "oem_branding_logo");

            // Any part that could not be loaded is passed as null.
            branding = new OemBranding(strings, logo, color, drawableResourceIds);
        }
        return branding;
    }

    public synchronized OemSettings getSettings() {
        // Emulated settings are taken only when the cache is empty, so they are cached like
        // provider-based settings.
        if (PreinstallEmulation.isActive() && settings == null) {
            settings = PreinstallEmulation.getSettings();
        }

        if (settings == null) {
            Map<String, String> values = new HashMap<>();

            // With branding disabled, the map stays empty, so every flag takes its default. That
            // result is cached until clearCachedSettings runs.
            if (brandingEnabled) {
                // Queries a single URI and reads only the first row of its cursor.
                for (Uri uri: new Uri[] { Uri.parse("content://com.opera.max.preinstall" + authoritySuffix + "/oem_branding") }) {
                    Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
                    if (cursor != null
                            && cursor.moveToFirst()) {

                        putCursorString(cursor, values, "oem_flag_disable_blocked_apps");
                        putCursorString(cursor, values, "oem_flag_disable_fre");
                        putCursorString(cursor, values, "oem_branding_flag_master_notification_default_disabled");
                        putCursorString(cursor, values, "oem_flag_disable_rate_us");
                        putCursorString(cursor, values, "oem_flag_disable_savings_switch_on_mobile");
                        putCursorString(cursor, values, "oem_flag_disable_notification_opt_in");
                        putCursorString(cursor, values, "oem_flag_disconnect_when_sim_unready");
                        putCursorString(cursor, values, "oem_flag_show_extreme_image_quality_savings");
                        putCursorString(cursor, values, "oem_default_image_quality_on_mobile");
                        putCursorString(cursor, values, "oem_default_video_quality_on_mobile");
                        putCursorString(cursor, values, "oem_default_audio_quality_on_mobile");
                        putCursorString(cursor, values, "oem_default_image_quality_on_wifi");
                        putCursorString(cursor, values, "oem_default_video_quality_on_wifi");
                        putCursorString(cursor, values, "oem_default_audio_quality_on_wifi");
                        putCursorString(cursor, values, "oem_default_fg_polling_interval");
                        putCursorString(cursor, values, "oem_timer_expire_time");
                        putCursorString(cursor, values, "oem_branding_flag_enable_qs_mobile");
                        putCursorString(cursor, values, "oem_branding_flag_enable_qs_all_savings");
                        putCursorString(cursor, values, "oem_branding_flag_enable_qs_covert");
                        putCursorString(cursor, values, "oem_branding_flag_vip_mode_state_default");
                        putCursorString(cursor, values, "oem_branding_flag_default_savings_mobile");
                        putCursorString(cursor, values, "oem_branding_flag_default_savings_wifi");
                        putCursorString(cursor, values, "oem_branding_flag_default_privacy");
                        putCursorString(cursor, values, "oem_flag_disable_privacy");
                        putCursorString(cursor, values, "oem_flag_disable_vip_mode");
                        putCursorString(cursor, values, "oem_flag_disable_service_deactivation_notification");
                        putCursorString(cursor, values, "oem_flag_disable_service_activation_notification");
                        putCursorString(cursor, values, "oem_branding_create_webview_shortcuts_for");
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            settings = new OemSettings(values);
        }

        return settings;
    }

    /**
     * Missing or null columns leave the key absent, so OemSettings applies its default for that
     * key.
     */
    private static void putCursorString(Cursor cursor, Map<String, String> values, String columnName) {
        int column = cursor.getColumnIndex(columnName);
        if (column != -1 && !cursor.isNull(column)) {
            values.put(columnName, cursor.getString(column));
        }
    }

    /**
     * Reads the named image from the provider's image path. Any failure, including a missing
     * provider or entry, yields null instead of an exception.
     */
    private static Drawable loadBrandingImage(Context context, String name) {
        Uri uri = Uri.parse("content://com.opera.max.preinstall" + authoritySuffix + "/image/" + name);
        ContentResolver contentResolver = context.getContentResolver();
        InputStream resourceStream = null;
        try {
            resourceStream = contentResolver.openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(resourceStream);
            // decodeStream returns null for data it cannot decode, which also yields a null
            // drawable.
            return bitmap != null? new BitmapDrawable(context.getResources(), bitmap) : null;
        } catch (Exception e) {
            // Just return null on all errors
            return null;
        } finally {
            IoUtils.closeQuietly(resourceStream);
        }
    }

    /**
     * Immutable result of one provider read. The constructor takes brandingEnabled before
     * doNotSaveReferrer, unlike the field order, so callers must pass them in that order.
     */
    public static class ReferrerInfo {
        public final String referrer;
        public final boolean doNotSaveReferrer;
        public final boolean brandingEnabled;

        public ReferrerInfo(String referrer, boolean brandingEnabled, boolean doNotSaveReferrer) {
            this.referrer = referrer;
            this.doNotSaveReferrer = doNotSaveReferrer;
            this.brandingEnabled = brandingEnabled;
        }
    }

    /**
     * Typed view of the raw key/value strings. Plain booleans are true only for the exact string
     * "true", while Boolean fields are null when the key is absent or holds any other value.
     */
    public static class OemSettings {
        private final Map<String, String> values;

        public final boolean disableBlockedApps;
        public final boolean disableFre;
        public final boolean masterNotificationDefaultDisabled;
        public final boolean disableRateUs;
        public final boolean disableSavingsSwitchOnMobile;
        public final boolean disableNotificationOptIn;
        public final boolean disconnectWhenSimUnready;
        public final Boolean showExtremeImageQualitySavings;
        public final int defaultImageQualityOnMobile;
        public final int defaultVideoQualityOnMobile;
        public final int defaultAudioQualityOnMobile;
        public final int defaultImageQualityOnWifi;
        public final int defaultVideoQualityOnWifi;
        public final int defaultAudioQualityOnWifi;
        public final boolean enableQsMobile;
        public final boolean enableQsAllSavings;
        public final boolean enableQsCovert;
        public final Boolean vipModeStateDefault;
        public final Boolean defaultSavingsMobile;
        public final Boolean defaultSavingsWifi;
        public final Boolean defaultPrivacy;
        public final boolean disablePrivacy;
        public final boolean disableVipMode;
        public final boolean disableServiceDeactivationNotification;
        public final boolean disableServiceActivationNotification;
        public final List<String> webviewShortcutsFor;
        public final long timerExpireTime;

        public OemSettings(Map<String, String> values) {
            this.values = values;

            disableBlockedApps = StringUtils.equals(values.get("oem_flag_disable_blocked_apps"), "true");
            disableFre = StringUtils.equals(values.get("oem_flag_disable_fre"), "true");
            masterNotificationDefaultDisabled = StringUtils.equals(values.get("oem_branding_flag_master_notification_default_disabled"), "true");
            disableRateUs = StringUtils.equals(values.get("oem_flag_disable_rate_us"), "true");
            disableSavingsSwitchOnMobile = StringUtils.equals(values.get("oem_flag_disable_savings_switch_on_mobile"), "true");
            disableNotificationOptIn = StringUtils.equals(values.get("oem_flag_disable_notification_opt_in"), "true");
            disconnectWhenSimUnready = StringUtils.equals(values.get("oem_flag_disconnect_when_sim_unready"), "true");
            showExtremeImageQualitySavings = parseTriState(values.get("oem_flag_show_extreme_image_quality_savings"), "true", "false");
            // Quality levels default to 3 when the key is absent or not an integer: "2" gives 2,
            // "abc" or null gives 3.
            defaultImageQualityOnMobile = getInt("oem_default_image_quality_on_mobile", 3);
            defaultVideoQualityOnMobile = getInt("oem_default_video_quality_on_mobile", 3);
            defaultAudioQualityOnMobile = getInt("oem_default_audio_quality_on_mobile", 3);
            defaultImageQualityOnWifi = getInt("oem_default_image_quality_on_wifi", 3);
            defaultVideoQualityOnWifi = getInt("oem_default_video_quality_on_wifi", 3);
            defaultAudioQualityOnWifi = getInt("oem_default_audio_quality_on_wifi", 3);
            enableQsMobile = StringUtils.equals(values.get("oem_branding_flag_enable_qs_mobile"), "true");
            enableQsAllSavings = StringUtils.equals(values.get("oem_branding_flag_enable_qs_all_savings"), "true");
            enableQsCovert = StringUtils.equals(values.get("oem_branding_flag_enable_qs_covert"), "true");
            vipModeStateDefault = parseTriState(values.get("oem_branding_flag_vip_mode_state_default"), "true", "false");
            defaultSavingsMobile = parseTriState(values.get("oem_branding_flag_default_savings_mobile"), "true", "false");
            defaultSavingsWifi = parseTriState(values.get("oem_branding_flag_default_savings_wifi"), "true", "false");
            defaultPrivacy = parseTriState(values.get("oem_branding_flag_default_privacy"), "true", "false");
            disablePrivacy = StringUtils.equals(values.get("oem_flag_disable_privacy"), "true");
            disableVipMode = StringUtils.equals(values.get("oem_flag_disable_vip_mode"), "true");
            disableServiceDeactivationNotification = StringUtils.equals(values.get("oem_flag_disable_service_deactivation_notification"), "true");
            disableServiceActivationNotification = StringUtils.equals(values.get("oem_flag_disable_service_activation_notification"), "true");
            webviewShortcutsFor = parseStringList(values.get("oem_branding_create_webview_shortcuts_for"), null);
            // Example mapping: absent or unparsable gives -1, "0" or "-5" gives 0, and "3600"
            // gives 3600.
            Long oemVal = parseLong(values.get("oem_timer_expire_time"), null);
            if (oemVal == null) {
                timerExpireTime = -1;
            } else if(oemVal <= 0) {
                timerExpireTime = 0;
            } else {
                timerExpireTime = oemVal;
            }
        }

        /**
         * For example, with pos "true" and neg "false": "true" gives TRUE, "false" gives FALSE,
         * and null, "yes" or "True" give null.
         */
        public Boolean parseTriState(String value, String pos, String neg) {
            Boolean result = null;
            if (StringUtils.equals(value, pos)) {
                result = true;
            } else if (StringUtils.equals(value, neg)) {
                result = false;
            }
            return result;
        }

        public int getInt(String name, int defaultValue) {
            return parseInt(values.get(name), defaultValue);
        }

        /**
         * Returns the default on null or on any text Integer.parseInt rejects, including values
         * outside the int range.
         */
        private int parseInt(String value, int defaultValue) {
            int result = defaultValue;

            if (value != null) {
                try {
                    result = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    // Keep the default
                }
            }

            return result;
        }

        /**
         * Same as parseInt but for long, and the default may itself be null, which lets the caller
         * detect a missing or bad value.
         */
        private Long parseLong(String value, Long defaultValue) {
            Long result = defaultValue;

            if (value != null) {
                try {
                    result = Long.parseLong(value);
                } catch (NumberFormatException e) {
                    // Keep the default
                }
            }

            return result;
        }

        /**
         * Splits on commas through StringUtils.split. For example, "a,b" is split into its parts,
         * while a null value with a null default returns null.
         */
        private List<String> parseStringList(String value, String defaultValue) {
            // Check if the value is null, if null use the default instead
            String parsedString = (value != null) ? value : defaultValue;

            // If the parsedString is not null then split the String by commas and return list
            return parsedString != null ? StringUtils.split(parsedString, ',', false) : null;
        }
    }


    /**
     * Immutable holder for OEM branding. Every getter returns null for data the provider did not
     * supply.
     */
    public static class OemBranding {
        private final Map<String, String> strings;
        private final Drawable logo;
        private final Integer color;
        private final Map<String, Integer> drawableResourceIds;

        /**
         * Empty branding used when branding is disabled.
         */
        public OemBranding() {
            strings = null;
            logo = null;
            color = null;
            drawableResourceIds = null;
        }

        public OemBranding(Map<String, String> strings, Drawable logo,
                           Integer color, Map<String, Integer> drawableResourceIds) {
            this.strings = strings;
            this.logo = logo;
            this.color = color;
            this.drawableResourceIds = drawableResourceIds;
        }

        public String getString(String resourceName) {
            return strings == null? null : strings.get(resourceName);
        }

        /**
         * Uses the app's own string resource only when no OEM string exists for that name; an
         * empty OEM string is still returned as is.
         */
        public String getStringOrResource(Context context, String resourceName, int fallbackResourceId) {
            final String oemString = strings == null? null : strings.get(resourceName);
            if (oemString == null) {
                return context.getResources().getString(fallbackResourceId);
            }
            return oemString;
        }

        public Integer getDrawableResourceId(String resourceName) {
            return drawableResourceIds == null? null : drawableResourceIds.get(resourceName);
        }

        public Integer getColor() {
            return color;
        }
    }

    public static class PackageUpdatesReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For package broadcasts, the data URI's scheme-specific part is the package name, so
            // only events about the preinstall package pass. Under emulation, these events are
            // ignored.
            if (intent.getData() != null && !PreinstallEmulation.isActive() && StringUtils.equals(getPreinstallPackageName(), intent.getData().getSchemeSpecificPart())) {
                PreinstallHandler preinstallHandler = PreinstallHandler.getInstance(context);
                if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)
                        || intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
                    // Only an install or an update of the preinstall package re-reads the
                    // provider; other matching actions just clear the settings cache.
                    preinstallHandler.reload();
                }
                // Runs after reload, so the next getSettings rebuilds the settings using the
                // freshly loaded brandingEnabled.
                preinstallHandler.clearCachedSettings();
            }
        }
    }
}
