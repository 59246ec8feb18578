/*
 * Asks the platform Settings whether this app may draw over other apps.
 */
package com.opera.max.util;

import android.content.Context;
import android.provider.Settings;

public abstract class OverlayPermission {
	public static boolean canDrawOverlays(Context context) {
		return Settings.canDrawOverlays(context);
	}
}
