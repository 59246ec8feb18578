/*
 * Holds the app-wide singleton that reads partner settings from a separately installed preinstall
 * package through its content provider, or from OemConfigs in OEM builds. refresh gathers a
 * ReferrerInfo, decides whether branding is on and whether the referrer may be saved, then picks a
 * referrer through a fallback chain, notifying registered Callbacks when it changes and mirroring
 * it to a file on external storage. getOemFlags parses a flag table into an OemFlags object that
 * stays cached until the preinstall package changes, while getOemBranding queries strings, color,
 * drawables and logo afresh on each call. Instance state is guarded by the object's monitor, and
 * the static helpers reach it through getInstance.
 */
package com.opera.max.web;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;

import com.opera.max.util.FeatureFlags;
import com.opera.max.util.IoUtils;
import app.ui.StringUtils;

import resources.Keys;

import com.opera.max.BoostApplication;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.util.Clock;
import com.opera.max.util.ListenerTask;
import com.opera.max.util.Logger;
import com.opera.max.util.Preconditions;
import com.opera.max.util.FeatureFlags;
import com.opera.max.util.TimerRegistry;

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

public class BoostManager {

	/**
	 * Typed view of a string-to-string flag table. Plain boolean fields are true only when the
	 * value equals "true"; Boolean fields stay null when the value is neither "true" nor "false";
	 * int fields fall back to defaults when the value is absent or unparsable. The raw map is kept
	 * so getIntOrDefault can read keys that have no field of their own.
	 */
	public static class OemFlags {
		private final Map values;

		public final boolean disableBlockedApps;
		public final boolean disableFre;
		public final boolean masterNotificationDefaultDisabled;
		public final boolean disableRateUs;
		public final boolean disableSavingsSwitchOnMobile;
		public final boolean disableNotificationOptIn;
		public final boolean disconnectWhenSimUnready;
		/**
		 * Null when the value is neither "true" nor "false", so an unset choice can be told apart
		 * from an explicit false; the other Boolean fields below follow the same rule.
		 */
		public final Boolean showExtremeImageQualitySavings;
		public final int defaultImageQualityMobile;
		public final int defaultVideoQualityMobile;
		public final int defaultAudioQualityMobile;
		public final int defaultImageQualityWifi;
		public final int defaultVideoQualityWifi;
		public final int defaultAudioQualityWifi;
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
		/**
		 * Comma-separated entries of the shortcut key, or null when the key is absent.
		 */
		public final List webviewShortcutsFor;
		/**
		 * Set to -1 when the key is absent or unparsable, otherwise to the parsed value clamped to
		 * at least 0: "3600" gives 3600 and "-5" gives 0.
		 */
		public final long timerExpireTime;

