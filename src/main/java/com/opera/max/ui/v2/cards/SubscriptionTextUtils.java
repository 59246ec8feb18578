/*
 * Keeps the sunset-acknowledged boolean setting and builds spannable subscription text.
 * PlanChangeWatcher reads that setting once at construction, and between startWatching and
 * stopWatching it fires its callback for matching settings changes. showSunsetCard marks the
 * sunset promo activated and sets the flag with notification, and isPlanActive reads the flag.
 * Each append method fills a placeholder in a builder through StringUtils.replacePlaceholder: one
 * inserts a Google Play link span, the other inserts the sunset date.
 */
package com.opera.max.ui.v2.cards;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.View;

import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.PromoStateStore;
import com.opera.max.ui.dashboard.SettingsFacade;

import res.SunsetDate;
import app.ui.StringUtils;
import app.seldevo.PurchaseDialogs;

import java.text.DateFormat;

public abstract class SubscriptionTextUtils {
	public final static boolean isSamsungGo = StringUtils.matchesPackage("com.opera.max.global", "com.samsung.max.go");
	public final static boolean isOperaGlobal = StringUtils.matchesPackage("com.opera.max.global", "com.opera.max.global");

	// Notifies the callback when the sunset flag is changed and set.
	public static class PlanChangeWatcher {
		public interface PlanChangeCallback {
			void onPlanActivated();
		}
		private final PlanChangeCallback callback;
		private final AppSettings.BoolPref planManager;
		private final AppSettings.SettingsListenerAdapter listener;

		public PlanChangeWatcher(final PlanChangeCallback callback) {
			this.planManager = getPlanManager();
			this.callback = callback;
			this.listener = new AppSettings.SettingsListenerAdapter() {
				@Override
				public void onStringChanged(String key) {
					// Both checks must pass, so a change to another key, or this key being set to
					// false, does not reach the callback.
					if (planManager.keyEquals(key) && planManager.getValue()) {
						callback.onPlanActivated();
					}
				}
			};
		}

		/**
		 * Registers the single listener built in the constructor; stopWatching removes that same
		 * object, so each start must be matched by a stop on the same watcher.
		 */
		public void startWatching() {
			SettingsFacade.getSettings().addListener(this.listener);
		}

		public void stopWatching() {
			SettingsFacade.getSettings().removeListener(this.listener);
		}

	}
	private static AppSettings.BoolPref getPlanManager() {
		return SettingsFacade.getSettings().sunsetAcknowledged;
	}

	public static boolean isPlanActive() {
		return getPlanManager().getValue();
	}

	public static void appendGooglePlayLink(SpannableStringBuilder builder, String format, boolean isBold) {
		// The non-breaking space keeps the link text from wrapping between its two words.
		String link = "Google\u00a0Play";
		if (isBold) {
			StringUtils.replacePlaceholder(builder, format, link,
					new SubscriptionsLinkSpan(), new StyleSpan(Typeface.BOLD));
		} else {
			StringUtils.replacePlaceholder(builder, format, link,
					new SubscriptionsLinkSpan());
		}
	}

	public static void appendFormattedDate(SpannableStringBuilder builder, String format, CharacterStyle... styles) {
		// Spaces in the default locale's long date are swapped for non-breaking ones so the date
		// stays on one line.
		StringUtils.replacePlaceholder(builder, format, DateFormat.getDateInstance(DateFormat.LONG)
				.format(SunsetDate.get().getTime()).replace(" ", "\u00a0"), styles);
	}

	private static class SubscriptionsLinkSpan extends URLSpan {
		SubscriptionsLinkSpan() {
			super("subscriptions");
		}

		@Override
		public void onClick(View widget) {
			PurchaseDialogs.openSubscriptionsPage(widget.getContext());
		}
	}

	public static void showSunsetCard() {
		PromoStateStore.Promo.MaxSunset.markActivated();
		getPlanManager().setAndNotify(true);
	}
}
