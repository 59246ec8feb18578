package com.opera.max.web;

import android.content.Context;
import android.content.SharedPreferences;

import com.opera.max.BoostApplication;

/**
 * How app blocking tells the user about blocked apps: one general dialog when apps are blocked
 * automatically, else a dialog per app. Kept in preferences.
 */
public class BlockingSettings {
	private static BlockingSettings instance;

	private final SharedPreferences prefs;

	private BlockingSettings() {
		prefs = BoostApplication.getAppContext().getSharedPreferences("com.opera.max.blocking", Context.MODE_PRIVATE);
	}

	public static synchronized BlockingSettings getInstance() {
		if (instance == null) instance = new BlockingSettings();
		return instance;
	}

	/** Blocking needs the VPN. */
	public boolean isAvailable() {
		return VpnStateManager.isVpnSupported();
	}

	public boolean isAutoBlocking() {
		return prefs.getBoolean("auto_blocking", false);
	}

	public boolean canShowDialog() {
		return prefs.getBoolean("show_dialog", true);
	}
}
