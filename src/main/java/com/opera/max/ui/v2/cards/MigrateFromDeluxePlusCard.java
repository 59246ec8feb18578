/*
 * Offers a plan-migration card and dialog to users who pass isMigrationEligible. The message names
 * the free plus plan and the current plan in the accent color. While the user is eligible, the
 * home spec gives the card priority 1000 and the report spec gives it weight 0.5. Each spec's bind
 * records which screen the card sits on, so a click logs the matching analytics action. While
 * resumed, the card listens for plan changes and rechecks eligibility, posting a runnable once the
 * user is no longer eligible. The static dialog path is throttled by a settings timestamp and the
 * AdTiming cooldown.
 */
package com.opera.max.ui.v2.cards;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import analytics.TrackedAction;
import app.resources.ColorRes;
import resources.StringRes;
import app.ui.ActivityUtils;
import app.ui.StringUtils;
import app.seldevo.PlanUtils;
import app.seldevo.VpnManager;
import com.opera.max.ui.dashboard.PremiumActivity;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.util.AdTiming;

public class MigrateFromDeluxePlusCard extends BaseCard implements CardHost {
	private CardListener cardHost;

	/**
	 * Set by the bind of either spec: HomeScreen from the home registry, ResultFeed from the
	 * report provider. If neither ran, it stays null and a default click logs no action.
	 */
	private CardScreen cardPlacement;

	@Keep
	public MigrateFromDeluxePlusCard(Context context) {
		super(context);
	}

	/**
	 * A null session user makes this false. Otherwise it needs a Google account type, a
	 * subscription plan, and a subscription that is not on hold.
	 */
	public static boolean isMigrationEligible() {
		VpnManager vpnManager = VpnManager.getInstance();
		VpnManager.UserInfo session = vpnManager.getSessionUser();
		return session != null && session.getAccountType().isGoogle()
				&& vpnManager.hasSubscriptionPlan()
				&& !vpnManager.isSubscriptionOnHold();
	}

	public static CardRegistry.CardItem migrateCardSpec = new CardRegistry.CardRuleBase(MigrateFromDeluxePlusCard.class) {
		@Override
		public int getPriority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
			// Returns 1000 when eligible and -1 otherwise; the category is AlwaysVisible.
			return isMigrationEligible() ? 1000 : -1;
		}

		@Override
		public CardRegistry.CardCategory getCategory() {
			return CardRegistry.CardCategory.AlwaysVisible;
		}

