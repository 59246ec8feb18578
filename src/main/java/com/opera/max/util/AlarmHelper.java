/*
 * Sets an inexact alarm allowed to fire during Doze idle; WakeupTimer.schedule picks it when
 * FeatureFlags.useIdleAlarm holds.
 */
package com.opera.max.util;

import android.app.AlarmManager;
import android.app.PendingIntent;

public abstract class AlarmHelper {
    public static void setAllowWhileIdleAlarm(AlarmManager alarmManager, int type, long triggerAtMillis, PendingIntent operation) {
        alarmManager.setAndAllowWhileIdle(type, triggerAtMillis, operation);
    }
}
