/*
 * Sets an exact alarm allowed to fire during Doze idle; WakeupTimer.schedule picks it when
 * FeatureFlags.useIdleAlarm is off and useExactIdleAlarm holds.
 */
package com.opera.max.util;

import android.app.AlarmManager;
import android.app.PendingIntent;

public abstract class ExactAlarmHelper {
    public static void setExactAllowWhileIdleAlarm(AlarmManager alarmManager, int type, long triggerAtMillis, PendingIntent operation) {
        alarmManager.setExactAndAllowWhileIdle(type, triggerAtMillis, operation);
    }
}
