/*
 * Builds the list of apps to show with their expected savings share, sorted highest first. The
 * list covers installed, active apps from the shared AppManager, each paired with the rate
 * SavingsRateCache holds for its id. A new list is built on every call, so callers may reorder or
 * change it freely.
 */
package com.opera.max.web;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.ui.listeners.SavingsRateCache;

/**
 * The installed internet apps with the share of their data that savings would save, highest first,
 * as the autopilot set-up lists them.
 */
public class AppSavingsStats {
	private static AppSavingsStats instance;

	private final AppManager appManager;

	public static final class Entry {
		private final AppManager.AppInfo app;
		private final float savingsRatio;

		Entry(AppManager.AppInfo app, float savingsRatio) {
			this.app = app;
			this.savingsRatio = savingsRatio;
		}

		public AppManager.AppInfo getApp() {
			return app;
		}

		/** The saved share, 0.1 for 10%. */
		public float getSavingsRatio() {
			return savingsRatio;
		}
	}

	private AppSavingsStats(Context context) {
		appManager = AppManager.getInstance(context);
	}

	/**
	 * Keeps the application context, never the caller's, so the lifetime singleton holds no
	 * shorter-lived context such as an activity.
	 */
	public static synchronized AppSavingsStats getInstance(Context context) {
		if (instance == null) {
			instance = new AppSavingsStats(context.getApplicationContext());
		}
		return instance;
	}

	public List<Entry> getEntries() {
		SavingsRateCache rates = SavingsRateCache.getInstance();
		List<Entry> entries = new ArrayList<>();
		for (AppManager.AppInfo app : appManager.getApps(3)) {
			// Apps that are not both installed and active are left out, even if the cache holds a
			// rate for them.
			if (app.isInstalled() && app.isActive()) {
				entries.add(new Entry(app, rates.getSavingsRate(app.getId())));
			}
		}
		// Puts b before a to sort descending, so ratios 0.1, 0.3 become 0.3, 0.1; the sort is
		// stable, so equal ratios keep the app manager's order.
		Collections.sort(entries, (a, b) -> Float.compare(b.savingsRatio, a.savingsRatio));
		return entries;
	}
}
