/*
 * Builds a card that reports how many app uids AppManager holds, together with the current
 * country's accent-colored name and flag. Both the home spec and the report spec use
 * hasUnprotectedApps as their gate. On resume, the card refreshes its text through updateViews.
 * Only a successful refresh registers the country, app and config listeners that onPause removes;
 * otherwise a refresh runnable is posted when a host is set. The primary button opens the intent
 * from BoostNotificationManager, with an enter transition when the card sits inside
 * ReportActivity.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import app.resources.ColorRes;
import app.resources.DimenRes;
import resources.DrawableRes;
import resources.PluralsRes;
import resources.StringRes;
import rules.ConfigLoader;
import rules.RulesManager;
import app.ui.ActivityUtils;
import app.ui.StringUtils;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.util.TextUtil;
import com.opera.max.web.AppManager;
import com.opera.max.web.BoostNotificationManager;
import com.opera.max.web.CountryFlag;
import com.opera.max.web.CountryManager;
import com.opera.max.web.WebAppSelection;

import java.util.Set;

public class LocationUnprotectedAppsCard extends BaseCard implements CardHost {
	/**
	 * Set only by setHost, and only when the host is a CardListener; cleared in onDestroy. While
	 * it is null, removeCard and postRefresh do nothing.
	 */
	private CardListener cardHost;
	/**
	 * lastAppCount and lastState record the last render, so updateViews skips rebuilding the spans
	 * when neither the count nor the country has changed. lastState is compared by reference.
	 */
	private int lastAppCount;
	private CountryFlag lastState;
	/**
	 * When true, updateViews returns true at once without reading the country or the apps.
	 */
	private boolean stateReady;

	@Keep
	public LocationUnprotectedAppsCard(Context context) {
		super(context);
	}

	public static CardRegistry.CardItem locationCardSpec = new CardRegistry.CardRuleBase(LocationUnprotectedAppsCard.class) {
		@Override
		public int getPriority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
			// Priority is 0 when hasUnprotectedApps holds and -1 otherwise; the report weight of
			// 0.5 follows the same test.
			return hasUnprotectedApps(context)? 0 : -1;
		}

		@Override
		public CardRegistry.CardCategory getCategory() {
			return CardRegistry.CardCategory.Other;
		}

	};

	private static boolean hasUnprotectedApps(Context context) {
		// All three conditions must hold: CountryManager is available, a VPN country id is set,
		// and AppManager reports at least one uid. The order keeps getInstance from running when
		// isAvailable is false.
		return CountryManager.isAvailable()
				&& CountryManager.getInstance().getVpnCountryId() != null
				&& !AppManager.getInstance(context)
					.getAppUids()
					.isEmpty();
	}

	public static CardFactory.CardProvider locationReportSpec = new CardFactory.BaseCardProvider(LocationUnprotectedAppsCard.class) {
		@Override
		public float getWeight(Context context, ReportActivity.ReportParams reportParams) {
			return hasUnprotectedApps(context)? 0.5f : 0;
		}
	};

	@Override
	public void setHost(Object cardHost) {
		if (cardHost instanceof CardListener) {
			this.cardHost = (CardListener) cardHost;
		}
	}

	private static void onCardClicked(View view) {
		Context context = view.getContext();
		Analytics.log(AnalyticsEvent.CARD_LOCATION_UNPROTECTED_APPS_CLICKED);
		Intent intent = BoostNotificationManager.getActionIntent48(context);
		// Inside ReportActivity the start uses an enter transition; from any other context a plain
		// startActivity is used.
		if (ActivityUtils.getActivity(context) instanceof ReportActivity) {
			ActivityUtils.startActivityWithEnterTransition(context, intent);
		} else {
			context.startActivity(intent);
		}
	}


	private void removeCard() {
		CardListener cardContainer = cardHost;
		if (cardContainer != null) {
			cardContainer.requestCardRemoval(this);
		}
	}

	private final CountryManager.CountryListener networkListener = new LocationUnprotectedAppsCallback(this);

	private final WebAppSelection.SelectionListener appsListener = new LocationUnprotectedAppsListener(this);

	private final ConfigLoader.ConfigListener settingsListener = new LocationUnprotectedAppsAccessListener(this);

	@Override
	protected void initViews() {
		super.initViews();
		iconView.setImageResource(DrawableRes.locationIcon);
		setIconTint(ColorRes.iconTint);
		// The action button is added only if the first render at init succeeds; no other path here
		// adds it.
		if (updateViews()) {
			addActionButton();
		}
	}

	@Override
	public void onDestroy() {
		this.cardHost = null;
	}

	@Override
	public void onPause() {
		RulesManager.getInstance(getContext()).getConfigLoader().removeListener(settingsListener);
		AppManager.getInstance(getContext()).removeListener(appsListener);
		CountryManager.getInstance().removeListener(networkListener);
	}

	@Override
	public void onResume() {
		// Listeners are registered only when the refresh succeeds; on failure refreshIfReady posts
		// a retry instead.
		if (refreshIfReady()) {
			CountryManager.getInstance().addListener(networkListener);
			AppManager.getInstance(getContext()).addListener(appsListener);
			RulesManager.getInstance(getContext()).getConfigLoader().addListener(settingsListener);
		}
	}

	/**
	 * Returns false and leaves the views untouched when there is no VPN country id, no current
	 * country or no app uids. Otherwise it returns true and rebuilds the text only on a change.
	 */
	private boolean updateViews() {
		if (stateReady) {
			return true;
		}

		CountryManager countryManager = CountryManager.getInstance();
		if (countryManager.getVpnCountryId() == null) {
			return false;
		}

		CountryFlag country = countryManager.getCurrentCountry();
		if (country == null) {
			return false;
		}

		Set<Integer> appsUids = AppManager.getInstance(getContext()).getAppUids();
		int appCount = appsUids.size();

		if (appCount == 0) {
			return false;
		}

		// Example: after a render with 3 apps, a call with 3 apps and the same CountryFlag object
		// skips this block but still returns true.
		if (lastAppCount != appCount
				|| lastState != country) {
			lastState = country;
			lastAppCount = appCount;

			SpannableStringBuilder titleText = new SpannableStringBuilder(getResources().getQuantityString(PluralsRes.appsCountPlural, appCount));
			StringUtils.replacePlaceholder(titleText, "%d",
					StringUtils.formatNumber(appCount));
			titleView.setText(titleText);

			Context context = getContext();

			// The country name gets the accent color over its full length, and then the flag
			// drawable, sized by flagSize, is appended as an icon span.
			SpannableStringBuilder countryName = new SpannableStringBuilder(country.getCountryName());
			countryName.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, ColorRes.accent)),
					0, countryName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			TextUtil.appendIconSpan(context, countryName,
					country.getDrawable(UiUtils.getDimensionPixelSize2(DimenRes.flagSize)), 0);

			SpannableStringBuilder messageText;

			// With one app, the app's label is spliced into the template at the 4-character %1$s
			// placeholder and the country goes into %2$s. With more apps, a different template
			// takes only the country at %s.
			if (appCount == 1) {
				AppManager.AppInfo singleApp = AppManager.getInstance(context).getAppByUid(appsUids.iterator().next());
				String messageTemplate = context.getString(StringRes.v2_apps_unprotected_location);
				int labelPos = messageTemplate.indexOf("%1$s");

				messageText = UiUtils.buildColoredSpannable(context, singleApp,
						messageTemplate, labelPos, 4, UiUtils.getDimensionPixelSize2(DimenRes.flagSize));

				StringUtils.replacePlaceholder(messageText, "%2$s", countryName);
			} else {
				messageText = new SpannableStringBuilder(
						context.getString(StringRes.v2_apps_unprotected_in));

				StringUtils.replacePlaceholder(messageText, "%s", countryName);
			}

			messageView.setText(messageText);
		}
		return true;
	}

	private void addActionButton() {
		setPrimaryButtonText(StringRes.v2_see_apps_data, new LocationUnprotectedAppsClickListener());
	}

	private boolean refreshIfReady() {
		if (updateViews()) {
			return true;
		}

		postRefresh();

		return false;
	}

	private void postRefresh() {
		if (cardHost != null) {
			this.post(new LocationUnprotectedAppsRunnable(this));
		}
	}

	/**
	 * checkCardReady, checkCardVisible and checkCardBound each run refreshIfReady and return its
	 * result.
	 */
	public static boolean checkCardReady(LocationUnprotectedAppsCard card) {
		return card.refreshIfReady();
	}

	public static boolean checkCardVisible(LocationUnprotectedAppsCard card) {
		return card.refreshIfReady();
	}

	public static void handleCardClick(View view) {
		onCardClicked(view);
	}

	public static boolean checkCardBound(LocationUnprotectedAppsCard card) {
		return card.refreshIfReady();
	}

	public static void removeCardFrom(LocationUnprotectedAppsCard card) {
		card.removeCard();
	}

}
