/*
 * Builds the intents and pending intents that open MainActivity on a given screen, and registers
 * notification channels on demand. Most screen entries go through getIntentForCode, which takes
 * the single-top launch intent from createLaunchIntent, adds FLAG_ACTIVITY_CLEAR_TOP and stores a
 * numeric code in the mad code extra. getPendingIntentForCode wraps that same intent under a
 * request code chosen per code. ensureChannel returns a channel ID and consults the static
 * createdChannels set, so each channel is registered only the first time it is asked for in a
 * process while FeatureFlags.channelsEnabled is on. LocaleChangeReceiver registers two of the
 * channels again after a locale change.
 */
package com.opera.max.web;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.resources.ReceiverBase;
import resources.StringRes;
import app.ui.BitUtils;
import com.opera.max.util.FeatureFlags;
import compat.PendingIntents;
import com.opera.max.BoostApplication;
import com.opera.max.ui.dashboard.MainActivity;
import com.opera.max.util.PromoStringKey;
import com.opera.max.util.ResourceMapper;
import channels.ChannelFactory;
import channels.ChannelManager;
import channels.NotificationChannels;
import compat.ChannelBadges;
import system.SystemServices;

import java.util.HashSet;
import java.util.Set;

public abstract class BoostNotificationManager {

	/**
	 * Chooses the channel in ensureChannel; GenericChannel has no case of its own and, like any
	 * value without a case, ends at the "generic" channel. A null value throws
	 * NullPointerException at the switch.
	 */
	public enum ChannelType {
		GenericChannel, RequestedFromAPI, UltraApps, OverlayAlternative, SeldeVo
	}

	/**
	 * Channel IDs registered since the process started. The set starts empty, so the first
	 * ensureChannel call for each type registers that channel and later calls go straight to the
	 * ID. It is consulted only while FeatureFlags.channelsEnabled is true.
	 */
	private static final Set<String> createdChannels = new HashSet<>(1);


	/**
	 * Launch intent for MainActivity in this app's own package; true selects the task-clearing
	 * flags in createLaunchIntent, false the single-top ones.
	 */
	public static Intent getMainIntent(Context context, boolean boardingMode) {
		return createLaunchIntent(context.getPackageName(), boardingMode);
	}

	public static Intent getMadIntent(String packageName, int codeType) {
		Intent intent = createLaunchIntent(packageName, false);
		// Adding FLAG_ACTIVITY_CLEAR_TOP to NEW_TASK and SINGLE_TOP removes any activities above
		// an existing MainActivity. By standard Android behavior, that instance then receives the
		// intent in onNewIntent instead of a new one being created.
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// codeType travels in the mad code extra for MainActivity to read.
		intent.putExtra("com.opera.max.mad", codeType);
		return intent;
	}

	public static Intent createLaunchIntent(String packageName, boolean ignoreBoarding) {
		Intent intent = new Intent();
		// MainActivity is named by class inside packageName, so the intent targets whatever
		// package the caller passes rather than the calling context.
		intent.setClassName(packageName, MainActivity.class.getName());
		int flags;
		// ignoreBoarding true clears the whole existing task before MainActivity starts; false
		// keeps the task and reuses a MainActivity already at its top.
		if (ignoreBoarding)
			flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		else
			flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP;
		intent.setFlags(flags);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.putExtra("notification_launched_activity", true);
		return intent;
	}

	public static Intent getActionIntent54(Context context) {
		return getIntentForCode(context, 54);
	}

	/**
	 * Package-private, like the entries for codes 55, 56, 58, 63 and 64, so only classes in this
	 * package can build it.
	 */
	static Intent getActionIntent62(Context context) {
		return getIntentForCode(context, 62);
	}

	/** Opens the main screen and connects the VPN (code 13). */
	public static Intent getConnectIntent(Context context) {
		return getIntentForCode(context, 13);
	}

	public static Intent getActionIntent51(Context context) {
		return getIntentForCode(context, 51);
	}

	public static Intent getActionIntent11(Context context) {
		return getIntentForCode(context, 11);
	}