		public OemFlags(Map values) {
			this.values = values;
			disableBlockedApps = StringUtils.equals((String) values.get("oem_flag_disable_blocked_apps"), "true");
			disableFre = StringUtils.equals((String) values.get("oem_flag_disable_fre"), "true");
			masterNotificationDefaultDisabled = StringUtils.equals((String) values.get("oem_branding_flag_master_notification_default_disabled"), "true");
			disableRateUs = StringUtils.equals((String) values.get("oem_flag_disable_rate_us"), "true");
			disableSavingsSwitchOnMobile = StringUtils.equals((String) values.get("oem_flag_disable_savings_switch_on_mobile"), "true");
			disableNotificationOptIn = StringUtils.equals((String) values.get("oem_flag_disable_notification_opt_in"), "true");
			disconnectWhenSimUnready = StringUtils.equals((String) values.get("oem_flag_disconnect_when_sim_unready"), "true");
			showExtremeImageQualitySavings = parseBoolean((String) values.get("oem_flag_show_extreme_image_quality_savings"), "true", "false");
			defaultImageQualityMobile = parseIntOrDefault(
				(String) values.get("oem_default_image_quality_on_mobile"),
				AppSettings.defaultImageQualityMobile);
			defaultVideoQualityMobile = parseIntOrDefault(
				(String) values.get("oem_default_video_quality_on_mobile"),
				AppSettings.defaultVideoQualityMobile);
			defaultAudioQualityMobile = parseIntOrDefault(
				(String) values.get("oem_default_audio_quality_on_mobile"),
				3);
			defaultImageQualityWifi = parseIntOrDefault(
				(String) values.get("oem_default_image_quality_on_wifi"),
				AppSettings.defaultImageQualityWifi);
			defaultVideoQualityWifi = parseIntOrDefault(
				(String) values.get("oem_default_video_quality_on_wifi"),
				AppSettings.defaultVideoQualityWifi);
			defaultAudioQualityWifi = parseIntOrDefault(
				(String) values.get("oem_default_audio_quality_on_wifi"),
				3);
			enableQsMobile = StringUtils.equals((String) values.get("oem_branding_flag_enable_qs_mobile"), "true");
			enableQsAllSavings = StringUtils.equals((String) values.get("oem_branding_flag_enable_qs_all_savings"), "true");
			enableQsCovert = StringUtils.equals((String) values.get("oem_branding_flag_enable_qs_covert"), "true");
			vipModeStateDefault = parseBoolean((String) values.get("oem_branding_flag_vip_mode_state_default"), "true", "false");
			defaultSavingsMobile = parseBoolean((String) values.get("oem_branding_flag_default_savings_mobile"), "true", "false");
			defaultSavingsWifi = parseBoolean((String) values.get("oem_branding_flag_default_savings_wifi"), "true", "false");
			defaultPrivacy = parseBoolean((String) values.get("oem_branding_flag_default_privacy"), "true", "false");
			disablePrivacy = StringUtils.equals((String) values.get("oem_flag_disable_privacy"), "true");
			disableVipMode = StringUtils.equals((String) values.get("oem_flag_disable_vip_mode"), "true");
			disableServiceDeactivationNotification = StringUtils.equals((String) values.get("oem_flag_disable_service_deactivation_notification"), "true");
			disableServiceActivationNotification = StringUtils.equals((String) values.get("oem_flag_disable_service_activation_notification"), "true");
			webviewShortcutsFor = splitList((String) values.get("oem_branding_create_webview_shortcuts_for"), null);
			Long parsedTimerExpireTime = parseLongOrNull((String) values.get("oem_timer_expire_time"), null);
			if (parsedTimerExpireTime != null) {
				timerExpireTime = parsedTimerExpireTime.longValue() > 0 ? parsedTimerExpireTime.longValue() : 0;
			}
			else {
				timerExpireTime = -1;
			}
		}

		/**
		 * Returns the parsed int, or defaultValue for null or for text that Integer.parseInt
		 * rejects: "12" gives 12, while "12a" gives defaultValue.
		 */
		private int parseIntOrDefault(String str, int defaultValue) {
			if (str != null) {
				try {
					return Integer.parseInt(str);
				}
				catch (NumberFormatException nfe) {}
			}
			return defaultValue;
		}

		/**
		 * Works like parseIntOrDefault but returns a boxed long, so a null default can signal
		 * absence; the constructor relies on this to tell a missing expire time (-1) from a zero
		 * one (0).
		 */
		private Long parseLongOrNull(String str, Long defaultValue) {
			if (str != null) {
				try {
					return Long.parseLong(str);
				}
				catch (NumberFormatException nfe) {}
			}
			return defaultValue;
		}

		/**
		 * Splits on commas with StringUtils.split; when both str and defaultValue are null, the
		 * result is null rather than an empty list.
		 */
		private List splitList(String str, String defaultValue) {
			if (str == null) {
				str = defaultValue;
			}
			return str != null ? StringUtils.split(str, ',', false) : null;
		}

		/**
		 * Tri-state parse that returns TRUE for trueValue, FALSE for falseValue and null for any
		 * other value.
		 */
		public Boolean parseBoolean(String str, String trueValue, String falseValue) {
			if (StringUtils.equals(str, trueValue)) {
				return Boolean.TRUE;
			}
			else if (StringUtils.equals(str, falseValue)) {
				return Boolean.FALSE;
			}
			return null;
		}

		/**
		 * Reads keys without a dedicated field, such as the polling interval that getOemFlags
		 * copies into the table.
		 */
		public int getIntOrDefault(String key, int defaultValue) {
			return parseIntOrDefault((String) values.get(key), defaultValue);
		}
	}