		@Override
		public void bind(View widget, CardRegistry.CardState state) {
			if (widget instanceof MigrateFromDeluxePlusCard) {
				((MigrateFromDeluxePlusCard) widget).cardPlacement = CardScreen.HomeScreen;
			}
		}
	};

	public static CardFactory.CardProvider migrateReportSpec = new CardFactory.BaseCardProvider(MigrateFromDeluxePlusCard.class) {
		@Override
		public float getWeight(Context context, ReportActivity.ReportParams reportParams) {
			return isMigrationEligible() ? 0.5f : 0;
		}

		@Override
		public void bindView(View widget, ReportActivity.ReportParams reportParams) {
			if (widget instanceof MigrateFromDeluxePlusCard) {
				((MigrateFromDeluxePlusCard) widget).cardPlacement = CardScreen.ResultFeed;
			}
		}
	};

	@Override
	public void setHost(Object cardHost) {
		if (cardHost instanceof CardListener) {
			this.cardHost = (CardListener) cardHost;
		}
	}

	private final VpnManager.PlanListener premiumListener = new MigrateFromDeluxePlusCardCallback(this);

	@Override
	protected void initViews() {
		super.initViews();

		// The same icon, title and two-placeholder message are built again in showMigrationDialog,
		// so a change here should be mirrored there.
		iconView.setImageResource(VpnManager.AccountType.Samsung.getIconRes());

		titleView.setText(StringRes.v2_popup_free_plus_title);

		Context context = getContext();
		SpannableStringBuilder messageText = new SpannableStringBuilder(
				context.getString(StringRes.v2_popup_free_plus_body));

		// %1$s receives the free plus plan's label and %2$s receives the current plan name from
		// PlanUtils, each with its own accent ForegroundColorSpan.
		StringUtils.replacePlaceholder(messageText, "%1$s",
				context.getString(StringRes.v2_plan_free_plus),
				new ForegroundColorSpan(ContextCompat.getColor(context, ColorRes.accent)));

		StringUtils.replacePlaceholder(messageText, "%2$s",
				PlanUtils.getCurrentName(),
				new ForegroundColorSpan(ContextCompat.getColor(context, ColorRes.accent)));

		messageView.setText(messageText);

		applyPrimaryButtonStyle();
		setPrimaryButtonText(StringRes.v2_cta_choose_plans, new MigrateFromDeluxePlusClickListener(this));
	}

	@Override
	public void onDestroy() {
		this.cardHost = null;
	}

	@Override
	public void onPause() {
		VpnManager.getInstance().removePlanListener(premiumListener);
	}

	@Override
	public void onResume() {
		// Each resume adds the plan listener and rechecks eligibility at once, so a change made
		// while the card was paused is caught here.
		VpnManager.getInstance().addPlanListener(premiumListener);

		refreshEligibility();
	}

	private void refreshEligibility() {
		CardListener cardContainer = cardHost;
		if (cardContainer != null) {
			// Only a card that has a host and is no longer eligible posts the runnable; otherwise
			// nothing happens.
			if (!isMigrationEligible()) {
				post(new MigrateFromDeluxePlusCardRunnable(this));
			}
		}
	}

	private void removeCard() {
		CardListener cardContainer = cardHost;
		if (cardContainer != null) {
			cardContainer.requestCardRemoval(this);
		}
	}

	/**
	 * When set, clicks go to this listener instead of opening the plans screen.
	 */
	private View.OnClickListener plansClickListener;

	public void setPlansScreenClickListener(View.OnClickListener listener) {
		this.plansClickListener = listener;
	}

	private void onCardClicked(View view) {
		// A custom listener takes precedence: it logs PlansScreenCardClicked and skips both the
		// placement-based logging and startVpnPlans.
		if (plansClickListener != null) {
			Analytics.logWithAction(AnalyticsEvent.MIGRATE_FROM_DELUXE_PLUS, TrackedAction.PlansScreenCardClicked);
			plansClickListener.onClick(view);
		} else {
			if (cardPlacement == CardScreen.HomeScreen) {
				Analytics.logWithAction(AnalyticsEvent.MIGRATE_FROM_DELUXE_PLUS, TrackedAction.HomeCardClicked);
			} else if (cardPlacement == CardScreen.ResultFeed) {
				Analytics.logWithAction(AnalyticsEvent.MIGRATE_FROM_DELUXE_PLUS, TrackedAction.ResultFeedCardClicked);
			}

			PremiumActivity.startVpnPlans(view.getContext());
		}
	}

	public static void clickCard(MigrateFromDeluxePlusCard card, View view) {
		card.onCardClicked(view);
	}

	/**
	 * Runs the confirm action; the dialog and the button index are not used.
	 */
	private static void onConfirm(Runnable action, DialogInterface dialog, int which) {
		action.run();
	}

	public static void runOnConfirm(Runnable action, DialogInterface dialog, int which) {
		onConfirm(action, dialog, which);
	}

	private static void showMigrationDialog(Context context, final Runnable action) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, ActivityUtils.DEFAULT_THEME);
		builder.setIcon(VpnManager.AccountType.Samsung.getIconRes());

		builder.setTitle(StringRes.v2_popup_free_plus_title);

		SpannableStringBuilder message = new SpannableStringBuilder(
				context.getString(StringRes.v2_popup_free_plus_body));

		StringUtils.replacePlaceholder(message, "%1$s",
				context.getString(StringRes.v2_plan_free_plus),
				new ForegroundColorSpan(ContextCompat.getColor(context, ColorRes.accent)));

		StringUtils.replacePlaceholder(message, "%2$s",
				PlanUtils.getCurrentName(),
				new ForegroundColorSpan(ContextCompat.getColor(context, ColorRes.accent)));

		builder.setMessage(message);
		builder.setPositiveButton(StringRes.v2_cta_choose_plans, new MigrateFromDeluxePlusCardDialogListener(action));
		builder.setNegativeButton(StringRes.v2_common_cancel, new MigrateFromDeluxePlusCardCancelListener());
		builder.show();
	}

	/**
	 * Empty body, so Cancel has no effect of its own beyond the dialog closing.
	 */
	private static void dismissDialog(DialogInterface dialog, int which) {
	}

	/**
	 * Shows the dialog at most once per cooldown and returns whether it was shown; an ineligible
	 * user never sees it.
	 */
	public static boolean maybeShowMigrationDialog(Context context, Runnable action) {
		boolean showDialog = false;
		if (isMigrationEligible()) {
			long awakeTime = System.currentTimeMillis();
			long cooldownPeriod = AdTiming.getCooldownMillis();
			// Check previous instances of the dialog to stop it showing too often to the user
			long lastDialogTimestamp = SettingsFacade.getSettings()
					.migrateFromDPlusDialogStamp.getValue();
			// The dialog is shown in any of three cases: no stamp yet (0 or less), a stamp later
			// than now, or a full cooldown elapsed. Example with a cooldown of 500: a stamp of
			// 1000 and a time of 1400 block it, while a time of 1500 shows it and stores 1500.
			if (lastDialogTimestamp <= 0
					|| lastDialogTimestamp > awakeTime
					|| awakeTime >= (lastDialogTimestamp + cooldownPeriod)) {
				showDialog = true;
				// The stamp is saved before the dialog is built, so the cooldown starts even if
				// showing it fails.
				SettingsFacade.getSettings().migrateFromDPlusDialogStamp.setValue(awakeTime);
			}
		}
		if (showDialog) {
			showMigrationDialog(context, action);
		}
		return showDialog;
	}

	public static void onDialogCancel(DialogInterface dialog, int which) {
		dismissDialog(dialog, which);
	}

	public static void removeCardFrom(MigrateFromDeluxePlusCard card) {
		card.removeCard();
	}

	public static void refreshCard(MigrateFromDeluxePlusCard card) {
		card.refreshEligibility();
	}

}
