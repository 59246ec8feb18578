package com.opera.max.web;

import android.content.Context;
import android.content.Intent;

/**
 * Intents that open the main screen on a page or with an action, by the code MainActivity reads
 * from "com.opera.max.mad".
 */
public final class ReportIntents {
    private ReportIntents() {
    }

    public static Intent createMainIntent(Context context) {
        return BoostNotificationManager.getMainIntent(context, false);
    }

    public static Intent createMainIntent(Context context, boolean boardingMode) {
        return BoostNotificationManager.getMainIntent(context, boardingMode);
    }

    public static Intent createHomeIntent(Context context) {
        return BoostNotificationManager.getIntentForCode(context, 35);
    }

    public static Intent getConnectIntent(Context context) {
        return BoostNotificationManager.getConnectIntent(context);
    }

    /** The timeline page of the code's network (23 mobile, 24 Wi-Fi). */
    public static Intent getTimelineIntent(Context context, int code) {
        return BoostNotificationManager.getIntentForCode(context, code);
    }

    /** The mobile page, turning mobile savings on. */
    public static Intent getMobileReport(Context context) {
        return BoostNotificationManager.getIntentForCode(context, 17);
    }

    /** The Wi-Fi page, turning Wi-Fi savings on. */
    public static Intent getWifiReport(Context context) {
        return BoostNotificationManager.getIntentForCode(context, 18);
    }

    /** The privacy page, turning privacy on. */
    public static Intent getPrivacyReport(Context context) {
        return BoostNotificationManager.getIntentForCode(context, 20);
    }

    public static Intent createMobileSavingsIntent(Context context) {
        return getMobileReport(context);
    }

    public static Intent createWifiSavingsIntent(Context context) {
        return getWifiReport(context);
    }

    public static Intent getPrivacyReportIntent(Context context) {
        return BoostNotificationManager.getIntentForCode(context, 33);
    }

    public static Intent mobileSavings(Context context) {
        return BoostNotificationManager.getIntentForCode(context, 11);
    }

    public static Intent wifiSavings(Context context) {
        return BoostNotificationManager.getIntentForCode(context, 12);
    }

    public static Intent stealth(Context context) {
        return BoostNotificationManager.getIntentForCode(context, 19);
    }

    /** The plans screen. */
    public static Intent createVipIntent(Context context) {
        return BoostNotificationManager.getIntentForCode(context, 32);
    }
}