	/**
	 * Partner strings, logo, color and drawable resource table. The no-argument form leaves all
	 * four null, and getOemBranding returns it when branding is off.
	 */
	public static class OemBranding {
		private final Map strings;
		private final Drawable logo;
		private final Integer color;
		private final Map drawableResources;

		public OemBranding() {
			strings = null;
			logo = null;
			color = null;
			drawableResources = null;
		}

		public OemBranding(Map strings, Drawable logo, Integer color, Map drawableResources) {
			this.strings = strings;
			this.logo = logo;
			this.color = color;
			this.drawableResources = drawableResources;
		}

		/**
		 * Null when the provider supplied no color.
		 */
		public Integer getColor() {
			return color;
		}
	}

	/**
	 * Adapts a Callback to the ListenerTask kept in timerRegistry. The callback is passed as owner
	 * so removeListener can find the task by it, and runTask casts it back to call onChanged.
	 */
	private static class CallbackTask extends ListenerTask {

		public CallbackTask(BoostManager.Callback owner) {
			super(owner);
		}

		@Override
		protected void runTask() {
			((BoostManager.Callback) getListener()).onChanged();
		}
	}

	/**
	 * Appended to the provider authority in every content URI this class builds.
	 */
	private static final String authoritySuffix = FeatureFlags.authoritySuffix;

	private static BoostManager instance;

	private final TimerRegistry timerRegistry;
	private final Context appContext;
	private final String utmParams;
	/**
	 * Current referrer, changed only through setReferrer.
	 */
	private String referrer;
	/**
	 * Copied from the ReferrerInfo on each refresh; false when no info was available.
	 */
	private boolean oemBrandingEnabled;
	/**
	 * False in sandbox builds or when the preinstall asks not to save the referrer; it gates both
	 * reading and writing the referrer file.
	 */
	private boolean mayPersistReferrer;
	/**
	 * True whenever the last refresh obtained a ReferrerInfo.
	 */
	private boolean preinstallPresent;
	/**
	 * Parsed flags, built lazily by getOemFlags and dropped by clearOemFlags.
	 */
	private OemFlags oemFlagsCache;

	/**
	 * Watches the preinstall package. An add or replace re-reads its referrer info, and every
	 * event for that package, removal included, drops the cached flags so the next getOemFlags
	 * queries again.
	 */
	private PackageChangeMonitor.PackageListener packageListener = new PackageChangeMonitor.PackageListener() {
		@Override
		public void onPackageEvent(String intent, String packageName, boolean fullUninstall) {
			if (StringUtils.equals("com.opera.max.preinstall", packageName)) {
				if ("android.intent.action.PACKAGE_ADDED".equals(intent) || "android.intent.action.PACKAGE_REPLACED".equals(intent)) {
					refresh();
				}
				clearOemFlags();
			}
		}
	};

	public static class ReferrerInfo {
		public final String referrer;
		public final boolean doNotSaveReferrer;
		public final boolean oemBrandingEnabled;

		public ReferrerInfo(String referrer, boolean oemBrandingEnabled, boolean doNotSaveReferrer) {
			this.referrer = referrer;
			this.doNotSaveReferrer = doNotSaveReferrer;
			this.oemBrandingEnabled = oemBrandingEnabled;
		}
	}

	public interface Callback {
		public void onChanged();
	}

	/**
	 * Keeps the application context rather than the caller's, derives utmParams from the
	 * installer, registers the package listener outside OEM builds, and runs a first refresh so
	 * state is filled before getInstance returns.
	 */
	private BoostManager(Context context) {
		timerRegistry = new TimerRegistry();

		mayPersistReferrer = true;
		appContext = context.getApplicationContext();
		String installer = appContext.getPackageManager().getInstallerPackageName(
			appContext.getPackageName());
		if (!StringUtils.isEmpty(installer)) {
			// For example, installer "com.android.vending" gives
			// "utm_medium=aso&utm_source=google_play&utm_campaign=installer", while no installer
			// gives the same medium and source without the campaign.
			if ("com.android.vending".equals(installer)) {
				installer = "google_play";
			}
			utmParams = "utm_medium=aso&utm_source=" + installer + "&utm_campaign=installer";
		}
		else {
			utmParams = "utm_medium=aso&utm_source=google_play";
		}

		if (!OemConfigs.isOemBuild())
			PackageChangeMonitor.getInstance().addListener(packageListener);
		refresh();
	}