	public static PendingIntent getActionPendingIntent11(Context context) {
		return getPendingIntentForCode(context, 11);
	}

	public static Intent getActionIntent17(Context context) {
		return getIntentForCode(context, 17);
	}

	public static PendingIntent getActionPendingIntent17(Context context) {
		return getPendingIntentForCode(context, 17);
	}

	public static Intent getActionIntent38(Context context) {
		return getIntentForCode(context, 38);
	}

	public static Intent getActionIntent52(Context context) {
		return getIntentForCode(context, 52);
	}

	/**
	 * Request code 2 for boarding mode and 1 otherwise keeps the two main pending intents apart;
	 * neither number appears in getPendingIntentForCode or the battery-optimization intent.
	 * FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same request
	 * code.
	 */
	public static PendingIntent getMainPendingIntent(Context context, boolean boardingMode) {
		return PendingIntents.getActivity(context,
				boardingMode ? 2 : 1,
				getMainIntent(context, boardingMode),
				PendingIntent.FLAG_UPDATE_CURRENT | BitUtils.flagMask);
	}

	public static Intent getActionIntent48(Context context) {
		return getIntentForCode(context, 48);
	}

	public static Intent getActionIntent26(Context context) {
		return getIntentForCode(context, 26);
	}

	public static Intent getActionIntent19(Context context) {
		return getIntentForCode(context, 19);
	}

	public static PendingIntent getActionPendingIntent19(Context context) {
		return getPendingIntentForCode(context, 19);
	}

	public static Intent getActionIntent31(Context context) {
		return getIntentForCode(context, 31);
	}

	public static Intent getActionIntent20(Context context) {
		return getIntentForCode(context, 20);
	}

	public static PendingIntent getActionPendingIntent20(Context context) {
		return getPendingIntentForCode(context, 20);
	}

	public static Intent getActionIntent40(Context context) {
		return getIntentForCode(context, 40);
	}

	public static Intent getActionIntent60(Context context) {
		return getIntentForCode(context, 60);
	}

	public static Intent getActionIntent65(Context context) {
		return getIntentForCode(context, 65);
	}

	public static Intent getActionIntent61(Context context) {
		return getIntentForCode(context, 61);
	}

	public static Intent getActionIntent49(Context context) {
		return getIntentForCode(context, 49);
	}

	public static PendingIntent getActionPendingIntent16(Context context) {
		return getPendingIntentForCode(context, 16);
	}