	/**
	 * Creates the directory if needed and overwrites the file with the referrer. Write and close
	 * failures are logged rather than thrown, and the writer is closed even when the write failed.
	 */
	private static void writeReferrerFile(String referrer) {
		File dir = new File(getStorageDir());
		if (!dir.exists()) {
			dir.mkdirs();
		}

		File referrerFile = new File(dir, "opera_max_preinstall_referrer");

		FileWriter writer = null;
		try {
			writer = new FileWriter(referrerFile);
			writer.write(referrer);
		}
		catch (IOException ioe) {
			Logger.error("PreinstallHandler", ioe);
		}

		if (writer != null) {
			try {
				writer.close();
			}
			catch (IOException ioe) {
				Logger.error("PreinstallHandler", ioe);
			}
		}
	}

	/**
	 * Copies one column of the current row into values, skipping columns the cursor lacks and NULL
	 * cells, so OemFlags sees those keys as absent and applies its defaults.
	 */
	private static void putColumn(Cursor cursor, Map values, String column) {
		int columnIndex = cursor.getColumnIndex(column);
		if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
			values.put(column, cursor.getString(columnIndex));
		}
	}

	public static BoostManager getInstance() {
		return getInstance(BoostApplication.getAppContext());
	}

	/**
	 * A synchronized getter, so callers without the lock, such as persistReferrer, read the latest
	 * value.
	 */
	private synchronized boolean mayPersistReferrer() {
		return mayPersistReferrer;
	}

	/**
	 * Shared by writeReferrerFile and readReferrerFile so that both use the same location under
	 * external storage.
	 */
	private static String getStorageDir() {
		return Environment.getExternalStorageDirectory() + "/tmp";
	}

	/**
	 * Opens an image path under the preinstall provider and decodes it. Returns null when the
	 * stream cannot be opened, decoding yields no bitmap, or anything throws; the stream is closed
	 * in every case.
	 */
	private static Drawable loadImage(Context context, String path) {
		ContentResolver contentResolver = context.getContentResolver();
		Uri uri = Uri.parse("content://com.opera.max.preinstall" + authoritySuffix
			+ "/image/" + path);
		InputStream stream = null;
		BitmapDrawable drawable = null;
		try {
			stream = contentResolver.openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(stream);
			if (bitmap != null) {
				drawable = new BitmapDrawable(context.getResources(), bitmap);
			}
		}
		catch (Exception ignored) {
		}
		finally {
			IoUtils.close(stream);
		}
		return drawable;
	}

	/**
	 * Lazily creates the single instance. The class lock makes concurrent first calls share one
	 * object, and the context passed on later calls is ignored.
	 */
	public static synchronized BoostManager getInstance(Context context) {
		if (instance == null) {
			instance = new BoostManager(context);
		}
		return instance;
	}

	private synchronized String getReferrer() {
		return referrer;
	}

	/**
	 * OEM builds take the info from OemConfigs, while other builds ask the preinstall package; a
	 * null result means no usable info, which refresh treats as no preinstall.
	 */
	private static ReferrerInfo readReferrerInfo(Context context) {
		ReferrerInfo referrerInfo = null;
		if (OemConfigs.isOemBuild()) {
			referrerInfo = OemConfigs.getOemUtmParams(context);
		}
		else {
			referrerInfo = queryReferrerInfo(context);
		}
		return referrerInfo;
	}

	/**
	 * Reads the whole file as one token, because the \\Z delimiter matches only at the end of
	 * input, and trims it; returns null when the file does not exist. Errors such as an empty file
	 * with no token are logged, and the failure is then passed to Preconditions.check.
	 */
	private static String readReferrerFile() {
		String referrer = null;
		File referrerFile = new File(getStorageDir(), "opera_max_preinstall_referrer");
		if (referrerFile.exists()) {
			Scanner scanner = null;
			boolean failed = false;
			try {
				scanner = new Scanner(referrerFile);
				scanner.useDelimiter("\\Z");
				referrer = scanner.next().trim();
			}
			catch (FileNotFoundException e) {
				Logger.error("PreinstallHandler", e);
				failed = true;
			}
			catch (IllegalStateException e) {
				Logger.error("PreinstallHandler", e);
				failed = true;
			}
			catch (NoSuchElementException e) {
				Logger.error("PreinstallHandler", e);
				failed = true;
			}
			finally {
				Preconditions.check(!failed);
				if (scanner != null) {
					scanner.close();
				}
			}
		}
		return referrer;
	}

	/**
	 * Returns null when either package is missing or when the two share no signature, so settings
	 * come only from a package signed like the app itself. Otherwise it reads just the first row
	 * of the referrer table; each column is optional, and the two flags count as true only for the
	 * exact text "true".
	 */
	private static ReferrerInfo queryReferrerInfo(Context context) {
		PackageInfo preinstallPackage;
		PackageInfo contextPackage = null;

		try {
			preinstallPackage = context.getPackageManager().getPackageInfo(
				"com.opera.max.preinstall", PackageManager.GET_SIGNATURES);
			contextPackage = context.getPackageManager().getPackageInfo(
				context.getPackageName(), PackageManager.GET_SIGNATURES);
		}
		catch (PackageManager.NameNotFoundException e) {
			return null;
		}

		Collection preinstallSignatures = Clock.getSignatures(preinstallPackage);
		Collection contextSignatures = Clock.getSignatures(contextPackage);
		// retainAll keeps in contextSignatures only the entries also found in
		// preinstallSignatures, leaving their intersection.
		contextSignatures.retainAll(preinstallSignatures);
		if (contextSignatures.size() == 0) {
			Logger.debug("PreinstallHandler", "com.opera.max.preinstall invalid signature");
			return null;
		}

		String referrer = null;
		boolean oemBrandingEnabled = false;
		boolean doNotSaveReferrer = false;
		Uri uri = Uri.parse("content://com.opera.max.preinstall" + authoritySuffix
			+ "/referrer");
		Cursor cursor = context.getContentResolver().query(uri, null, null, null,
			null);
		if (cursor != null && cursor.moveToFirst()) {
			int referrerColumnIndex = cursor.getColumnIndex("Referrer");
			if (referrerColumnIndex != -1) {
				referrer = cursor.getString(referrerColumnIndex);
			}

			int oemBrandingEnabledIndex = cursor.getColumnIndex("oem_branding_enabled");
			if (oemBrandingEnabledIndex != -1) {
				String value = cursor.getString(oemBrandingEnabledIndex);
				oemBrandingEnabled = (value != null && value.equals("true"));
			}

			int doNotSaveReferrerIndex = cursor.getColumnIndex("do_not_save_referrer");
			if (doNotSaveReferrerIndex != -1) {
				String value = cursor.getString(doNotSaveReferrerIndex);
				doNotSaveReferrer = (value != null && value.equals("true"));
			}
		}

		// An info object is still returned with a null referrer, so refresh keeps the branding
		// flags and moves on to its fallbacks.
		if (referrer == null) {
			Logger.debug("PreinstallHandler",
				"com.opera.max.preinstall: failed to get referrer");
		}

		if (cursor != null) {
			cursor.close();
		}

		return new ReferrerInfo(referrer, oemBrandingEnabled, doNotSaveReferrer);
	}

	/**
	 * Null unless branding is on; even with branding on, it is null when the flags carry no
	 * shortcut list.
	 */
	public static List getWebviewShortcuts() {
		BoostManager boostManager = getInstance();
		return boostManager.isOemBrandingEnabled() ? boostManager.getOemFlags().webviewShortcutsFor : null;
	}

	/**
	 * This helper and the similar ones below return true only when branding is on and the matching
	 * flag equals "true".
	 */
	public static boolean isBlockedAppsDisabled() {
		BoostManager boostManager = getInstance(BoostApplication.getAppContext());
		return boostManager.isOemBrandingEnabled() && boostManager.getOemFlags().disableBlockedApps;
	}

	public static boolean isSavingsSwitchDisabledOnMobile() {
		BoostManager manager = getInstance();
		return manager.isOemBrandingEnabled() && manager.getOemFlags().disableSavingsSwitchOnMobile;
	}

	public static boolean isPrivacyDisabled() {
		BoostManager manager = getInstance();
		return manager.isOemBrandingEnabled() && manager.getOemFlags().disablePrivacy;
	}

	public static boolean isServiceActivationNotificationDisabled() {
		BoostManager manager = getInstance();
		return manager.isOemBrandingEnabled() && manager.getOemFlags().disableServiceActivationNotification;
	}

	public static boolean isServiceDeactivationNotificationDisabled() {
		BoostManager manager = getInstance();
		return manager.isOemBrandingEnabled() && manager.getOemFlags().disableServiceDeactivationNotification;
	}

	public static boolean isVipModeDisabled() {
		BoostManager manager = getInstance();
		return manager.isOemBrandingEnabled() && manager.getOemFlags().disableVipMode;
	}

	/**
	 * Called from the package listener; the next getOemFlags rebuilds the cache.
	 */
	private synchronized void clearOemFlags() {
		oemFlagsCache = null;
	}

	/**
	 * Updates only on a real change and then calls fireAll on the registry that holds the
	 * CallbackTasks, so listeners are told about changes but not about repeated equal values. It
	 * is called from refresh, which holds the lock.
	 */
	private void setReferrer(String referrer) {
		if (!StringUtils.equals(this.referrer, referrer)) {
			this.referrer = referrer;
			timerRegistry.fireAll();
		}
	}

	/**
	 * Writes the current referrer to the file when saving is allowed and the referrer is
	 * non-empty; unlike refresh, it writes even if the file already holds the same text.
	 */
	public void persistReferrer() {
		String referrer = getReferrer();
		if (mayPersistReferrer() && !StringUtils.isEmpty(referrer)) {
			writeReferrerFile(referrer);
		}
	}

	/**
	 * Runs under the lock. It resets the branding, persistence and presence state from fresh info,
	 * picks a referrer, notifies listeners through setReferrer, then rewrites the file only when
	 * the file holds something else. Example: with no info, an empty built-in referrer and a saved
	 * file holding "x", saving is allowed outside sandbox builds, so the file supplies "x" and is
	 * not rewritten.
	 */
	public synchronized void refresh() {
		ReferrerInfo referrerInfo = readReferrerInfo(appContext);
		String referrer = referrerInfo == null ? null : referrerInfo.referrer;
		oemBrandingEnabled = referrerInfo == null ? false : referrerInfo.oemBrandingEnabled;
		mayPersistReferrer = !FeatureFlags.sandbox && !(referrerInfo != null && referrerInfo.doNotSaveReferrer);
		preinstallPresent = referrerInfo != null;

		// Fall back to the built-in referrer, the saved file, the install referrer and finally the current value
		if (StringUtils.isEmpty(referrer)) {
			referrer = Keys.REFERRER;
		}

		// The saved file is consulted only when saving is allowed, so a do-not-save request also
		// ignores any earlier file.
		if (mayPersistReferrer() && StringUtils.isEmpty(referrer)) {
			referrer = readReferrerFile();
		}

		if (StringUtils.isEmpty(referrer)) {
			referrer = ReferrerReceiver.getReferrer(appContext);
		}

		if (StringUtils.isEmpty(referrer)) {
			// getReferrer still returns the value from the previous refresh at this point, so an
			// empty result never clears a known referrer.
			referrer = getReferrer();
		}

		setReferrer(referrer);

		// Comparing with the file first avoids rewriting identical content on every refresh.
		if (mayPersistReferrer() && !StringUtils.isEmpty(referrer) && !StringUtils.equals(referrer, readReferrerFile())) {
			writeReferrerFile(referrer);
		}
	}

	/**
	 * The callback runs when setReferrer sees a changed referrer; pass the same Callback to
	 * removeListener to stop this.
	 */
	public void addListener(Callback listener) {
		timerRegistry.add(new CallbackTask(listener));
	}

	/**
	 * Builds a fresh object on each call with no caching: three provider queries plus the logo
	 * load. A missing table leaves stringTable or resourceTable null rather than empty, and a
	 * missing or NULL color column leaves color null.
	 */
	public synchronized OemBranding getOemBranding() {
		if (!oemBrandingEnabled) {
			return new OemBranding();
		}
		if (OemConfigs.isOemBuild()) {
			return OemConfigs.getDefaultBranding();
		}

		Map stringTable = null;
		Map resourceTable = null;
		String authoritySuffix = BoostManager.authoritySuffix;
		Drawable logo = null;
		Integer color = null;

		// Query the OEM branding values
		Uri uri = Uri.parse("content://com.opera.max.preinstall" + authoritySuffix
			+ "/oem_branding");
		Cursor cursor = appContext.getContentResolver().query(uri, null, null, null,
			null);
		if (cursor != null && cursor.moveToFirst()) {
			int colorIndex = cursor.getColumnIndex("oem_branding_color");

			if (colorIndex != -1 && !cursor.isNull(colorIndex)) {
				color = cursor.getInt(colorIndex);
			}
		}
		if (cursor != null) {
			cursor.close();
		}

		// Query the OEM string values
		uri = Uri.parse("content://com.opera.max.preinstall" + authoritySuffix
			+ "/oem_strings");
		cursor = appContext.getContentResolver().query(uri, null, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			int nameIndex = cursor.getColumnIndex("oem_branding_string_name");
			int valueIndex = cursor.getColumnIndex("oem_branding_string_value");

			if (nameIndex != -1 && valueIndex != -1) {
				// A later row with the same name overwrites an earlier one in the table.
				do {
					String name = cursor.getString(nameIndex);
					String value = cursor.getString(valueIndex);

					if (stringTable == null) {
						stringTable = new HashMap();
					}
					stringTable.put(name, value);

				} while (cursor.moveToNext());
			}
		}

		if (cursor != null) {
			cursor.close();
		}

		// Query the OEM drawable resources
		uri = Uri.parse("content://com.opera.max.preinstall" + BoostManager.authoritySuffix
			+ "/oem_drawable_rsc");
		cursor = appContext.getContentResolver().query(uri, null, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			int nameIndex = cursor.getColumnIndex("oem_branding_drawable_rsc_name");
			int valueIndex = cursor.getColumnIndex("oem_branding_drawable_rsc_value");

			if (nameIndex != -1 && valueIndex != -1) {
				do {
					String name = cursor.getString(nameIndex);
					int value = cursor.getInt(valueIndex);

					if (resourceTable == null) {
						resourceTable = new HashMap(2);
					}
					resourceTable.put(name, value);

				} while (cursor.moveToNext());
			}
		}

		if (cursor != null) {
			cursor.close();
		}

		logo = loadImage(appContext, "oem_branding_logo");

		return new OemBranding(stringTable, logo, color, resourceTable);
	}

	/**
	 * OEM builds fill the cache from OemConfigs; if that returns null, the provider path runs
	 * instead. The provider is queried only when branding is on, and with branding off an empty
	 * table yields all defaults. Either way the result stays cached until clearOemFlags.
	 */
	public synchronized OemFlags getOemFlags() {
		if (OemConfigs.isOemBuild()) {
			if (oemFlagsCache == null) {
				oemFlagsCache = OemConfigs.getOemFlags();
			}
		}

		if (oemFlagsCache == null) {
			// Query the OEM flag values
			Map flagTable = new HashMap();
			if (oemBrandingEnabled) {
				Uri uri = Uri.parse("content://com.opera.max.preinstall" + authoritySuffix
					+ "/oem_branding");
				Cursor cursor = appContext.getContentResolver().query(uri, null, null, null,
					null);
				if (cursor != null && cursor.moveToFirst()) {
					putColumn(cursor, flagTable, "oem_flag_disable_blocked_apps");
					putColumn(cursor, flagTable, "oem_flag_disable_fre");
					putColumn(cursor, flagTable, "oem_branding_flag_master_notification_default_disabled");
					putColumn(cursor, flagTable, "oem_flag_disable_rate_us");
					putColumn(cursor, flagTable, "oem_flag_disable_savings_switch_on_mobile");
					putColumn(cursor, flagTable, "oem_flag_disable_notification_opt_in");
					putColumn(cursor, flagTable, "oem_flag_disconnect_when_sim_unready");
					putColumn(cursor, flagTable, "oem_flag_show_extreme_image_quality_savings");
					putColumn(cursor, flagTable, "oem_default_image_quality_on_mobile");
					putColumn(cursor, flagTable, "oem_default_video_quality_on_mobile");
					putColumn(cursor, flagTable, "oem_default_audio_quality_on_mobile");
					putColumn(cursor, flagTable, "oem_default_image_quality_on_wifi");
					putColumn(cursor, flagTable, "oem_default_video_quality_on_wifi");
					putColumn(cursor, flagTable, "oem_default_audio_quality_on_wifi");
					putColumn(cursor, flagTable, "oem_default_fg_polling_interval");
					putColumn(cursor, flagTable, "oem_timer_expire_time");
					putColumn(cursor, flagTable, "oem_branding_flag_enable_qs_mobile");
					putColumn(cursor, flagTable, "oem_branding_flag_enable_qs_all_savings");
					putColumn(cursor, flagTable, "oem_branding_flag_enable_qs_covert");
					putColumn(cursor, flagTable, "oem_branding_flag_vip_mode_state_default");
					putColumn(cursor, flagTable, "oem_branding_flag_default_savings_mobile");
					putColumn(cursor, flagTable, "oem_branding_flag_default_savings_wifi");
					putColumn(cursor, flagTable, "oem_branding_flag_default_privacy");
					putColumn(cursor, flagTable, "oem_flag_disable_privacy");
					putColumn(cursor, flagTable, "oem_flag_disable_vip_mode");
					putColumn(cursor, flagTable, "oem_flag_disable_service_deactivation_notification");
					putColumn(cursor, flagTable, "oem_flag_disable_service_activation_notification");
					putColumn(cursor, flagTable, "oem_branding_create_webview_shortcuts_for");
				}
				if (cursor != null) {
					cursor.close();
				}
			}
			oemFlagsCache = new OemFlags(flagTable);
		}
		return oemFlagsCache;
	}

	/**
	 * Falls back to the installer-derived utmParams while no referrer is known.
	 */
	public synchronized String getEffectiveReferrer() {
		return StringUtils.isEmpty(referrer) ? utmParams : referrer;
	}

	public synchronized boolean isOemBrandingEnabled() {
		return oemBrandingEnabled;
	}

	/*
	 * The boost: the partner (OEM branded) preinstall, whose flags and defaults then apply.
	 */
	public static boolean isEnabled() {
		return getInstance().isOemBrandingEnabled();
	}

	/**
	 * Same result as isEnabled, as are the aliases that follow.
	 */
	public static boolean isBoostEnabled() {
		return isEnabled();
	}

	public static boolean isBoostActive() {
		return isEnabled();
	}

	public static boolean isBoostRunning() {
		return isEnabled();
	}

	public static boolean isActive() {
		return isEnabled();
	}

	/** The partner's flags apply: the preinstall turned branding on. */
	public boolean isConfigured() {
		return isOemBrandingEnabled();
	}

	/** The partner turned privacy protection off. */
	public static boolean isRestricted() {
		return isPrivacyDisabled();
	}

	/** The preinstall package's provider answered. */
	public static boolean isReady() {
		// Locks the instance, the same monitor refresh holds while it sets preinstallPresent; in
		// OEM builds the value reflects whether OemConfigs returned info.
		BoostManager manager = getInstance();
		synchronized (manager) {
			return manager.preinstallPresent;
		}
	}

	/** The app runs as a VPN (not through the OEM's data saver). */
	public static boolean isVpnMode() {
		return !FeatureFlags.getInstance().isUdsEnabled();
	}

	/** Screens use the app's own strings, not the partner's promotional ones. */
	public static boolean useAppStrings() {
		return !isEnabled();
	}

	public static boolean isTestBuild() {
		return BuildFlags.isTestBuild();
	}

	/** The partner's flags and defaults. */
	public OemFlags getSettings() {
		return getOemFlags();
	}

	/**
	 * Another alias of getOemFlags, returning the same cached object.
	 */
	public OemFlags getState() {
		return getOemFlags();
	}

	/**
	 * Matches by owner, which is the Callback that addListener wrapped.
	 */
	public void removeListener(Callback listener) {
		timerRegistry.removeByOwner(listener);
	}

}