	/**
	 * The system screen that BatteryOptimizationManager opens, asking to let the app run free of
	 * battery optimizations. Request code 24 is not used by getPendingIntentForCode.
	 */
	public static PendingIntent getBatteryOptimizationPendingIntent(Context context) {
		Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
		intent.setData(android.net.Uri.parse("package:" + context.getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return PendingIntents.getActivity(context, 24, intent, PendingIntent.FLAG_UPDATE_CURRENT | BitUtils.flagMask);
	}

	static Intent getActionIntent55(Context context) {
		return getIntentForCode(context, 55);
	}

	static Intent getActionIntent58(Context context) {
		return getIntentForCode(context, 58);
	}

	/**
	 * With channels disabled every ID counts as created, so ensureChannel calls no create method
	 * and only returns the ID.
	 */
	private static boolean isChannelCreated(String channelId) {
		if (FeatureFlags.channelsEnabled)
			return createdChannels.contains(channelId);
		return true;
	}

	public static Intent getActionIntent32(Context context) {
		return getIntentForCode(context, 32);
	}

	/**
	 * Registers the low-importance "generic" channel with badges off and records its ID. Like
	 * every create method here, it calls NotificationChannels.init first and does nothing while
	 * channels are disabled.
	 */
	private static void createGenericChannel() {
		Context context = BoostApplication.getAppContext();
		if (FeatureFlags.channelsEnabled) {
			NotificationChannels.init();
			NotificationChannel channel = ChannelFactory.create("generic",
					context.getString(StringRes.channel_generic_name),
					NotificationManager.IMPORTANCE_LOW);
			ChannelBadges.setShowBadge(channel, false);
			NotificationManager notificationManager = SystemServices.get(context, NotificationManager.class);
			ChannelManager.register(notificationManager, channel);
			createdChannels.add("generic");
		}
	}

	public static Intent getMadIntent32(String packageName) {
		return getMadIntent(packageName, 32);
	}

	/**
	 * High-importance channel with vibration off and no sound. The ID is recorded even when
	 * SystemServices returns no NotificationManager and nothing is registered, so ensureChannel
	 * does not try again in this process.
	 */
	private static void createOverlayChannel() {
		Context context = BoostApplication.getAppContext();
		if (FeatureFlags.channelsEnabled) {
			NotificationChannels.init();
			NotificationChannel channel = ChannelFactory.create("overlay_alternative",
					context.getString(StringRes.channel_overlay_alternative_name),
					NotificationManager.IMPORTANCE_HIGH);
			ChannelBadges.setShowBadge(channel, false);
			channel.enableVibration(false);
			channel.setSound(null, null);
			NotificationManager notificationManager = SystemServices.get(context, NotificationManager.class);
			if (notificationManager != null)
				ChannelManager.register(notificationManager, channel);

			createdChannels.add("overlay_alternative");
		}
	}

	public static Intent getActionIntent3(Context context) {
		return getIntentForCode(context, 3);
	}

	/**
	 * Same settings as the overlay channel, under "requestedFromAPI_1"; LocaleChangeReceiver also
	 * calls it directly, bypassing createdChannels.
	 */
	private static void createRequestedChannel() {
		Context context = BoostApplication.getAppContext();
		if (FeatureFlags.channelsEnabled) {
			NotificationChannels.init();
			NotificationChannel channel = ChannelFactory.create("requestedFromAPI_1",
					context.getString(StringRes.channel_requested_from_api_name),
					NotificationManager.IMPORTANCE_HIGH);
			ChannelBadges.setShowBadge(channel, false);
			channel.enableVibration(false);
			channel.setSound(null, null);
			NotificationManager notificationManager = SystemServices.get(context, NotificationManager.class);
			ChannelManager.register(notificationManager, channel);
			createdChannels.add("requestedFromAPI_1");
		}
	}

	public static PendingIntent getActionPendingIntent3(Context context) {
		return getPendingIntentForCode(context, 3);
	}

	/**
	 * Low-importance "ultra_apps" channel with badges off; vibration and sound are not touched
	 * here.
	 */
	private static void createUltraAppsChannel() {
		Context context = BoostApplication.getAppContext();
		if (FeatureFlags.channelsEnabled) {
			NotificationChannels.init();
			NotificationChannel channel = ChannelFactory.create("ultra_apps",
					context.getString(StringRes.channel_ultra_apps_name),
					NotificationManager.IMPORTANCE_LOW);
			ChannelBadges.setShowBadge(channel, false);
			NotificationManager notificationManager = SystemServices.get(context, NotificationManager.class);
			if (notificationManager != null)
				ChannelManager.register(notificationManager, channel);
			createdChannels.add("ultra_apps");
		}
	}

	static Intent getActionIntent64(Context context) {
		return getIntentForCode(context, 64);
	}

	/**
	 * Its name comes from ResourceMapper.getSettingsStringId for a promo string key rather than a
	 * fixed string resource. Otherwise it is set up like the overlay channel, under "vpn_plan".
	 */
	private static void createVpnChannel() {
		Context context = BoostApplication.getAppContext();
		if (FeatureFlags.channelsEnabled) {
			NotificationChannels.init();
			NotificationChannel channel = ChannelFactory.create("vpn_plan",
					context.getString(ResourceMapper.getSettingsStringId(PromoStringKey.DREAM_VPN_PLAN_TMBODY)),
					NotificationManager.IMPORTANCE_HIGH);
			ChannelBadges.setShowBadge(channel, false);
			channel.enableVibration(false);
			channel.setSound(null, null);

			NotificationManager notificationManager = SystemServices.get(context, NotificationManager.class);
			if (notificationManager != null)
				ChannelManager.register(notificationManager, channel);
			createdChannels.add("vpn_plan");
		}
	}

	static Intent getActionIntent63(Context context) {
		return getIntentForCode(context, 63);
	}

	public static Intent getActionIntent66(Context context) {
		return getIntentForCode(context, 66);
	}

	public static Intent getActionIntent50(Context context) {
		return getIntentForCode(context, 50);
	}

	public static Intent getActionIntent59(Context context) {
		return getIntentForCode(context, 59);
	}

	public static Intent getActionIntent12(Context context) {
		return getIntentForCode(context, 12);
	}

	/**
	 * Builds the same intent as getIntentForCode(context, 15): the main launch flags plus
	 * CLEAR_TOP, with code 15. BackgroundUsageAlertActivity.blockAppBackgroundData adds the IDs to
	 * block to it.
	 */
	public static Intent getBackgroundDataIntent(Context context) {
		Intent getBackgroundDataIntent = getMainIntent(context, false);
		getBackgroundDataIntent.setFlags(getBackgroundDataIntent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		getBackgroundDataIntent.putExtra("com.opera.max.mad", 15);
		return getBackgroundDataIntent;
	}

	public static PendingIntent getActionPendingIntent12(Context context) {
		return getPendingIntentForCode(context, 12);
	}

	public static PendingIntent getActionPendingIntent15(Context context) {
		return getPendingIntentForCode(context, 15);
	}

	public static Intent getActionIntent18(Context context) {
		return getIntentForCode(context, 18);
	}

	public static PendingIntent getActionPendingIntent14(Context context) {
		return getPendingIntentForCode(context, 14);
	}

	public static PendingIntent getActionPendingIntent18(Context context) {
		return getPendingIntentForCode(context, 18);
	}

	static Intent getActionIntent56(Context context) {
		return getIntentForCode(context, 56);
	}

	public static Intent getActionIntent39(Context context) {
		return getIntentForCode(context, 39);
	}

	public static Intent getActionIntent57(Context context) {
		return getIntentForCode(context, 57);
	}

	public static Intent getActionIntent53(Context context) {
		return getIntentForCode(context, 53);
	}

	/**
	 * Same intent as getConnectIntent and getConnectVpnIntent.
	 */
	public static Intent getActionIntent13(Context context) {
		return getIntentForCode(context, 13);
	}

	/**
	 * Returns the channel ID to post on, registering the channel first if this process has not yet
	 * done so. Example: the first UltraApps call with channels enabled runs createUltraAppsChannel
	 * and returns "ultra_apps"; a second call only returns it. With channels disabled, the ID is
	 * still returned.
	 */
	public static String ensureChannel(ChannelType channelType) {
		switch (channelType) {
			case RequestedFromAPI:
				if (!isChannelCreated("requestedFromAPI_1"))
					createRequestedChannel();
				return "requestedFromAPI_1";
			case UltraApps:
				if (!isChannelCreated("ultra_apps"))
					createUltraAppsChannel();
				return "ultra_apps";
			case OverlayAlternative:
				if (!BoostNotificationManager.isChannelCreated("overlay_alternative"))
					BoostNotificationManager.createOverlayChannel();
				return "overlay_alternative";
			case SeldeVo:
				if (!BoostNotificationManager.isChannelCreated("vpn_plan"))
					BoostNotificationManager.createVpnChannel();
				return "vpn_plan";
		}

		// Reached for GenericChannel and any other value without a case.
		if (!isChannelCreated("generic"))
			createGenericChannel();
		return "generic";
	}

	public static Intent getActionIntent0(Context context) {
		return getIntentForCode(context, 0);
	}

	/**
	 * Cancels every notification this app has posted, whatever its channel; a null
	 * NotificationManager means nothing is cancelled.
	 */
	public static void cancelAllNotifications(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null) {
			manager.cancelAll();
		}
	}

	public static Intent getActionIntent25(Context context) {
		return getIntentForCode(context, 25);
	}

	public static PendingIntent getActionPendingIntent10(Context context) {
		return getPendingIntentForCode(context, 10);
	}

	// Each code gets its own request code so the pending intents stay distinct.
	public static PendingIntent getPendingIntentForCode(Context context, int codeType) {
		// Starts from the main launch intent plus CLEAR_TOP, exactly as getMadIntent does, so each
		// wrapped intent equals getIntentForCode's intent for the same code. FLAG_UPDATE_CURRENT
		// refreshes the extras of an earlier pending intent with that request code.
		Intent intent = getMainIntent(context, false);
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | BitUtils.flagMask;
		// Accepted codes map to request codes as follows: 0 to 4, 3 to 5, 10 to 7, 11 to 8, 12 to
		// 10, 14 to 9, 15 to 21, 16 to 11, 17 to 12, 18 to 13, 19 to 14, 20 to 15, 25 to 16, 33 to
		// 17, 34 to 18, 35 to 19, 36 to 23 and 52 to 22.
		switch (codeType) {
			case 0:
				intent.putExtra("com.opera.max.mad", 0);
				return PendingIntents.getActivity(context, 4, intent, flags);
			case 3:
				intent.putExtra("com.opera.max.mad", 3);
				return PendingIntents.getActivity(context, 5, intent, flags);
			case 10:
				intent.putExtra("com.opera.max.mad", 10);
				return PendingIntents.getActivity(context, 7, intent, flags);
			case 11:
				intent.putExtra("com.opera.max.mad", 11);
				return PendingIntents.getActivity(context, 8, intent, flags);
			case 12:
				intent.putExtra("com.opera.max.mad", 12);
				return PendingIntents.getActivity(context, 10, intent, flags);
			case 14:
				intent.putExtra("com.opera.max.mad", 14);
				return PendingIntents.getActivity(context, 9, intent, flags);
			case 15:
				intent.putExtra("com.opera.max.mad", 15);
				return PendingIntents.getActivity(context, 21, intent, flags);
			case 16:
				intent.putExtra("com.opera.max.mad", 16);
				return PendingIntents.getActivity(context, 11, intent, flags);
			case 17:
				intent.putExtra("com.opera.max.mad", 17);
				return PendingIntents.getActivity(context, 12, intent, flags);
			case 18:
				intent.putExtra("com.opera.max.mad", 18);
				return PendingIntents.getActivity(context, 13, intent, flags);
			case 19:
				intent.putExtra("com.opera.max.mad", 19);
				return PendingIntents.getActivity(context, 14, intent, flags);
			case 20:
				intent.putExtra("com.opera.max.mad", 20);
				return PendingIntents.getActivity(context, 15, intent, flags);
			case 25:
				intent.putExtra("com.opera.max.mad", 25);
				return PendingIntents.getActivity(context, 16, intent, flags);
			case 33:
				intent.putExtra("com.opera.max.mad", 33);
				return PendingIntents.getActivity(context, 17, intent, flags);
			case 34:
				intent.putExtra("com.opera.max.mad", 34);
				return PendingIntents.getActivity(context, 18, intent, flags);
			case 35:
				intent.putExtra("com.opera.max.mad", 35);
				return PendingIntents.getActivity(context, 19, intent, flags);
			case 36:
				intent.putExtra("com.opera.max.mad", 36);
				return PendingIntents.getActivity(context, 23, intent, flags);
			case 52:
				intent.putExtra("com.opera.max.mad", 52);
				return PendingIntents.getActivity(context, 22, intent, flags);
		}

		// Any other code, such as 13 or 54, throws UnsupportedOperationException. A new
		// pending-intent code needs its own case here and a request code not already taken above
		// or by the main and battery-optimization pending intents.
		throw new UnsupportedOperationException();
	}

	public static Intent getActionIntent46(Context context) {
		return getIntentForCode(context, 46);
	}

	public static Intent getActionIntent36(Context context) {
		return getIntentForCode(context, 36);
	}

	public static PendingIntent getActionPendingIntent36(Context context) {
		return getPendingIntentForCode(context, 36);
	}

	public static Intent getActionIntent35(Context context) {
		return getIntentForCode(context, 35);
	}

	public static PendingIntent getActionPendingIntent35(Context context) {
		return getPendingIntentForCode(context, 35);
	}

	/**
	 * Accepts any code, unlike getPendingIntentForCode, since no request code has to be chosen;
	 * the package is the caller's own.
	 */
	public static Intent getIntentForCode(Context context, int codeType) {
		return getMadIntent(context.getPackageName(), codeType);
	}

	/*
	 * Named entries of the screens that the cards open, by MainActivity's codes: 0 the current
	 * usage page, 13 connect, 15 background apps, 17/18 mobile/Wi-Fi savings to turn on, 19 privacy,
	 * 25 savings to turn on for the page shown, 46 DNS, 47 privacy apps, 49/50/51 apps blocked from
	 * savings/Wi-Fi/mobile, 52 Wi-Fi, 53 Wi-Fi scan, 54 location, 59 add privacy time.
	 */
	public static Intent getActionIntent(Context context) {
		return getMainIntent(context, false);
	}

	public static Intent getFallbackActionIntent(Context context) {
		return getMainIntent(context, false);
	}

	/**
	 * Single-top MainActivity launch for any package, without the CLEAR_TOP flag or code extra
	 * that getMadIntent adds.
	 */
	public static Intent getLaunchIntent(String packageName) {
		return createLaunchIntent(packageName, false);
	}

	/**
	 * createSavingsIntent, getSavingsIntent and getActionIntent0 all build the same code-0 intent.
	 */
	public static Intent createSavingsIntent(Context context) {
		return getIntentForCode(context, 0);
	}

	public static Intent getSavingsIntent(Context context) {
		return getIntentForCode(context, 0);
	}

	/**
	 * Same code-25 intent as getTurnOnSavingsIntent and getActionIntent25.
	 */
	public static Intent createEnableSavingsIntent(Context context) {
		return getIntentForCode(context, 25);
	}

	public static Intent getTurnOnSavingsIntent(Context context) {
		return getIntentForCode(context, 25);
	}

	/**
	 * Same code-17 intent as getActionIntent17; getWifiSavingsIntent matches getActionIntent18.
	 */
	public static Intent getMobileSavingsIntent(Context context) {
		return getIntentForCode(context, 17);
	}

	public static Intent getWifiSavingsIntent(Context context) {
		return getIntentForCode(context, 18);
	}

	/**
	 * Scan uses code 53, while createEnableScanIntent and getWifiIntent both use 52.
	 */
	public static Intent createScanIntent(Context context) {
		return getIntentForCode(context, 53);
	}

	public static Intent createEnableScanIntent(Context context) {
		return getIntentForCode(context, 52);
	}

	public static Intent getWifiIntent(Context context) {
		return getIntentForCode(context, 52);
	}

	/**
	 * These three entries build the same code-49, 50 and 51 intents as getActionIntent49, 50 and
	 * 51.
	 */
	public static Intent getBlockedSavingsAppsIntent(Context context) {
		return getIntentForCode(context, 49);
	}

	public static Intent getBlockedWifiAppsIntent(Context context) {
		return getIntentForCode(context, 50);
	}

	public static Intent getBlockedMobileAppsIntent(Context context) {
		return getIntentForCode(context, 51);
	}

	/**
	 * All six DNS entries here build the same code-46 intent as getActionIntent46.
	 */
	public static Intent createDnsPickerIntent(Context context) {
		return getIntentForCode(context, 46);
	}

	public static Intent createDnsIncompatibleIntent(Context context) {
		return getIntentForCode(context, 46);
	}

	public static Intent getDnsIncompatibleIntent(Context context) {
		return getIntentForCode(context, 46);
	}

	public static Intent createDnsDisconnectedIntent(Context context) {
		return getIntentForCode(context, 46);
	}

	public static Intent getDnsProviderIntent(Context context) {
		return getIntentForCode(context, 46);
	}

	public static Intent getPrivateDnsIntent(Context context) {
		return getIntentForCode(context, 46);
	}

	/**
	 * These three entries, getOverlayIntent and getActionIntent54 all build the code-54 intent.
	 */
	public static Intent getLocationInfoIntent(Context context) {
		return getIntentForCode(context, 54);
	}

	public static Intent getLocationDetailsIntent(Context context) {
		return getIntentForCode(context, 54);
	}

	public static Intent getDetailsIntent(Context context) {
		return getIntentForCode(context, 54);
	}

	/**
	 * Both background-data entries delegate to getBackgroundDataIntent.
	 */
	public static Intent getWhitelistIntent(Context context) {
		return getBackgroundDataIntent(context);
	}

	public static Intent createBackgroundDataIntent(Context context) {
		return getBackgroundDataIntent(context);
	}

	/**
	 * Same code-19 intent as getActionIntent19 and getCamouflagedIpIntent.
	 */
	public static Intent getOpenIntent(Context context) {
		return getIntentForCode(context, 19);
	}

	public static Intent getCamouflagedIpIntent(Context context) {
		return getIntentForCode(context, 19);
	}

	/**
	 * Both unprotected-apps entries build the code-47 intent.
	 */
	public static Intent getUnprotectedAppsIntent(Context context) {
		return getIntentForCode(context, 47);
	}

	public static Intent createUnprotectedAppsIntent(Context context) {
		return getIntentForCode(context, 47);
	}

	public static Intent getConnectVpnIntent(Context context) {
		return getConnectIntent(context);
	}

	public static Intent getAddTimeIntent(Context context) {
		return getIntentForCode(context, 59);
	}

	/*
	 * The notifications' screens: 32 premium, 51/50 apps blocked on mobile/Wi-Fi, 54 location
	 * (VPN server), 55 VPN plans, 56 upgrade, 62 subscriptions, 64 sign in and restore.
	 */
	public static Intent getMainIntent(Context context) {
		return getMainIntent(context, false);
	}

	public static Intent getOverlayIntent(Context context) {
		return getIntentForCode(context, 54);
	}

	/**
	 * Enabled maps to code 51 and disabled to code 50, the same intents as getActionIntent51 and
	 * getActionIntent50.
	 */
	public static Intent getAppBlockingEnabledIntent(Context context) {
		return getIntentForCode(context, 51);
	}

	public static Intent getAppBlockingDisabledIntent(Context context) {
		return getIntentForCode(context, 50);
	}

	/**
	 * Same intents as the package-private getActionIntent64 and, for the next method,
	 * getActionIntent62.
	 */
	public static Intent getSignInIntent(Context context) {
		return getIntentForCode(context, 64);
	}

	public static Intent getSignInTooManyDevicesIntent(Context context) {
		return getIntentForCode(context, 62);
	}

	public static Intent getBuyPlanIntent(Context context) {
		return getIntentForCode(context, 32);
	}

	public static Intent getMigrateFromDeluxePlusIntent(Context context) {
		return getIntentForCode(context, 56);
	}

	public static Intent getNewVpnPlansIntent(Context context) {
		return getIntentForCode(context, 55);
	}

	/**
	 * Unlike getNewVpnPlansIntent, this is the plain main intent with no code extra.
	 */
	public static Intent getNewVpnPlansContentIntent(Context context) {
		return getMainIntent(context, false);
	}

	/**
	 * Targets SunsetActivity by class instead of MainActivity; FLAG_ACTIVITY_NEW_TASK lets it
	 * start from a non-activity context.
	 */
	public static Intent getMaxSunsetIntent(Context context) {
		return new Intent(context, com.opera.max.ui.SunsetActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	/**
	 * On ACTION_LOCALE_CHANGED with channels enabled, creates the generic and requestedFromAPI_1
	 * channels again, whatever createdChannels holds, so their names are read from resources
	 * again. The ultra-apps, overlay and vpn_plan channels are left as they were, and other
	 * actions do nothing.
	 */
	public static class LocaleChangeReceiver extends ReceiverBase {
		@Override
		public void handleIntent(Context context, Intent intent) {
			if (FeatureFlags.channelsEnabled && Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
				createGenericChannel();
				createRequestedChannel();
			}
		}
	}
}
