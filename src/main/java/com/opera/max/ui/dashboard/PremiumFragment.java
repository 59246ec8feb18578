/*
 * Builds the premium plans screen: a scrolling column of promo cards, section headers and one row
 * per plan, which updatePlans rebuilds whenever the plan, purchase or account listeners fire. Each
 * rebuild reuses existing rows through obtainPlanRow and gives each a PlanState derived from its
 * store status. It sorts the rows into sections and refills the container only when the ordered
 * child list differs, with one transition per pass through LayoutAnimator. A tap on a row's button
 * goes to onButtonClicked, which branches by plan type into a tier switch, a store purchase, or
 * one of three sign-in or fetch flows, each held in its own field so only one of each kind is
 * open. onResume registers the listeners and acts on requests carried by the activity's intent;
 * onPause and onDestroyView undo that setup.
 */
package com.opera.max.ui.dashboard;

import com.opera.max.global.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.opera.max.samsungaccount.SamsungAccountClient;
import com.opera.max.ui.grace.ChargeScreenSettingsActivity;
import com.opera.max.ui.grace.intro.MigrateFromDeluxePlusIntroductionActivity;
import com.opera.max.ui.menu.SmartMenu;
import com.opera.max.ui.v2.cards.AccountHoldCard;
import com.opera.max.ui.v2.cards.GPBillingConnectionFailedCard;
import com.opera.max.ui.v2.cards.MigrateFromDeluxePlusCard;
import com.opera.max.ui.v2.cards.PurchaseFromAnotherAccountCard;
import com.opera.max.ui.v2.cards.SignInSamsungCard;
import com.opera.max.ui.v2.cards.UnregisteredVpnPurchaseCard;
import com.opera.max.ui.v2.cards.UpdateVpnPlansCard;
import com.opera.max.ui.v2.cards.UpgradeFromDeluxeCard;
import com.opera.max.ui.v2.cards.VpnDiscountCard;
import com.opera.max.ui.v2.cards.VpnNewPlansCard;
import com.opera.max.ui.v2.custom.RibbonView;
import com.opera.max.util.BoxedFlag;
import app.ui.StringUtils;
import com.opera.max.util.DrawableHelper;
import com.opera.max.util.Clock;
import com.opera.max.web.PlanManager;
import com.opera.max.web.UsageAccessHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import analytics.TrackedAction;
import app.ui.listeners.DelayedClickListener;
import app.ui.ActivityUtils;
import app.ui.BitUtils;
import app.ui.LinkSpan;
import app.ui.StringUtils;
import app.ui.TintUtils;
import lifecycle.UiLifecycle;
import app.seldevo.ActivityTarget;
import app.seldevo.PaymentsManager;
import app.seldevo.ManageUrlOpener;
import app.seldevo.ProductState;
import app.seldevo.PlanUtils;
import app.seldevo.PurchaseDialogs;
import app.seldevo.UserRemover;
import app.seldevo.VerificationState;
import app.seldevo.VpnManager;
import res.Colors;
import res.Dimens;
import res.Drawables;
import res.Ids;
import res.Layouts;
import res.Menus;
import res.Strings;
import androidx.transition.TransitionManager;

/**
 * Hosts the plans list and also receives overflow menu selections and SKU choices made through
 * PlanUtils.selectPlan.
 */
public class PremiumFragment extends Fragment implements SmartMenu.ItemSelectedListener, PlanUtils.PlanSelectListener {
	private View availableHeader;
	private View otherPlansHeader;
	private SmartMenu smartMenu;
	private View menuFirstItem;
	private View menuSecondItem;
	private View menuThirdItem;
	private UnregisteredVpnPurchaseCard unregisteredVpnCard;
	/**
	 * Each card field is paired with a visibility that updatePlans recomputes; the matching
	 * getXViewIfVisible method returns the card only while that visibility is Visible, and
	 * addViews then drops the null.
	 */
	private CardVisibility unregisteredVisibility;
	private PurchaseFromAnotherAccountCard purchaseFromAnotherCard;
	private CardVisibility purchaseVisibility;
	private SignInSamsungCard signInCard;
	private CardVisibility signInVisibility;
	private AccountHoldCard accountHoldCard;
	private CardVisibility accountHoldVisibility;
	private UpgradeFromDeluxeCard upgradeCard;
	private CardVisibility upgradeVisibility;
	private MigrateFromDeluxePlusCard migrateCard;
	private CardVisibility migrateVisibility;
	private VpnDiscountCard vpnDiscountCard;
	private CardVisibility discountVisibility;
	private VpnNewPlansCard vpnNewPlansCard;
	private CardVisibility newPlansVisibility;
	private UpdateVpnPlansCard updatePlansCard;
	private CardVisibility updatePlansVisibility;
	private GPBillingConnectionFailedCard gpFailedCard;
	private CardVisibility gpFailedVisibility;
	private PurchaseRecovery purchaseRecovery;
	/**
	 * Set at the end of the first handleIntent call, so the fallback migration dialog is offered
	 * at most once per fragment instance rather than on every resume.
	 */
	private boolean intentHandled;
	private PlanManager.OverlayListener settingListener;
	private ScrollView scrollView;
	private UsageAccessHelper.UsageAccessListener permissionListener;
	private LinearLayout cardContainer;
	private SignInHeaderView signInHeader;
	private PurchaseRegistrationHandler purchaseHandler;
	private View headerView;
	/**
	 * At most one instance of each flow is held at a time; startFlow, restoreFromGoogle and
	 * requestFetchWithDelay create one only when the field is null, and the finish methods clear
	 * the field.
	 */
	private DialogActions.SaLoginHandler loginFlow;
	private DialogActions.GoogleLoginHandler googleLoginFlow;
	private DialogActions.AccountSignInDialog verifyFlow;
	private Toast toast;
	/**
	 * The row click path passes this forwarder, not the fragment, to PlanUtils.selectPlan, so
	 * onDestroyView can cut the link with setTarget(null) and a late selection goes nowhere.
	 */
	private final PlanSelectForwarder planSelectForwarder = new PlanSelectForwarder();
	private final LayoutAnimator layoutAnimator = new LayoutAnimator();
	/**
	 * The listeners are kept as single method-reference instances so the object passed to
	 * removePlanListener in onPause is the same one onResume added; a new method-reference
	 * expression is not guaranteed to give the same object.
	 */
	private final PlanManager.PlanListener modeListener = this::refreshPlanUi;
	private final PaymentsManager.PlanListener purchasesListener = this::refreshPurchaseRecovery;
	private final VpnManager.PlanListener accountListener = this::refreshPlanUiAndRecovery;
	private final RefreshThrottle refreshThrottle = new RefreshThrottle();
	private final TransitionCallback transitionCallback = new TransitionCallback();

	/**
	 * Runs when the payments manager reports a plan change and re-reads whether a purchase is
	 * still pending.
	 */
	private void refreshPurchaseRecovery() {
		PurchaseRecovery recovery = purchaseRecovery;
		if (recovery != null) {
			recovery.refresh();
		}
	}

	/**
	 * The discount card needs an available discount and no billing-connection failure; while the
	 * failure card is visible, this card stays hidden.
	 */
	private static CardVisibility computeDiscountVisibility() {
		return VpnDiscountCard.isDiscountAvailable() && !GPBillingConnectionFailedCard.isFailed() ? CardVisibility.Visible
				: CardVisibility.Hidden;
	}

	/**
	 * Returns null when hidden so addViews skips the card.
	 */
	private View getNewPlansViewIfVisible() {
		return newPlansVisibility == CardVisibility.Visible ? vpnNewPlansCard : null;
	}

	/**
	 * New-plans card is suppressed whenever the upgrade card is eligible or the update-plans card
	 * can show, so those promotions never appear together with it.
	 */
	private static CardVisibility computeNewPlansVisibility() {
		return VpnNewPlansCard.isNewPlanAvailable() && !GPBillingConnectionFailedCard.isFailed()
				&& !UpgradeFromDeluxeCard.isEligible() && !UpdateVpnPlansCard.canShowPlans() ? CardVisibility.Visible
				: CardVisibility.Hidden;
	}

	private void closeLoginFlow() {
		DialogActions.SaLoginHandler flow = loginFlow;
		if (flow != null) {
			flow.dismiss();
			loginFlow = null;
		}
	}

	/**
	 * For a plan bought on another account of the account client: the current session is cleared
	 * first, then the client's settings open if the client exists, else the sign-in flow starts
	 * (startSignIn proceeds because the session is now cleared). For a plan from another Google
	 * account, it logs the click and starts the Deluxe Plus restore instead.
	 */
	private void handleChangeAccount() {
		VerificationState state = VpnManager.PlanSnapshot.getCurrentPlanState();
		if (state.isFromAnotherSamsungAccount()) {
			VpnManager.getInstance().clearSession();
			if (SamsungAccountClient.isAvailable()) {
				Context context = getContext();
				if (context != null) {
					SamsungAccountClient.openSettings(context);
				}
			} else {
				startSignIn(DialogActions.CardType.ChangeAccountIntent);
			}
		} else if (state.isFromAnotherGoogleAccount()) {
			Analytics.logEvent(AnalyticsEvent.RESTORE_DELUXE_PLUS, TrackedAction.OtherClicked);
			restoreDeluxePlus();
		}
	}

	private void closeGoogleLoginFlow() {
		DialogActions.GoogleLoginHandler flow = googleLoginFlow;
		if (flow != null) {
			flow.dismiss();
			googleLoginFlow = null;
		}
	}

	/**
	 * getVisiblePlanRows decides the outcome: exactly one candidate row gets its button tapped
	 * programmatically; several candidates scroll to the first and show the choose-plan toast; no
	 * candidate, as when a VPN plan is already active, does nothing.
	 */
	private void selectFirstPlanRow() {
		List<PlanRowView> rows = getVisiblePlanRows();
		if (rows.size() == 1) {
			PlanRowView row = rows.get(0);
			row.optionView.onClick(row.clickTarget);
		} else if (rows.size() > 1) {
			ScrollView view = scrollView;
			if (view != null) {
				UiUtils.scrollToView(view, rows.get(0));
			}
			View root = getView();
			if (root != null) {
				showPlanToast(root.getContext());
			}
		}
	}

	private void closeVerifyFlow() {
		DialogActions.AccountSignInDialog flow = verifyFlow;
		if (flow != null) {
			flow.dismiss();
			verifyFlow = null;
		}
	}

	/**
	 * Collects, in container order, every row whose plan matches any product from
	 * PlanUtils.getAllProducts; a row counts once even if several products match it. The view
	 * scrolls to the first match, and the button is tapped only when exactly one row matched and
	 * click is true; with two matches it only scrolls.
	 */
	private void selectPendingPlanRow(boolean click) {
		List<PlanUtils.ProductPlan> matchers = PlanUtils.getAllProducts();
		if (!matchers.isEmpty() && cardContainer != null) {
			List<PlanRowView> matched = new ArrayList<>(matchers.size());
			for (int i = 0; i < cardContainer.getChildCount(); i++) {
				View child = cardContainer.getChildAt(i);
				if (child instanceof PlanRowView) {
					PlanRowView row = (PlanRowView) child;
					for (PlanUtils.ProductPlan matcher : matchers) {
						if (matcher.matches(row.getPlan())) {
							matched.add(row);
							break;
						}
					}
				}
			}
			if (!matched.isEmpty()) {
				PlanRowView row = matched.get(0);
				ScrollView view = scrollView;
				if (view != null) {
					UiUtils.scrollToView(view, row);
				}
				if (matched.size() == 1 && click) {
					row.optionView.onClick(row.clickTarget);
				}
			}
		}
	}

	private void removePermissionListener() {
		if (permissionListener != null) {
			UsageAccessHelper.getInstance().removeListener(permissionListener);
			permissionListener = null;
		}
	}

	/**
	 * A null on either side counts as no change, so a plan that first becomes active (null to
	 * Active) does not trigger a scroll through this check; only a switch such as Active to
	 * Active_Canceled does.
	 */
	private static boolean isPlanChanged(PlanState oldState, PlanState newState) {
		return oldState != null && newState != null && oldState != newState;
	}

	private void removeSettingListener() {
		if (settingListener != null) {
			PlanManager.getInstance().removeSettingListener(settingListener);
			settingListener = null;
		}
	}

	/**
	 * The request is stored on the row before the tap is simulated, because onButtonClicked reads
	 * and then clears it.
	 */
	private void openPlan(PlanUtils.PlanItem plan, PlanRequest request) {
		PlanRowView row = findRow(plan);
		if (row != null) {
			row.request = request;
			row.optionView.onClick(row.clickTarget);
		}
	}

	/**
	 * Removing a user needs a session, so a signed-out user is sent to sign in with RemoveUser as
	 * the flow source instead.
	 */
	private void removeUser() {
		if (!VpnManager.getInstance().isLoggedIn()) {
			startSignIn(DialogActions.CardType.RemoveUser);
		} else {
			UserRemover.removeUser();
		}
	}

	private void releasePurchaseRecovery() {
		PurchaseRecovery recovery = purchaseRecovery;
		if (recovery != null) {
			recovery.dispose();
			purchaseRecovery = null;
		}
	}

	void refreshPlanUi() {
		updateAccountViews();
		updatePlans();
	}

	/**
	 * Runs on account changes; besides redrawing, it asks the store again for purchases when a
	 * pending purchase was recorded.
	 */
	private void refreshPlanUiAndRecovery() {
		updateAccountViews();
		updatePlans();
		PurchaseRecovery recovery = purchaseRecovery;
		if (recovery != null && recovery.hasPending()) {
			purchaseRecovery.resume();
		}
	}

	/**
	 * Goes ahead only if login prompts are allowed. A logged-in user on the first pass triggers a
	 * subscription fetch that re-enters with refreshed true when done, and this pass stops. On the
	 * second pass, or when signed out, or when the fetch could not start, it signs the user in or
	 * starts the Google restore.
	 */
	private void startDeluxePlusRestore(boolean refreshed) {
		if (DialogActions.canShowLoginPrompt() && (refreshed || !VpnManager.getInstance().isLoggedIn()
				|| !requestFetchWithDelay(() -> startDeluxePlusRestore(true)))) {
			if (!VpnManager.getInstance().isLoggedIn()) {
				startSignIn(DialogActions.CardType.RestoreDeluxePlus);
			} else {
				restoreFromGoogle();
			}
		}
	}

	/**
	 * Reached through planSelectForwarder after the user picks a SKU; the row is reopened with a
	 * request carrying that SKU so onButtonClicked follows the purchase path for it.
	 */
	private void selectSku(PlanUtils.PlanItem plan, String sku) {
		PurchaseDialogs.logPurchaseEvent("sku_selected", PurchaseDialogs.stripProductionPrefix(sku));
		openPlanDelayed(plan, new PlanRequest(sku));
	}

	/**
	 * Adds extra top spacing only between two consecutive plan rows; headers and cards get no top
	 * margin. For header, row, row the margins are 0, 0, spacing. A null entry is skipped without
	 * resetting previousIsRow.
	 */
	private static void setChildren(LinearLayout layout, List<View> views) {
		layout.removeAllViews();
		boolean previousIsRow = false;
		for (View view : views) {
			if (view == null) {
				continue;
			}
			ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(-1, -2);
			boolean isRow = view instanceof PlanRowView;
			params.setMargins(0, previousIsRow && isRow ? view.getResources().getDimensionPixelOffset(Dimens.plan_row_spacing) : 0, 0, 0);
			layout.addView(view, params);
			previousIsRow = isRow;
		}
	}

	private void signInFromCard() {
		startSignIn(DialogActions.CardType.SignInSamsungCard);
	}

	/**
	 * Uses the application context so the toast does not hold on to an activity.
	 */
	private static void showUnavailableToast(Context context) {
		Toast.makeText(ActivityUtils.appContext(context), context.getString(Strings.purchase_unavailable), 0).show();
	}

	/**
	 * Positive button opens the usage-access request and listens for changes once;
	 * onPermissionChanged removes the listener when access no longer needs requesting.
	 */
	private void showPermissionDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, ActivityUtils.DIALOG_THEME);
		builder.setTitle(Strings.permission_dialog_title);
		builder.setMessage(Strings.permission_dialog_message);
		builder.setNegativeButton(Strings.later, (dialog, which) -> dialog.dismiss());
		builder.setPositiveButton(Strings.open_permission_settings, (dialog, which) -> {
			dialog.dismiss();
			UsageAccessHelper.getInstance().requestAccess(false);
			if (permissionListener == null) {
				permissionListener = this::onPermissionChanged;
				UsageAccessHelper.getInstance().addListener(permissionListener);
			}
		});
		builder.show();
	}

	/**
	 * A listener is registered only if the settings screen actually opened and none is already
	 * registered; onSettingChanged removes it.
	 */
	private void showSettingDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, ActivityUtils.DIALOG_THEME);
		builder.setTitle(Strings.setting_dialog_title);
		builder.setMessage(Strings.setting_dialog_message);
		builder.setNegativeButton(Strings.later, (dialog, which) -> dialog.dismiss());
		builder.setPositiveButton(Strings.open_setting, (dialog, which) -> {
			dialog.dismiss();
			if (PlanManager.openSettings(context) && settingListener == null) {
				settingListener = this::onSettingChanged;
				PlanManager.getInstance().addSettingListener(settingListener);
			}
		});
		builder.show();
	}

	/**
	 * Logs the click, then passes the discount card itself as the clicked view to the delayed
	 * listener that calls selectFirstPlanRow.
	 */
	private void onDiscountCardClicked(View.OnClickListener listener) {
		Analytics.logEvent(AnalyticsEvent.VPN_DISCOUNT, TrackedAction.PlansScreenCardClicked);
		listener.onClick(vpnDiscountCard);
	}

	/**
	 * The transition callback is prepared only when there is an activity to hold. Otherwise the
	 * switch runs without it.
	 */
	private void startProductSwitch(Context context, PaymentsManager.PlanType product) {
		Activity activity = ActivityUtils.getActivity(context);
		if (activity != null) {
			transitionCallback.prepare(activity, null);
			PurchaseDialogs.resumePurchase(context, product, transitionCallback);
		} else {
			PurchaseDialogs.resumePurchase(context, product, null);
		}
	}

	private void onNewPlansCardClicked(View.OnClickListener listener) {
		Analytics.logEvent(AnalyticsEvent.VPN_NEW_PLANS, TrackedAction.PlansScreenCardClicked);
		listener.onClick(vpnNewPlansCard);
	}

	/**
	 * The previous hint toast is cancelled first, so the toast field always refers to the latest
	 * one.
	 */
	private void showPlanToast(Context context) {
		cancelToast();
		toast = new Toast(context);
		View view = LayoutInflater.from(context).inflate(Layouts.plan_toast, null);
		TextView text = (TextView) view.findViewById(Ids.toast_text);
		DrawableHelper.setCompoundDrawable(text, PlanUtils.getPremiumPlusIcon(context, Dimens.toast_icon_size, Colors.accent), DrawableHelper.DrawablePosition.START);
		text.setText(Strings.choose_plan_hint);
		toast.setView(view);
		toast.setDuration(1);
		UiUtils.setToastGravity(toast, 17);
		toast.show();
	}

	/**
	 * Opens the manage page only with a non-empty URL and a known store; otherwise the user sees
	 * the unavailable toast.
	 */
	private static void openManageUrl(Context context, String url, PaymentsManager.PurchaseMode store) {
		if (!StringUtils.isEmpty(url) && store != null) {
			ManageUrlOpener.openManageUrl(context, url, store);
		} else {
			showUnavailableToast(context);
		}
	}

	/**
	 * Does nothing once signed in; startFlow then decides whether a login dialog is needed for
	 * this source.
	 */
	private void startSignIn(DialogActions.CardType flowSource) {
		if (!VpnManager.getInstance().isLoggedIn()) {
			startFlow(flowSource, null, null);
		}
	}

	/**
	 * Needs both a context and a session user; the message differs for Google accounts. The actual
	 * sign-out runs in signOut.
	 */
	private void showSignOutDialog() {
		Context context = getContext();
		VpnManager.UserInfo user = VpnManager.getInstance().getSessionUser();
		if (context != null && user != null) {
			VpnManager.AccountType accountType = user.getAccountType();
			AlertDialog.Builder builder = new AlertDialog.Builder(context, ActivityUtils.DIALOG_THEME);
			builder.setIcon(accountType.getIconRes());
			builder.setTitle(Strings.sign_out_title);
			builder.setMessage(accountType.isGoogle() ? Strings.sign_out_message_google : Strings.sign_out_message);
			builder.setNegativeButton(Strings.cancel, (dialog, which) -> {
			});
			builder.setPositiveButton(Strings.sign_out, (dialog, which) -> signOut());
			builder.create().show();
		}
	}

	/**
	 * The local accepted flag separates the sign-in button from every other dismissal, since the
	 * dismiss listener also runs after a button press. Any path that does not start the login
	 * finishes the flow so googleLoginFlow is cleared, including when the activity is gone by the
	 * time the button is pressed.
	 */
	private void showGoogleLoginDialog(DialogActions.GoogleLoginHandler flow) {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity, ActivityUtils.DIALOG_THEME);
			builder.setIcon(VpnManager.AccountType.Google.getIconRes());
			builder.setTitle(Strings.google_sign_in_title);
			builder.setMessage(Strings.google_sign_in_message);
			class GoogleDialogState {
				private boolean accepted;
			}
			GoogleDialogState state = new GoogleDialogState();
			builder.setNegativeButton(Strings.cancel, (dialog, which) -> {
			});
			builder.setPositiveButton(Strings.sign_in, (dialog, which) -> {
				state.accepted = true;
				if (getActivity() != null) {
					flow.startLogin();
				} else {
					finishGoogleLoginFlow(flow);
				}
			});
			builder.setOnDismissListener(dialog -> {
				if (!state.accepted) {
					finishGoogleLoginFlow(flow);
				}
			});
			builder.show();
		} else {
			finishGoogleLoginFlow(flow);
		}
	}

	/**
	 * A purchase request needs an Activity target; without one, the store page opens instead.
	 */
	private static void startSubscribe(Context context, String sku) {
		Activity activity = ActivityUtils.getActivity(context);
		if (activity != null) {
			PurchaseDialogs.logPurchaseEvent("start_subscribe", null);
			PaymentsManager.getInstance().requestPurchase(ActivityTarget.of(activity, sku));
		} else {
			PurchaseDialogs.openPlayStore(context);
		}
	}

	/**
	 * Last step before the account login. The privacy notice text is appended on its own line and
	 * only that text gets the link span. LinkMovementMethod is set on the dialog's message view
	 * after show, otherwise the span would not react to taps.
	 */
	private void showTermsDialog(DialogActions.SaLoginHandler flow) {
		Context context = getActivity();
		if (context != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, ActivityUtils.DIALOG_THEME);
			builder.setIcon(VpnManager.AccountType.Samsung.getIconRes());
			builder.setTitle(Strings.terms_title);
			String link = context.getString(Strings.privacy_notice_link);
			SpannableStringBuilder message = new SpannableStringBuilder(context.getString(Strings.terms_message));
			message.append("\n").append(link);
			message.setSpan(new LinkSpan("https://privacy.example/pp"), message.length() - link.length(),
					message.length(), 33);
			builder.setMessage(message);
			BoxedFlag accepted = new BoxedFlag(Boolean.FALSE);
			builder.setNegativeButton(Strings.cancel, (dialog, which) -> {
			});
			builder.setPositiveButton(Strings.agree, (dialog, which) -> {
				accepted.value = Boolean.TRUE;
				if (getActivity() != null) {
					flow.startSaLogin();
				} else {
					finishLoginFlow(flow);
				}
			});
			builder.setOnDismissListener(dialog -> {
				Object value = accepted.value;
				// BoxedFlag starts as FALSE and only the agree button sets TRUE. Any other dismissal
				// finishes the flow, and it is logged as a cancel for the plan card source.
				if (value == null || !(Boolean) value) {
					if (flow.getCardType() == DialogActions.CardType.SeldeVoCard) {
						PurchaseDialogs.logPurchaseEvent("login_cancel", null);
					}
					finishLoginFlow(flow);
				}
			});
			Dialog termsDialog = builder.create();
			termsDialog.show();
			View view = termsDialog.findViewById(android.R.id.message);
			if (view instanceof TextView) {
				((TextView) view).setMovementMethod(LinkMovementMethod.getInstance());
			}
		} else {
			finishLoginFlow(flow);
		}
	}

	/**
	 * Keeps the order of rows and adds only those whose state is in the given set. updatePlans
	 * calls it once per section, so section order comes from the call order and order within a
	 * section from rows. No states means nothing is added.
	 */
	private static void addRowsWithStates(List<View> target, List<PlanRowView> rows, PlanState... states) {
		if (states != null && states.length != 0) {
			Set<PlanState> set = new HashSet<>(Arrays.asList(states));
			for (PlanRowView row : rows) {
				PlanState state = row.getState();
				if (state != null && set.contains(state)) {
					target.add(row);
				}
			}
		}
	}

	/**
	 * Sources other than the plan row purchase and the Deluxe Plus restore go straight to the
	 * terms dialog. Those two first get an explanatory dialog whose text depends on the source and
	 * on tablet size, and only its sign-in button leads on to terms; any other dismissal finishes
	 * the flow and, for plan-row purchases, logs a cancel.
	 */
	private void showLoginDialog(DialogActions.SaLoginHandler flow) {
		Context context = getActivity();
		if (context != null) {
			if (flow.getCardType() != DialogActions.CardType.SeldeVoCard
					&& flow.getCardType() != DialogActions.CardType.RestoreDeluxePlus) {
				showTermsDialog(flow);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(context, ActivityUtils.DIALOG_THEME);
				builder.setIcon(VpnManager.AccountType.Samsung.getIconRes());
				builder.setTitle(Strings.account_title);
				builder.setMessage(flow.getCardType() == DialogActions.CardType.RestoreDeluxePlus ? Strings.sign_in_to_restore_message
						: UiUtils.isTablet(context.getResources()) ? Strings.sign_in_to_buy_message_tablet : Strings.sign_in_to_buy_message);
				class LoginDialogState {
					private boolean accepted;
				}
				LoginDialogState state = new LoginDialogState();
				builder.setNegativeButton(Strings.cancel, (dialog, which) -> {
				});
				builder.setPositiveButton(Strings.sign_in, (dialog, which) -> {
					state.accepted = true;
					showTermsDialog(flow);
				});
				builder.setOnDismissListener(dialog -> {
					if (!state.accepted) {
						if (flow.getCardType() == DialogActions.CardType.SeldeVoCard) {
							PurchaseDialogs.logPurchaseEvent("login_cancel", null);
						}
						finishLoginFlow(flow);
					}
				});
				builder.create().show();
			}
		} else {
			finishLoginFlow(flow);
		}
	}

	/**
	 * Null views are skipped, which is how hidden cards and an absent sign-in header drop out of
	 * the list.
	 */
	private static void addViews(List<View> list, View... views) {
		if (views != null && views.length > 0) {
			for (View view : views) {
				if (view != null) {
					list.add(view);
				}
			}
		}
	}

	/**
	 * Each gate may defer the purchase. startFlow shows sign-in when needed. tryVerifyCard
	 * re-verifies a plan in an error or unknown state and reopens the plan marked verified. A
	 * fetch, skipped once the request is marked refreshed, reopens the plan afterwards. Only when
	 * all three decline does it show the billing dialog (when PaymentsManager reports isActive) or
	 * start the subscription.
	 */
	private void purchaseSeldeVo(Context context, PlanUtils.PlanItem plan, PlanRequest request) {
		if (!startFlow(DialogActions.CardType.SeldeVoCard, plan, request)
				&& !tryVerifyCard(() -> {
					request.markVerified();
					openPlanDelayed(plan, request);
				})
				&& (request.isRefreshed() || !requestFetchWithDelay(() -> {
					request.markRefreshed();
					openPlanDelayed(plan, request);
				}))) {
			if (PaymentsManager.getInstance().isActive()) {
				GPBillingConnectionFailedCard.showDialog(context, PaymentsManager.PlanType.AndroidSeldeVo);
			} else {
				startSubscribe(context, request.sku);
			}
		}
	}

	/**
	 * Cancels and forgets the hint toast; called before a new one is shown and in onDestroyView.
	 */
	private void cancelToast() {
		Toast current = toast;
		if (current != null) {
			current.cancel();
			toast = null;
		}
	}

	/**
	 * The message is chosen before the session is cleared. With an active Android VPN
	 * subscription, the purchase-required dialog is shown, with sign-out as its action, and
	 * transitionCallback is prepared to call signOut again once the watcher stops. Otherwise the
	 * session is cleared at once. The dialog's plan tier is Premium when subscription token
	 * details exist, else the selected plan.
	 */
	private void signOut() {
		Context context = getContext();
		VpnManager.UserInfo user = VpnManager.getInstance().getSessionUser();
		if (context != null && user != null) {
			int message;
			if (user.getAccountType().isGoogle()) {
				message = Strings.signed_out_google;
			} else {
				message = Strings.signed_out;
			}
			PlanUtils.PlanItem plan = PlanUtils.createSubscriptionItem(context);
			if (plan != null && plan.getType().isAndroidVpn() && PlanUtils.getPlanStatus(plan).isActive()) {
				transitionCallback.prepare(getActivity(), this::signOut);
				PlanManager.PlanTier mode = PlanUtils.getPlanTokenDetails() != null ? PlanManager.PlanTier.Premium
						: PlanManager.getInstance().getSelectedPlan();
				PurchaseDialogs.showPurchaseRequiredDialog(context, PaymentsManager.PlanType.AndroidSeldeVo, mode, transitionCallback,
						context.getString(Strings.sign_out), () -> {
							VpnManager.getInstance().clearSession();
							Toast.makeText(ActivityUtils.appContext(context), message, 0).show();
						});
			} else {
				VpnManager.getInstance().clearSession();
				Toast.makeText(ActivityUtils.appContext(context), message, 0).show();
			}
		}
	}

	private void updateAccountViews() {
		SignInHeaderView header = signInHeader;
		if (header != null) {
			header.update();
		}
		updateMenuItems();
	}

	/**
	 * Login is needed when there is no session and the source is not migration, or when a Google
	 * session asks to migrate; e.g. a Google user with MigrateFromDeluxePlus gets the login
	 * dialog. It returns true in those cases even if a login flow was already open, so callers
	 * stop either way.
	 */
	private boolean startFlow(DialogActions.CardType flowSource, PlanUtils.PlanItem plan, PlanRequest request) {
		VpnManager.UserInfo user = VpnManager.getInstance().getSessionUser();
		if (user == null && flowSource != DialogActions.CardType.MigrateFromDeluxePlus
				|| user != null && user.getAccountType().isGoogle() && flowSource == DialogActions.CardType.MigrateFromDeluxePlus) {
			if (loginFlow == null) {
				showLoginDialog(loginFlow = new DialogActions.SaLoginHandler(flowSource, plan, request, this));
			}
			return true;
		}
		return false;
	}

	/**
	 * Once usage access is granted, listening stops, NoDisplayActivity starts, and after 500 ms
	 * the premium row's button is tapped again to resume what the user began.
	 */
	private void onPermissionChanged() {
		if (!UsageAccessHelper.getInstance().needsRequest()) {
			removePermissionListener();
			FragmentActivity activity = getActivity();
			if (activity != null) {
				NoDisplayActivity.start(activity);
			}
			View container = cardContainer;
			if (container != null) {
				container.postDelayed(() -> {
					PlanRowView row = findRow(PlanUtils.premiumPlan);
					if (row != null) {
						row.optionView.onClick(row.clickTarget);
					}
				}, 500L);
			}
		}
	}

	/**
	 * Recomputes every card visibility and row state, then rebuilds the ordered child list and
	 * replaces the container's children only when that list differs.
	 */
	private void updatePlans() {
		// Both views exist only between onCreateView and onDestroyView; outside that span the call
		// does nothing.
		if (scrollView != null && cardContainer != null) {
			// The old value is kept so the migration intro is marked shown only on a transition
			// into Visible, not on every rebuild while visible.
			CardVisibility previousMigrateVisibility = migrateVisibility;
			unregisteredVisibility = computeUnregisteredVisibility();
			signInVisibility = computeSignInVisibility();
			accountHoldVisibility = computeAccountHoldVisibility();
			upgradeVisibility = computeUpgradeVisibility();
			migrateVisibility = computeMigrateVisibility();
			discountVisibility = computeDiscountVisibility();
			newPlansVisibility = computeNewPlansVisibility();
			updatePlansVisibility = computeUpdatePlansVisibility();
			gpFailedVisibility = computeGpFailedVisibility();
			purchaseVisibility = computePurchaseVisibility();
			CardVisibility currentMigrateVisibility = migrateVisibility;
			if (previousMigrateVisibility != currentMigrateVisibility && currentMigrateVisibility == CardVisibility.Visible) {
				MigrateFromDeluxePlusIntroductionActivity.markIntroShown();
			}
			Context context = cardContainer.getContext();
			// Suppressed while rows are obtained and given states, so their animateChanges calls
			// cannot start a transition yet; it is lifted only when the child list really changes.
			layoutAnimator.setSuppressed(true);
			// obtainPlanRow returns the existing row for the same plan, so expansion and previous
			// state survive the rebuild.
			PlanRowView basicRow = obtainPlanRow(cardContainer, layoutAnimator, PlanUtils.basicPlan);
			PlanRowView freemiumRow = obtainPlanRow(cardContainer, layoutAnimator, PlanUtils.premiumPlan);
			PlanRowView deluxeRow = obtainPlanRow(cardContainer, layoutAnimator, PlanUtils.createDeluxeItem(context));
			PlanUtils.PlanItem currentSeldeVo = PlanUtils.createSubscriptionItem(context);
			List<PlanUtils.PlanItem> vpnPlans = PlanUtils.getStoreItems(context);
			List<PlanRowView> vpnRows = new ArrayList<>(vpnPlans.size() + 1);
			if (currentSeldeVo != null) {
				vpnRows.add(obtainPlanRow(cardContainer, layoutAnimator, currentSeldeVo));
			}
			for (PlanUtils.PlanItem plan : vpnPlans) {
				vpnRows.add(obtainPlanRow(cardContainer, layoutAnimator, plan));
			}
			PlanManager.PlanTier selectedMode = PlanManager.getInstance().getSelectedPlan();
			// Used as named: an unsupported status maps to Unavailable only when this is false;
			// when true, the row stays Available_Upgrade so its button can show the billing
			// dialog.
			boolean billingUnavailable = PaymentsManager.getInstance().isActive();
			PlanUtils.PlanStatus deluxeStatus = PlanUtils.getPlanStatus(deluxeRow.getPlan());
			PlanUtils.PlanStatus currentVpnStatus;
			if (currentSeldeVo != null) {
				currentVpnStatus = PlanUtils.getPlanStatus(currentSeldeVo);
			} else {
				currentVpnStatus = PlanUtils.PlanStatus.NotInList;
			}
			PlanUtils.PlanStatus promotedVpnStatus;
			// The current subscription affects the free tiers only when it is an Android VPN plan;
			// otherwise it counts as NotInList.
			if (currentSeldeVo != null && currentSeldeVo.getType().isAndroidVpn()) {
				promotedVpnStatus = currentVpnStatus;
			} else {
				promotedVpnStatus = PlanUtils.PlanStatus.NotInList;
			}
			PlanState basicState;
			// Basic is Selected only when deluxe or the promoted VPN plan is canceled and Basic is
			// the selected tier; e.g. deluxe canceled with Basic selected gives
			// Available_Selected, anything else inactive gives Available_Downgrade.
			if (PlanUtils.getPlanStatus(basicRow.getPlan()).isActive()) {
				basicState = PlanState.Active;
			} else if (!deluxeStatus.isCanceled() && !promotedVpnStatus.isCanceled() || !selectedMode.isBasicTier()) {
				basicState = PlanState.Available_Downgrade;
			} else {
				basicState = PlanState.Available_Selected;
			}
			basicRow.setState(basicState);
			PlanState freemiumState;
			// Freemium mirrors Basic, except that an inactive Freemium is an upgrade when Basic is
			// active and a downgrade otherwise.
			if (PlanUtils.getPlanStatus(freemiumRow.getPlan()).isActive()) {
				freemiumState = PlanState.Active;
			} else if (!deluxeStatus.isCanceled() && !promotedVpnStatus.isCanceled() || !selectedMode.isFreemiumTier()) {
				if (basicState == PlanState.Active) {
					freemiumState = PlanState.Available_Upgrade;
				} else {
					freemiumState = PlanState.Available_Downgrade;
				}
			} else {
				freemiumState = PlanState.Available_Selected;
			}
			freemiumRow.setState(freemiumState);
			// Read before setState, so it holds the deluxe row's active state from the previous
			// rebuild for the scroll check at the end.
			PlanState previousDeluxeState = activeOnly(deluxeRow.getState());
			PlanState deluxeState;
			// NotInList leaves deluxeState null: the row is stored as Unavailable but kept out of
			// rows, so it is not shown.
			if (deluxeStatus.isActive()) {
				deluxeState = PlanState.Active;
			} else if (deluxeStatus.isCanceled()) {
				deluxeState = PlanState.Active_Canceled;
			} else if (deluxeStatus.isNotInList()) {
				deluxeState = null;
			} else if (deluxeStatus.isUnsupported() && !billingUnavailable) {
				deluxeState = PlanState.Unavailable;
			} else {
				deluxeState = PlanState.Available_Upgrade;
			}
			deluxeRow.setState(deluxeState != null ? deluxeState : PlanState.Unavailable);
			PlanRowView deluxePlusRow;
			// The deprecated Deluxe Plus row appears only when login prompts are allowed, always
			// as an upgrade, in its own section.
			if (DialogActions.canShowLoginPrompt()) {
				deluxePlusRow = obtainPlanRow(cardContainer, layoutAnimator, PlanUtils.createDeprecatedItem(context));
				deluxePlusRow.setState(PlanState.Available_Upgrade);
			} else {
				deluxePlusRow = null;
			}
			// Row order here is only the tie-break within a section: active free tiers and active
			// deluxe first, then VPN rows, then the remaining deluxe, Freemium and Basic rows.
			List<PlanRowView> rows = new ArrayList<>(vpnRows.size() + 3);
			if (basicState == PlanState.Active) {
				rows.add(basicRow);
			}
			if (freemiumState == PlanState.Active || basicState == PlanState.Active) {
				rows.add(freemiumRow);
			}
			if (deluxeState == PlanState.Active || deluxeState == PlanState.Active_Canceled) {
				rows.add(deluxeRow);
			}
			// Scans the container before the VPN rows get new states, so it finds the first
			// SeldeVo row that was Active or Active_Canceled in the previous rebuild.
			PlanState previousVpnState = null;
			for (int i = 0; i < cardContainer.getChildCount(); i++) {
				View child = cardContainer.getChildAt(i);
				if (child instanceof PlanRowView) {
					PlanRowView row = (PlanRowView) child;
					if (row.getPlan().getType().isSeldeVo()) {
						previousVpnState = activeOnly(row.getState());
						if (previousVpnState != null) {
							break;
						}
					}
				}
			}
			// All statuses are read first, then mapped; a status not in the list yields null, and
			// that row is left out and keeps its old state.
			List<Pair<PlanRowView, PlanUtils.PlanStatus>> vpnRowStatuses = new ArrayList<>(vpnRows.size());
			for (PlanRowView row : vpnRows) {
				vpnRowStatuses.add(Pair.create(row, PlanUtils.getPlanStatus(row.getPlan())));
			}
			for (Pair<PlanRowView, PlanUtils.PlanStatus> pair : vpnRowStatuses) {
				PlanRowView row = pair.first;
				PlanUtils.PlanStatus status = pair.second;
				PlanState state;
				if (status.isActive()) {
					state = PlanState.Active;
				} else if (status.isCanceled()) {
					state = PlanState.Active_Canceled;
				} else if (status.isOnHold()) {
					state = PlanState.Active_OnHold;
				} else if (status.isNotInList()) {
					state = null;
				} else if (status.isUnsupported() && !billingUnavailable) {
					state = PlanState.Unavailable;
				} else if (status.isAvailableHasPurchase()) {
					state = PlanState.Active_Register;
				} else {
					state = PlanState.Available_Upgrade;
				}
				if (state != null) {
					row.setState(state);
					rows.add(row);
				}
			}
			if (deluxeState != null && deluxeState != PlanState.Active && deluxeState != PlanState.Active_Canceled) {
				rows.add(deluxeRow);
			}
			if (freemiumState != PlanState.Active && basicState != PlanState.Active) {
				rows.add(freemiumRow);
			}
			if (basicState != PlanState.Active) {
				rows.add(basicRow);
			}
			// Section order: sign-in header and visible cards, current-plan header with active
			// rows, available header, then on hold, selected, upgrades and registrations,
			// downgrades, no-button and unavailable rows.
			List<View> views = new ArrayList<>();
			addViews(views, signInHeader, getUnregisteredViewIfVisible(), getPurchaseViewIfVisible(), getSignInViewIfVisible(),
					getAccountHoldViewIfVisible(), getUpgradeViewIfVisible(), getMigrateViewIfVisible(), getUpdatePlansViewIfVisible(),
					getGpFailedViewIfVisible(), getDiscountViewIfVisible(), getNewPlansViewIfVisible());
			addViews(views, headerView);
			addRowsWithStates(views, rows, PlanState.Active, PlanState.Active_Canceled);
			addViews(views, availableHeader);
			addRowsWithStates(views, rows, PlanState.Active_OnHold);
			addRowsWithStates(views, rows, PlanState.Available_Selected);
			addRowsWithStates(views, rows, PlanState.Active_Register, PlanState.Available_Upgrade);
			addRowsWithStates(views, rows, PlanState.Available_Downgrade);
			addRowsWithStates(views, rows, PlanState.Available_NoButton);
			addRowsWithStates(views, rows, PlanState.Unavailable);
			if (deluxePlusRow != null) {
				// Inflated once on first need and reused across rebuilds until onDestroyView
				// clears it.
				if (otherPlansHeader == null) {
					((TextView) (otherPlansHeader = LayoutInflater.from(cardContainer.getContext()).inflate(Layouts.plans_section_header, cardContainer, false))
							.findViewById(Ids.header_text)).setText(Strings.other_plans_header);
				}
				addViews(views, otherPlansHeader, deluxePlusRow);
			}
			// Compared by identity and position; rows are reused objects, so an unchanged layout
			// gives the same sequence.
			boolean changed = views.size() != cardContainer.getChildCount();
			if (!changed) {
				for (int i = 0; i < views.size(); i++) {
					if (views.get(i) != cardContainer.getChildAt(i)) {
						changed = true;
						break;
					}
				}
			}
			// The transition begins before children are replaced so the change is animated from
			// the old layout.
			if (changed) {
				layoutAnimator.setSuppressed(false);
				layoutAnimator.animateChanges();
				setChildren(cardContainer, views);
			}
			// Clears started and suppressed so row clicks after this pass can animate again.
			layoutAnimator.reset();
			// Scrolls to the top only when the layout changed or the active deluxe or VPN plan
			// moved between two non-null states, e.g. VPN Active to Active_Canceled.
			if (!changed && !isPlanChanged(previousDeluxeState, activeOnly(deluxeRow.getState()))
					&& !isPlanChanged(previousVpnState, toPlanState(currentVpnStatus))) {
				return;
			}
			scrollView.smoothScrollTo(0, 0);
		}
	}

	/**
	 * Creates the Google login flow only when none is open, so repeated requests do not stack
	 * dialogs.
	 */
	private void restoreFromGoogle() {
		if (googleLoginFlow == null) {
			showGoogleLoginDialog(googleLoginFlow = new DialogActions.GoogleLoginHandler(this));
		}
	}

	/**
	 * Sign-in shows only when signed out, sign-out only when signed in, and manage only when a
	 * subscription product to manage exists.
	 */
	private void updateMenuItems() {
		View first = menuFirstItem;
		if (first != null) {
			first.setVisibility(VpnManager.getInstance().isLoggedIn() ? 8 : 0);
		}
		View second = menuSecondItem;
		if (second != null) {
			second.setVisibility(VpnManager.getInstance().isLoggedIn() ? 0 : 8);
		}
		View third = menuThirdItem;
		if (third != null) {
			third.setVisibility(PlanUtils.getManageSubscriptionProduct() == null ? 8 : 0);
		}
	}

	/**
	 * Returns true while a fetch dialog is open, whether started now or earlier; the caller then
	 * waits for onDone. If a dialog was already open, the new onDone is not used. False means
	 * fetchSubscription declined and the caller proceeds at once. A started fetch also counts as a
	 * refresh for the throttle, so a resume within 60 s skips another one.
	 */
	private boolean requestFetchWithDelay(Runnable onDone) {
		if (verifyFlow == null) {
			verifyFlow = new DialogActions.AccountSignInDialog(this, onDone);
			if (VpnManager.getInstance().fetchSubscription(verifyFlow, 1500L)) {
				verifyFlow.showRetryError();
				refreshThrottle.markRefreshed();
			} else {
				closeVerifyFlow();
			}
		}
		return verifyFlow != null;
	}

	/**
	 * Only with the card present, a session, and a plan in an error or unknown state; the card
	 * then re-verifies and calls onVerified once, and true tells the caller to wait.
	 */
	private boolean tryVerifyCard(Runnable onVerified) {
		VpnManager vpn = VpnManager.getInstance();
		if (unregisteredVpnCard != null && vpn.isLoggedIn()) {
			VpnManager.PlanSnapshot snapshot = vpn.getPlanSnapshot();
			if (snapshot != null && snapshot.getPlanState().isErrorOrUnknown()) {
				unregisteredVpnCard.setOneShotVerifyCallback(onVerified);
				unregisteredVpnCard.verify();
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches by isSamePlan, so a fresh PlanItem for the same plan finds the displayed row.
	 */
	private PlanRowView findRow(PlanUtils.PlanItem plan) {
		if (cardContainer != null) {
			for (int i = 0; i < cardContainer.getChildCount(); i++) {
				View child = cardContainer.getChildAt(i);
				if (child instanceof PlanRowView) {
					PlanRowView planRow = (PlanRowView) child;
					if (planRow.matches(plan)) {
						return planRow;
					}
				}
			}
		}
		return null;
	}

	private View getAccountHoldViewIfVisible() {
		return accountHoldVisibility == CardVisibility.Visible ? accountHoldCard : null;
	}

	/**
	 * Same follow-up as onPermissionChanged, triggered once the plan setting no longer needs
	 * changing.
	 */
	private void onSettingChanged() {
		if (!PlanManager.needsSetting()) {
			removeSettingListener();
			FragmentActivity activity = getActivity();
			if (activity != null) {
				NoDisplayActivity.start(activity);
			}
			View container = cardContainer;
			if (container != null) {
				container.postDelayed(() -> {
					PlanRowView row = findRow(PlanUtils.premiumPlan);
					if (row != null) {
						row.optionView.onClick(row.clickTarget);
					}
				}, 500L);
			}
		}
	}

	private static CardVisibility computeAccountHoldVisibility() {
		return AccountHoldCard.isAccountOnHold() ? CardVisibility.Visible : CardVisibility.Hidden;
	}

	/**
	 * Only Active and Canceled map to a state; every other status gives null, which isPlanChanged
	 * treats as no change.
	 */
	private static PlanState toPlanState(PlanUtils.PlanStatus status) {
		if (status == PlanUtils.PlanStatus.Active) {
			return PlanState.Active;
		}
		if (status == PlanUtils.PlanStatus.Canceled) {
			return PlanState.Active_Canceled;
		}
		return null;
	}

	/**
	 * Keeps Active and Active_Canceled and turns every other state, including null, into null.
	 */
	private static PlanState activeOnly(PlanState state) {
		return state != PlanState.Active && state != PlanState.Active_Canceled ? null : state;
	}

	/**
	 * Scans Android VPN rows in container order. The first Active or Canceled row ends the scan
	 * with an empty list; the first OnHold or Register row ends it with just that row; Upgrade
	 * rows accumulate. E.g. [Upgrade A, Upgrade B] gives both, [Upgrade A, Register B] gives [B].
	 */
	private List<PlanRowView> getVisiblePlanRows() {
		List<PlanRowView> list = new ArrayList<>();
		if (cardContainer != null) {
			for (int i = 0; i < cardContainer.getChildCount(); i++) {
				View child = cardContainer.getChildAt(i);
				if (child instanceof PlanRowView) {
					PlanRowView planRow = (PlanRowView) child;
					if (planRow.getPlan().getType().isAndroidVpn()) {
						PlanState state = planRow.getState();
						if (state != null) {
							switch (state) {
								case Active:
								case Active_Canceled:
									list.clear();
									return list;
								case Active_OnHold:
								case Active_Register:
									list.clear();
									list.add(planRow);
									return list;
								case Available_Upgrade:
									list.add(planRow);
									break;
								default:
									break;
							}
						}
					}
				}
			}
		}
		return list;
	}

	private View getGpFailedViewIfVisible() {
		return gpFailedVisibility == CardVisibility.Visible ? gpFailedCard : null;
	}

	private static CardVisibility computeGpFailedVisibility() {
		return GPBillingConnectionFailedCard.isFailed() ? CardVisibility.Visible : CardVisibility.Hidden;
	}

	private View getMigrateViewIfVisible() {
		return migrateVisibility == CardVisibility.Visible ? migrateCard : null;
	}

	private static CardVisibility computeMigrateVisibility() {
		return MigrateFromDeluxePlusCard.isMigrationEligible() ? CardVisibility.Visible : CardVisibility.Hidden;
	}

	/**
	 * An existing row takes the new plan data and animates only if the data changed; otherwise a
	 * new row is built with no state until setState runs.
	 */
	private PlanRowView obtainPlanRow(LinearLayout layout, LayoutAnimator animator, PlanUtils.PlanItem plan) {
		for (int i = 0; i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			if (child instanceof PlanRowView) {
				PlanRowView planRow = (PlanRowView) child;
				if (planRow.matches(plan)) {
					planRow.updatePlan(plan);
					return planRow;
				}
			}
		}
		return new PlanRowView(layout.getContext(), animator, plan);
	}

	private View getPurchaseViewIfVisible() {
		return purchaseVisibility == CardVisibility.Visible ? purchaseFromAnotherCard : null;
	}

	private static CardVisibility computePurchaseVisibility() {
		return PurchaseFromAnotherAccountCard.isAvailable() ? CardVisibility.Visible : CardVisibility.Hidden;
	}

	private View getSignInViewIfVisible() {
		return signInVisibility == CardVisibility.Visible ? signInCard : null;
	}

	private static CardVisibility computeSignInVisibility() {
		return SignInSamsungCard.shouldShow() ? CardVisibility.Visible : CardVisibility.Hidden;
	}

	private View getUnregisteredViewIfVisible() {
		return unregisteredVisibility == CardVisibility.Visible ? unregisteredVpnCard : null;
	}

	private static CardVisibility computeUnregisteredVisibility() {
		return UnregisteredVpnPurchaseCard.isVisibleNow() ? CardVisibility.Visible : CardVisibility.Hidden;
	}

	private View getUpdatePlansViewIfVisible() {
		return updatePlansVisibility == CardVisibility.Visible ? updatePlansCard : null;
	}

	/**
	 * Shown only when none of the account, billing or migration cards would show; the discount and
	 * new-plans cards are not part of this check.
	 */
	private static CardVisibility computeUpdatePlansVisibility() {
		if (UpdateVpnPlansCard.canShowPlans()) {
			CardVisibility accountHold = computeAccountHoldVisibility();
			CardVisibility hidden = CardVisibility.Hidden;
			if (accountHold == hidden && computeSignInVisibility() == hidden && computeUnregisteredVisibility() == hidden
					&& computePurchaseVisibility() == hidden && computeUpgradeVisibility() == hidden
					&& computeMigrateVisibility() == hidden && computeGpFailedVisibility() == hidden) {
				return CardVisibility.Visible;
			}
		}
		return CardVisibility.Hidden;
	}

	private View getUpgradeViewIfVisible() {
		return upgradeVisibility == CardVisibility.Visible ? upgradeCard : null;
	}

	/**
	 * Fetches the subscription first unless this is the re-entry after that fetch. Then, if
	 * startFlow does not need a login, the user gets the unspecified error dialog; this also
	 * happens straight away when the fetch could not start.
	 */
	private void startMigrateFlow(boolean refreshed) {
		if (!MigrateFromDeluxePlusCard.isMigrationEligible()) {
			return;
		}
		if ((refreshed || !requestFetchWithDelay(() -> startMigrateFlow(true)))
				&& !startFlow(DialogActions.CardType.MigrateFromDeluxePlus, null, null)) {
			DialogActions.showUnspecifiedError(this);
		}
	}

	/**
	 * Hidden while a discount is available, so the discount card takes its place.
	 */
	private static CardVisibility computeUpgradeVisibility() {
		return UpgradeFromDeluxeCard.isEligible() && !GPBillingConnectionFailedCard.isFailed() && !VpnDiscountCard.isDiscountAvailable()
				? CardVisibility.Visible : CardVisibility.Hidden;
	}

	/**
	 * While a purchase is pending, intent requests are not acted on, but they are still cleared
	 * below. Otherwise the first matching request wins. Delayed clicks run after this resume pass,
	 * once updatePlans has placed the rows, and recheck the current plan when they run.
	 */
	private void handleIntent() {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		Intent intent = activity.getIntent();
		PurchaseRecovery recovery = purchaseRecovery;
		if (recovery == null || !recovery.hasPending()) {
			PaymentsManager.PlanType product = PaymentsManager.PlanType.fromIntent(intent);
			if (product == PaymentsManager.PlanType.DeluxePlan) {
				View container = cardContainer;
				if (container != null) {
					container.postDelayed(() -> {
						// Skips the tap if the user already has the plan's premium tier by the
						// time the post runs.
						if (PlanManager.getInstance().getCurrentPlan() != product.getPremiumPlan()) {
							PlanRowView row = findRow(PlanUtils.createDeluxeItem(activity));
							if (row != null) {
								row.optionView.onClick(row.clickTarget);
							}
						}
					}, 200L);
				}
			} else if (product == PaymentsManager.PlanType.AndroidSeldeVo && PlanUtils.isDeluxeEnabled()) {
				// purchaseVisibility was set by the updatePlans call that onResume makes before
				// handleIntent.
				if (purchaseFromAnotherCard != null && purchaseVisibility == CardVisibility.Visible) {
					PurchaseFromAnotherAccountCard.showPurchaseDialog(activity, this::handleChangeAccount);
				} else {
					View container = cardContainer;
					if (container != null) {
						container.postDelayed(() -> {
							if (PlanManager.getInstance().getCurrentPlan() != product.getPremiumPlan()) {
								selectFirstPlanRow();
							}
						}, 500L);
					}
				}
			} else if (PremiumActivity.isChangeAccountRequested(activity)) {
				// Change-account, sign-in, VPN sign-in, migration and plan-selection requests are
				// read from the activity in this order; only the first present one is handled.
				handleChangeAccount();
			} else if (PremiumActivity.isSignInRequested(activity)) {
				startSignIn(DialogActions.CardType.SignInIntent);
			} else if (PremiumActivity.isVpnSignInRequested(activity)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity, ActivityUtils.DIALOG_THEME);
				builder.setIcon(PlanUtils.getPremiumPlusIcon(activity, Dimens.dialog_icon_size, Colors.dialog_icon));
				builder.setTitle(Strings.vpn_sign_in_title);
				builder.setMessage(UiUtils.isTablet(activity.getResources()) ? Strings.vpn_sign_in_message_tablet : Strings.vpn_sign_in_message);
				builder.setNegativeButton(Strings.cancel, (dialog, which) -> {
				});
				builder.setPositiveButton(Strings.sign_in, (dialog, which) -> startSignIn(DialogActions.CardType.SignInIntent));
				builder.create().show();
			} else if (PremiumActivity.isMigrationRequested(activity)) {
				startMigration();
			} else if (PremiumActivity.isPlanSelectionRequested(activity)) {
				View container = cardContainer;
				if (container != null) {
					container.postDelayed(() -> selectPendingPlanRow(true), 500L);
				}
			} else if (PremiumActivity.isPlanScrollRequested(activity)) {
				View container = cardContainer;
				if (container != null) {
					container.postDelayed(() -> selectPendingPlanRow(false), 500L);
				}
			} else if (!intentHandled) {
				// Reached only when no request matched on the first pass; the dialog's callback
				// rebuilds the list.
				MigrateFromDeluxePlusCard.maybeShowMigrationDialog(activity, this::updatePlans);
			}
		}
		// Every request is cleared, handled or not, so a later resume does not repeat it.
		PaymentsManager.PlanType.clearFromIntent(intent);
		PremiumActivity.clearChangeAccountRequest(activity);
		PremiumActivity.clearSignInRequest(activity);
		PremiumActivity.clearVpnSignInRequest(activity);
		PremiumActivity.clearMigrationRequest(activity);
		PremiumActivity.clearPlanRequest(activity);
		intentHandled = true;
	}

	private VpnDiscountCard getDiscountViewIfVisible() {
		return discountVisibility == CardVisibility.Visible ? vpnDiscountCard : null;
	}

	/**
	 * Order matters: promos are marked opened and the purchase handler is registered before any
	 * card exists. Cards are created, some only when deluxe is enabled and the migration card only
	 * for a Google user with a subscription plan, and then updatePlans lays them out. The
	 * pending-purchase tracker is recreated last.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		PromoStateStore.Promo.ShouldUpgradeFromDeluxe.markOpened();
		PromoStateStore.Promo.MigrateFromDeluxePlus.markOpened();
		PromoStateStore.Promo.VpnDiscount.markOpened();
		PromoStateStore.Promo.NewVpnPlans.markOpened();
		purchaseHandler = new PurchaseRegistrationHandler(this);
		PaymentsManager.getInstance().addPlanListener(purchaseHandler);
		PaymentsManager.getInstance().addProductListener(purchaseHandler);
		planSelectForwarder.setTarget(this::selectSku);
		Context context = getContext();
		View view = inflater.inflate(Layouts.premium_fragment, container, false);
		(scrollView = (ScrollView) view.findViewById(Ids.scroll_view)).setSaveEnabled(false);
		layoutAnimator.setRoot(scrollView);
		cardContainer = (LinearLayout) view.findViewById(Ids.plans_container);
		signInHeader = PlanUtils.isDeluxeEnabled() ? new SignInHeaderView(context) : null;
		((TextView) (headerView = inflater.inflate(Layouts.plans_section_header, container, false)).findViewById(Ids.header_text))
				.setText(Strings.current_plan_header);
		((TextView) (availableHeader = inflater.inflate(Layouts.plans_section_header, container, false)).findViewById(Ids.header_text))
				.setText(Strings.available_plans_header);
		(unregisteredVpnCard = new UnregisteredVpnPurchaseCard(context)).markVerified();
		unregisteredVpnCard.setHost(this);
		(purchaseFromAnotherCard = new PurchaseFromAnotherAccountCard(context)).setClickListener(this::handleChangeAccount);
		purchaseFromAnotherCard.setHost(this);
		(signInCard = new SignInSamsungCard(context)).setClickListener(this::signInFromCard);
		signInCard.setHost(this);
		(accountHoldCard = new AccountHoldCard(context)).setHost(this);
		if (PlanUtils.isDeluxeEnabled()) {
			(upgradeCard = new UpgradeFromDeluxeCard(context)).setPlansScreenClickListener(v -> selectFirstPlanRow());
			upgradeCard.setHost(this);
			VpnManager vpn = VpnManager.getInstance();
			VpnManager.UserInfo user = vpn.getSessionUser();
			if (user != null && user.getAccountType().isGoogle() && vpn.hasSubscriptionPlan()) {
				(migrateCard = new MigrateFromDeluxePlusCard(context)).setPlansScreenClickListener(v -> startMigration());
				migrateCard.setHost(this);
			}
			vpnDiscountCard = new VpnDiscountCard(context);
			DelayedClickListener discountClick = new DelayedClickListener(new ActivityUtils.ClickAction() {
				@Override
				protected void onClicked() {
					PremiumFragment.this.selectFirstPlanRow();
				}
			});
			vpnDiscountCard.setClickerAction(() -> onDiscountCardClicked(discountClick));
			vpnDiscountCard.setHost(this);
			vpnNewPlansCard = new VpnNewPlansCard(context);
			DelayedClickListener newPlansClick = new DelayedClickListener(new ActivityUtils.ClickAction() {
				@Override
				protected void onClicked() {
					PremiumFragment.this.selectPendingPlanRow(true);
				}
			});
			vpnNewPlansCard.setClickerAction(() -> onNewPlansCardClicked(newPlansClick));
			vpnNewPlansCard.setHost(this);
			if (UpdateVpnPlansCard.canShowPlans()) {
				(updatePlansCard = new UpdateVpnPlansCard(context)).setButtonClicker(this::updatePlans);
			}
		}
		gpFailedCard = new GPBillingConnectionFailedCard(context);
		updatePlans();
		// Any earlier tracker is disposed before a new one is made and refreshed, so only one
		// exists per view.
		releasePurchaseRecovery();
		(purchaseRecovery = new PurchaseRecovery(inflater.getContext())).refresh();
		return view;
	}

	/**
	 * Only the current flow clears the field; a stale flow is just dismissed so a newer flow stays
	 * held.
	 */
	void finishGoogleLoginFlow(DialogActions.GoogleLoginHandler flow) {
		if (flow == googleLoginFlow) {
			closeGoogleLoginFlow();
		} else {
			flow.dismiss();
		}
	}

	/**
	 * Same ownership rule as finishGoogleLoginFlow, for the subscription fetch dialog.
	 */
	void finishVerifyFlow(DialogActions.AccountSignInDialog flow) {
		if (flow == verifyFlow) {
			closeVerifyFlow();
		} else {
			flow.dismiss();
		}
	}

	@Override
	public void onDestroyView() {
		// Undoes what onCreateView set up: it unregisters the purchase handler and breaks its
		// fragment link, and closes every open flow. It then destroys the cards and drops the
		// views.
		super.onDestroyView();
		PaymentsManager.getInstance().onLifecycleEvent(UiLifecycle.Event.DESTROY);
		cancelToast();
		releasePurchaseRecovery();
		PlanUtils.closeDialog(getActivity());
		// Cut before the handler is released so a late SKU choice cannot reach selectSku on a
		// destroyed view.
		planSelectForwarder.setTarget(null);
		if (purchaseHandler != null) {
			PaymentsManager.getInstance().removeProductListener(purchaseHandler);
			PaymentsManager.getInstance().removePlanListener(purchaseHandler);
			purchaseHandler.release();
			purchaseHandler = null;
		}
		closeGoogleLoginFlow();
		closeLoginFlow();
		closeVerifyFlow();
		transitionCallback.reset();
		removeSettingListener();
		removePermissionListener();
		ScrollView view = scrollView;
		if (view != null) {
			// Pending transitions on the scroll view are ended before its children are removed and
			// the animator loses its root.
			TransitionManager.endTransitions(view);
		}
		layoutAnimator.setRoot(null);
		gpFailedCard = null;
		gpFailedVisibility = null;
		updatePlansCard = null;
		updatePlansVisibility = null;
		VpnNewPlansCard newPlansCard = vpnNewPlansCard;
		if (newPlansCard != null) {
			newPlansCard.onDestroy();
			vpnNewPlansCard = null;
		}
		newPlansVisibility = null;
		VpnDiscountCard discountCard = vpnDiscountCard;
		if (discountCard != null) {
			discountCard.onDestroy();
			vpnDiscountCard = null;
		}
		discountVisibility = null;
		MigrateFromDeluxePlusCard migrate = migrateCard;
		if (migrate != null) {
			migrate.onDestroy();
			migrateCard = null;
		}
		migrateVisibility = null;
		UpgradeFromDeluxeCard upgrade = upgradeCard;
		if (upgrade != null) {
			upgrade.onDestroy();
			upgradeCard = null;
		}
		upgradeVisibility = null;
		AccountHoldCard accountHold = accountHoldCard;
		if (accountHold != null) {
			accountHold.onDestroy();
			accountHoldCard = null;
		}
		accountHoldVisibility = null;
		SignInSamsungCard signIn = signInCard;
		if (signIn != null) {
			signIn.onDestroy();
			signInCard = null;
		}
		signInVisibility = null;
		PurchaseFromAnotherAccountCard purchaseFromAnother = purchaseFromAnotherCard;
		if (purchaseFromAnother != null) {
			purchaseFromAnother.onDestroy();
			purchaseFromAnotherCard = null;
		}
		purchaseVisibility = null;
		UnregisteredVpnPurchaseCard unregistered = unregisteredVpnCard;
		if (unregistered != null) {
			unregistered.onDestroy();
			unregisteredVpnCard = null;
		}
		unregisteredVisibility = null;
		otherPlansHeader = null;
		availableHeader = null;
		headerView = null;
		signInHeader = null;
		ViewGroup containerView = cardContainer;
		if (containerView != null) {
			containerView.removeAllViews();
			cardContainer = null;
		}
		this.scrollView = null;
	}

	/**
	 * Delegates to the forwarder, which is cleared in onDestroyView.
	 */
	@Override
	public void onPlanSelected(PlanUtils.PlanItem plan, String sku) {
		planSelectForwarder.onPlanSelected(plan, sku);
	}

	/**
	 * Each overflow item maps to one action; account pages are opened only when a session user
	 * exists.
	 */
	@Override
	public void onItemSelected(int id) {
		if (id == Ids.menu_sign_in) {
			startSignIn(DialogActions.CardType.Options);
		} else if (id == Ids.menu_sign_out) {
			showSignOutDialog();
		} else if (id == Ids.menu_manage) {
			PurchaseDialogs.openSubscriptionsPage(getContext());
		} else if (id == Ids.menu_remove_user) {
			removeUser();
		} else if (id == Ids.menu_account_details) {
			VpnManager.UserInfo user = VpnManager.getInstance().getSessionUser();
			if (user != null) {
				user.openAccountPage(getContext());
			}
		} else if (id == Ids.menu_sa_options) {
			SamsungAccountClient.openSettings(getContext());
		}
	}

	void restoreDeluxePlus() {
		startDeluxePlusRestore(false);
	}

	@Override
	public void onPause() {
		// Pauses the cards and removes the three listeners that onResume adds, so updates stop while
		// paused.
		super.onPause();
		VpnNewPlansCard newPlansCard = vpnNewPlansCard;
		if (newPlansCard != null) {
			newPlansCard.onPause();
		}
		VpnDiscountCard discountCard = vpnDiscountCard;
		if (discountCard != null) {
			discountCard.onPause();
		}
		MigrateFromDeluxePlusCard migrate = migrateCard;
		if (migrate != null) {
			migrate.onPause();
		}
		UpgradeFromDeluxeCard upgrade = upgradeCard;
		if (upgrade != null) {
			upgrade.onPause();
		}
		AccountHoldCard accountHold = accountHoldCard;
		if (accountHold != null) {
			accountHold.onPause();
		}
		SignInSamsungCard signIn = signInCard;
		if (signIn != null) {
			signIn.onPause();
		}
		PurchaseFromAnotherAccountCard purchaseFromAnother = purchaseFromAnotherCard;
		if (purchaseFromAnother != null) {
			purchaseFromAnother.onPause();
		}
		UnregisteredVpnPurchaseCard unregistered = unregisteredVpnCard;
		if (unregistered != null) {
			unregistered.onPause();
		}
		// Clears pending payment state on every pause.
		PaymentsManager.getInstance().clearPending();
		PlanManager.getInstance().removePlanListener(modeListener);
		PaymentsManager.getInstance().removePlanListener(purchasesListener);
		VpnManager.getInstance().removePlanListener(accountListener);
	}

	/**
	 * Leftover transition and settings or permission listeners from before the pause are dropped
	 * first. Then listeners are added and the session refreshed if stale, and the cards resume.
	 * updatePlans runs before handleIntent so rows and card visibilities exist when the intent is
	 * handled.
	 */
	@Override
	public void onResume() {
		super.onResume();
		transitionCallback.reset();
		removeSettingListener();
		removePermissionListener();
		VpnManager.getInstance().addPlanListener(accountListener);
		updateAccountViews();
		PaymentsManager.getInstance().addPlanListener(purchasesListener);
		PlanManager.getInstance().addPlanListener(modeListener);
		PaymentsManager.getInstance().onLifecycleEvent(UiLifecycle.Event.RESUME);
		refreshThrottle.refreshIfStale();
		UnregisteredVpnPurchaseCard unregistered = unregisteredVpnCard;
		if (unregistered != null) {
			unregistered.onResume();
		}
		PurchaseFromAnotherAccountCard purchaseFromAnother = purchaseFromAnotherCard;
		if (purchaseFromAnother != null) {
			purchaseFromAnother.onResume();
		}
		SignInSamsungCard signIn = signInCard;
		if (signIn != null) {
			signIn.onResume();
		}
		AccountHoldCard accountHold = accountHoldCard;
		if (accountHold != null) {
			accountHold.onResume();
		}
		UpgradeFromDeluxeCard upgrade = upgradeCard;
		if (upgrade != null) {
			upgrade.onResume();
		}
		MigrateFromDeluxePlusCard migrate = migrateCard;
		if (migrate != null) {
			migrate.onResume();
		}
		VpnDiscountCard discountCard = vpnDiscountCard;
		if (discountCard != null) {
			discountCard.onResume();
		}
		VpnNewPlansCard newPlansCard = vpnNewPlansCard;
		if (newPlansCard != null) {
			newPlansCard.onResume();
		}
		updatePlans();
		handleIntent();
	}

	/**
	 * Only SeldeVo plans are reopened; the 200 ms post lets the current dialog or rebuild finish
	 * first.
	 */
	void openPlanDelayed(PlanUtils.PlanItem plan, PlanRequest request) {
		if (cardContainer != null && plan.getType().isSeldeVo()) {
			cardContainer.postDelayed(() -> openPlan(plan, request), 200L);
		}
	}

	@Override
	public void onMenuShown() {
		updateMenuItems();
	}

	/**
	 * The login flow gets the first chance at the result, then the Google flow; only an unclaimed
	 * result goes to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		DialogActions.SaLoginHandler flow = loginFlow;
		if (flow != null && flow.handleSaResult(requestCode, resultCode, data)) {
			return;
		}
		DialogActions.GoogleLoginHandler googleFlow = googleLoginFlow;
		if (googleFlow != null && googleFlow.handleActivityResult(requestCode, data)) {
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Refreshes the account session at most once per minute, and shows the options menu only when
	 * deluxe is enabled.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		PaymentsManager.getInstance().onLifecycleEvent(UiLifecycle.Event.CREATE);
		refreshThrottle.refreshIfStale();
		FeatureHintManager.Feature.VIPMode.hide(getContext());
		setHasOptionsMenu(PlanUtils.isDeluxeEnabled());
	}

	void startMigration() {
		startMigrateFlow(false);
	}

	/**
	 * The smart menu is inflated once and reused; it is attached again to each new overflow action
	 * view.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if (!PlanUtils.isDeluxeEnabled()) {
			return;
		}
		inflater.inflate(Menus.premium_menu, menu);
		View actionView = menu.findItem(Ids.menu_overflow).getActionView();
		if (actionView != null) {
			if (smartMenu == null) {
				(smartMenu = (SmartMenu) getLayoutInflater().inflate(Layouts.premium_smart_menu, null)).setItemSelectedListener(this);
				menuFirstItem = smartMenu.findViewById(Ids.menu_sign_in);
				menuSecondItem = smartMenu.findViewById(Ids.menu_sign_out);
				menuThirdItem = smartMenu.findViewById(Ids.menu_manage);
				updateMenuItems();
			}
			smartMenu.attachTo(actionView);
		}
	}

	void finishLoginFlow(DialogActions.SaLoginHandler flow) {
		if (flow == loginFlow) {
			closeLoginFlow();
		} else {
			flow.dismiss();
		}
	}

	/**
	 * Holds a replaceable target so the selection callback can be detached without PlanUtils
	 * knowing.
	 */
	private static class PlanSelectForwarder implements PlanUtils.PlanSelectListener {
		private PlanUtils.PlanSelectListener target;

		@Override
		public void onPlanSelected(PlanUtils.PlanItem plan, String sku) {
			PlanUtils.PlanSelectListener listener = target;
			if (listener != null) {
				listener.onPlanSelected(plan, sku);
			}
		}

		void setTarget(PlanUtils.PlanSelectListener listener) {
			target = listener;
		}
	}

	static class PlanRequest {
		// Flags: 1 = handled, 2 = verified, 4 = account refreshed.
		private int flags;
		final String sku;

		PlanRequest(String sku) {
			this.sku = sku;
		}

		/**
		 * True once any flag is set; e.g. after markRefreshed the flags are 4, so isRetry and
		 * isRefreshed are both true, and onButtonClicked then skips reopening the manage page.
		 */
		boolean isRetry() {
			return flags != 0;
		}

		boolean isRefreshed() {
			return BitUtils.hasFlag(flags, 4);
		}

		void markHandled() {
			flags |= 1;
		}

		void markRefreshed() {
			flags |= 4;
		}

		void markVerified() {
			flags |= 2;
		}
	}

	/**
	 * Follows a purchase that the store still holds as pending. While one is, the intent's
	 * requests are left alone, and an account change asks the store for the purchases again.
	 */
	private static class PurchaseRecovery {
		private boolean pending;

		PurchaseRecovery(Context context) {
		}

		void refresh() {
			// Takes a snapshot; hasPending reports it until the next refresh or dispose.
			pending = PaymentsManager.getInstance().hasPendingPurchases();
		}

		boolean hasPending() {
			return pending;
		}

		void resume() {
			PaymentsManager.getInstance().refreshIfActive();
		}

		void dispose() {
			pending = false;
		}
	}

	/**
	 * Follows one purchase watcher at a time. prepare drops any earlier watcher and action and
	 * holds the activity until the watcher stops or reset runs.
	 */
	private static class TransitionCallback implements PurchaseDialogs.WatcherListener {
		private PurchaseDialogs.PurchaseWatcher dialog;
		private Runnable onDone;
		private final UiUtils.ActivityHolder lock = new UiUtils.ActivityHolder();

		@Override
		public void onWatcherStopped(PurchaseDialogs.PurchaseWatcher finished) {
			// The held activity is finished before onDone runs and released afterwards. onDone is
			// cleared after running, so it fires at most once.
			lock.finishActivity();
			Runnable action = onDone;
			if (action != null) {
				action.run();
			}
			lock.clearActivity();
			onDone = null;
			dialog = null;
		}

		@Override
		public void onWatcherStarted(PurchaseDialogs.PurchaseWatcher started) {
			// A newly started watcher replaces the previous one, which is stopped.
			PurchaseDialogs.PurchaseWatcher previous = dialog;
			if (previous != null) {
				previous.stopWatching();
			}
			dialog = started;
		}

		/**
		 * The action and activity are cleared before the watcher is stopped, so if stopping leads
		 * to onWatcherStopped, no action from an earlier prepare runs.
		 */
		void reset() {
			lock.clearActivity();
			onDone = null;
			PurchaseDialogs.PurchaseWatcher current = dialog;
			if (current != null) {
				current.stopWatching();
				dialog = null;
			}
		}

		void prepare(Activity activity, Runnable action) {
			reset();
			lock.setActivity(activity);
			onDone = action;
		}
	}

	/**
	 * Starts at most one delayed transition per pass: started stays true until reset, and
	 * suppressed blocks it. In updatePlans, row changes made while suppressed do nothing, a
	 * changed layout starts one transition, and reset ends the pass. setSuppressed and reset do
	 * nothing while there is no root.
	 */
	static class LayoutAnimator {
		private ViewGroup root;
		private boolean started;
		private boolean suppressed;

		private LayoutAnimator() {}

		void reset() {
			if (root != null) {
				started = false;
				suppressed = false;
			}
		}

		boolean isStarted() {
			return started;
		}

		void setSuppressed(boolean value) {
			if (root != null) {
				suppressed = value;
			}
		}

		void setRoot(ViewGroup view) {
			if (root != view) {
				root = view;
				started = false;
				suppressed = false;
			}
		}

		void animateChanges() {
			ViewGroup view = root;
			if (view != null && !started && !suppressed) {
				started = true;
				TransitionManager.beginDelayedTransition(view);
			}
		}
	}

	/**
	 * Refreshes the session at most once per 60000 ms, with 0 meaning never refreshed. E.g. after
	 * a refresh at 10000, a call at 50000 is skipped and one at 70000 runs. markRefreshed lets a
	 * subscription fetch count as a refresh.
	 */
	private static class RefreshThrottle {
		private long lastRefresh;

		void markRefreshed() {
			lastRefresh = Clock.now();
		}

		void refreshIfStale() {
			long now = Clock.now();
			long last = lastRefresh;
			if (last == 0L || now >= last + 60000L) {
				lastRefresh = now;
				VpnManager.getInstance().refreshSession(false);
			}
		}
	}

	/**
	 * Tracks one purchase into registration: onStatusMessage starts tracking an unsupported SKU,
	 * and onProductResult sees it go from available to active. It then waits up to 1500 ms for
	 * verification behind a progress dialog, and onRegistrationResult reports an error or a
	 * purchase made on another account. release breaks the link to the fragment.
	 */
	static class PurchaseRegistrationHandler implements PaymentsManager.ProductListener, PaymentsManager.PlanListener {
		private boolean tracking;
		private String trackedSku;
		private AlertDialog progressDialog;
		private VpnManager.VerifyCallback registrationCallback;
		private String pendingSku;
		private PremiumFragment fragment;

		PurchaseRegistrationHandler(PremiumFragment fragment) {
			this.fragment = fragment;
		}

		/**
		 * Acts only while the progress dialog is up; a cancelled dialog leaves progressDialog null
		 * and the late result is ignored. An error shows when there is no snapshot and the SKU is
		 * not the current subscription, or when the snapshot matches the SKU in an exception
		 * state. A match owned by another account offers the change-account dialog; any other
		 * result stays silent.
		 */
		private void onRegistrationResult(String sku) {
			if (progressDialog != null) {
				reset();
				Fragment owner = fragment;
				Context context;
				if (owner != null) {
					context = owner.getContext();
				} else {
					context = null;
				}
				if (context != null) {
					VpnManager vpn = VpnManager.getInstance();
					VpnManager.PlanSnapshot snapshot = vpn.getPlanSnapshot();
					if (snapshot == null && !vpn.isCurrentSubscription(sku)
							|| snapshot != null && snapshot.matchesPlanId(sku) && snapshot.getPlanState().isException()) {
						PurchaseDialogs.logPurchaseEvent("register_purchase_error", PurchaseDialogs.stripProductionPrefix(sku));
						showRegistrationError(context, snapshot);
					} else if (snapshot != null && snapshot.matchesPlanId(sku) && snapshot.getPlanState().isFromOtherAccount()) {
						PurchaseFromAnotherAccountCard.showPurchaseDialog(context, () -> {
							// Reads the field when the button is pressed, so a handler released in
							// the meantime does nothing.
							PremiumFragment current = fragment;
							if (current != null) {
								current.handleChangeAccount();
							}
						});
					}
				}
			}
		}

		/**
		 * progressDialog is nulled first so reset does not dismiss it again, and a later verify
		 * result is ignored.
		 */
		private void onProgressCanceled(DialogInterface dialog) {
			if (progressDialog != null) {
				progressDialog = null;
				reset();
			}
		}

		/**
		 * Stops tracking, closes the progress dialog and unregisters the verify callback.
		 */
		private void reset() {
			tracking = false;
			trackedSku = null;
			Dialog dialog = progressDialog;
			if (dialog != null) {
				dialog.dismiss();
				progressDialog = null;
			}
			if (registrationCallback != null) {
				VpnManager.getInstance().removeVerifyCallback(registrationCallback);
				registrationCallback = null;
			}
		}

		/**
		 * Without a context no dialog is created; onProductResult sees progressDialog still null
		 * and resets.
		 */
		private void showProgress() {
			if (progressDialog == null) {
				Fragment owner = fragment;
				if (owner != null) {
					Context context = owner.getContext();
					if (context == null) {
						return;
					}
					View view = LayoutInflater.from(context).inflate(Layouts.progress_dialog, null, false);
					((TextView) view.findViewById(Ids.progress_text)).setText(Strings.registering_purchase);
					AlertDialog.Builder builder = new AlertDialog.Builder(context, ActivityUtils.DIALOG_THEME);
					builder.setView(view);
					builder.setOnCancelListener(this::onProgressCanceled);
					(progressDialog = builder.create()).setCanceledOnTouchOutside(false);
					Window window = progressDialog.getWindow();
					if (window != null) {
						window.setGravity(17);
					}
					progressDialog.show();
				}
			}
		}

		private static void showRegistrationError(Context context, VpnManager.PlanSnapshot snapshot) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, ActivityUtils.DIALOG_THEME);
			int tint = Colors.dialog_icon;
			Drawable icon;
			if (snapshot != null) {
				icon = snapshot.getPlanIcon();
			} else {
				icon = null;
			}
			// Uses the plan's own icon when the snapshot has one, else the tinted default icon.
			builder.setIcon(icon == null ? PlanUtils.getPremiumPlusIcon(context, Dimens.dialog_icon_size, tint) : icon);
			builder.setTitle(Strings.register_purchase_error_title);
			builder.setMessage(Strings.register_purchase_error_message);
			builder.setPositiveButton(Strings.ok, (dialog, which) -> {
			});
			builder.create().show();
		}

		/**
		 * Once the subscription item contains the pending SKU, the SKU is cleared so the store
		 * refresh runs once for it.
		 */
		@Override
		public void onChanged() {
			if (pendingSku != null) {
				Fragment owner = fragment;
				if (owner != null) {
					Context context = owner.getContext();
					if (context != null) {
						PlanUtils.PlanItem plan = PlanUtils.createSubscriptionItem(context);
						if (plan != null && plan.containsSku(pendingSku)) {
							pendingSku = null;
							PaymentsManager.getInstance().refreshIfActive();
						}
					}
				}
			}
		}

		@Override
		public void onProductResult(String sku, ProductState.SubscriptionStatus from, ProductState.SubscriptionStatus to) {
			// The progressDialog check keeps a second result for the same SKU from registering
			// another callback while one is waiting.
			if (fragment != null && tracking && StringUtils.equals(trackedSku, sku) && from.isAvailable()
					&& to.isActive() && progressDialog == null) {
				VpnManager.VerifyCallback callback = () -> onRegistrationResult(sku);
				VpnManager.PlanSnapshot snapshot = VpnManager.getInstance().getPlanSnapshot();
				if (snapshot != null && snapshot.matchesPlanId(sku) && VpnManager.getInstance().addVerifyCallback(callback, 1500L)) {
					registrationCallback = callback;
					PurchaseDialogs.logPurchaseEvent("register_purchase_dlg", PurchaseDialogs.stripProductionPrefix(sku));
					showProgress();
					if (progressDialog == null) {
						reset();
					}
				}
			}
		}

		/**
		 * Every status message ends previous tracking. Tracking starts only for a SKU PlanUtils
		 * reports as unsupported, and pendingSku is set only when a known product has that SKU.
		 */
		@Override
		public void onStatusMessage(String sku) {
			reset();
			pendingSku = null;
			boolean track;
			if (fragment != null && !PlanUtils.isSkuSupported(sku)) {
				track = true;
			} else {
				track = false;
			}
			tracking = track;
			if (track) {
				trackedSku = sku;
				for (PlanUtils.ProductPlan matcher : (List<PlanUtils.ProductPlan>) PlanUtils.getAllProducts()) {
					if (matcher.hasSku(sku)) {
						pendingSku = sku;
						break;
					}
				}
			}
		}

		/**
		 * Called from onDestroyView after the handler is unregistered.
		 */
		void release() {
			reset();
			pendingSku = null;
			fragment = null;
		}
	}

	/**
	 * Account header at the top of the list; update switches it between signed-in and signed-out
	 * content.
	 */
	class SignInHeaderView extends FrameLayout {
		private AppCompatImageView icon;
		private TextView title;
		private TextView subtitle;
		private TextView signInButton;
		private View accountContainer;

		public SignInHeaderView(Context context) {
			super(context);
			init();
		}

		private void init() {
			LayoutInflater.from(getContext()).inflate(Layouts.sign_in_header, this, true);
			icon = (AppCompatImageView) findViewById(Ids.account_icon);
			title = (TextView) findViewById(Ids.title);
			subtitle = (TextView) findViewById(Ids.subtitle);
			signInButton = (TextView) findViewById(Ids.button);
			accountContainer = findViewById(Ids.account_container);
			DelayedClickListener signInClick = new DelayedClickListener(
					view -> PremiumFragment.this.startSignIn(DialogActions.CardType.SignInCard), 1000L);
			// The click is posted 250 ms later and then passes through a DelayedClickListener
			// built with 1000, so the sign-in flow is not started from the click callback itself.
			signInButton.setOnClickListener(view -> postDelayed(() -> signInClick.onClick(view), 250L));
			DelayedClickListener accountClick = new DelayedClickListener(view -> {
				VpnManager.UserInfo user = VpnManager.getInstance().getSessionUser();
				if (user != null) {
					user.openAccountPage(view.getContext());
				}
			}, 1000L);
			accountContainer.setOnClickListener(view -> postDelayed(() -> accountClick.onClick(view), 250L));
			update();
		}

		/**
		 * Signed in: the avatar, or the accent-tinted placeholder when none loads, plus name and
		 * email, with the account area clickable. Signed out: the account icon, the benefits text
		 * and the sign-in button, with the account area not clickable.
		 */
		void update() {
			VpnManager.UserInfo user = VpnManager.getInstance().getSessionUser();
			if (user != null) {
				Drawable avatar = user.loadPicture(getContext());
				if (avatar != null) {
					icon.clearColorFilter();
					icon.setImageDrawable(avatar);
				} else {
					icon.setColorFilter(ContextCompat.getColor(getContext(), Colors.accent));
					icon.setImageResource(Drawables.account_placeholder);
				}
				title.setText(user.getName());
				subtitle.setText(user.getEmail());
				subtitle.setTextColor(ContextCompat.getColor(getContext(), Colors.accent));
				signInButton.setVisibility(8);
				accountContainer.setClickable(true);
			} else {
				icon.clearColorFilter();
				icon.setImageResource(VpnManager.AccountType.Samsung.getIconRes());
				title.setText(Strings.account_title);
				TextView text = subtitle;
				text.setText(UiUtils.isTablet(text.getResources()) ? Strings.sign_in_benefits_tablet : Strings.sign_in_benefits);
				subtitle.setTextColor(ContextCompat.getColor(getContext(), Colors.gray));
				signInButton.setVisibility(0);
				accountContainer.setClickable(false);
			}
		}
	}

	private enum CardVisibility {
		Visible,
		Hidden
	}

	/**
	 * One plan row: bindPlan shows the plan data, bindState styles it for its PlanState. Code
	 * elsewhere taps the button programmatically with optionView.onClick(clickTarget); a request
	 * stored on the row applies to the next such tap only.
	 */
	class PlanRowView extends FrameLayout {
		private PlanState state;
		private boolean expanded;
		private PlanRequest request;
		private final View.OnClickListener optionView = this::onButtonClicked;
		private final LayoutAnimator animator;
		private PlanUtils.PlanItem plan;
		private final LayoutInflater inflater;
		private final TextView badge;
		private final RibbonView ribbon;
		private final View ribbonSpacer;
		private final TextView label;
		private final AppCompatImageView icon;
		private final TextView title;
		private final View expandArrow;
		private final View priceContainer;
		private final TextView price;
		private final AppCompatImageView priceIcon;
		private final TextView subtitle;
		private final TextView unavailableText;
		private final LinearLayout features;
		private final TextView clickTarget;

		PlanRowView(Context context, LayoutAnimator animator, PlanUtils.PlanItem plan) {
			super(context);
			this.animator = animator;
			this.plan = plan;
			inflater = LayoutInflater.from(context);
			inflater.inflate(Layouts.premium_plan_row, this, true);
			badge = (TextView) findViewById(Ids.badge);
			ribbon = (RibbonView) findViewById(Ids.ribbon);
			ribbonSpacer = findViewById(Ids.ribbon_spacer);
			label = (TextView) findViewById(Ids.label);
			icon = (AppCompatImageView) findViewById(Ids.icon);
			title = (TextView) findViewById(Ids.title);
			expandArrow = findViewById(Ids.expand_arrow);
			priceContainer = findViewById(Ids.price_container);
			price = (TextView) findViewById(Ids.price_text);
			priceIcon = (AppCompatImageView) findViewById(Ids.price_icon);
			subtitle = (TextView) findViewById(Ids.subtitle);
			unavailableText = (TextView) findViewById(Ids.unavailable_text);
			features = (LinearLayout) findViewById(Ids.features);
			clickTarget = (TextView) findViewById(Ids.button);
			clickTarget.setOnClickListener(optionView);
			setOnClickListener(view -> onRowClicked(animator, view));
			refresh();
		}

		/**
		 * A stored request is kept only if this plan has its SKU, and it is cleared on every tap.
		 * Basic and Premium switch tiers. Deluxe, Deluxe Plus and SeldeVo follow their purchase,
		 * manage or restore paths; any other type gets the unavailable toast.
		 */
		private void onButtonClicked(View view) {
			PlanRequest pending = this.request;
			if (pending != null && !plan.containsSku(pending.sku)) {
				this.request = null;
			}
			PlanRequest activeRequest = this.request;
			this.request = null;
			Context context = view.getContext();
			PlanUtils.PlanType type = plan.getType();
			if (!type.isBasic() && !type.isPremium()) {
				if (type.isDeluxe()) {
					// When PaymentsManager reports isActive, every paid path shows the
					// billing-connection dialog instead of trying the store.
					if (PaymentsManager.getInstance().isActive()) {
						GPBillingConnectionFailedCard.showDialog(context, PaymentsManager.PlanType.DeluxePlan);
					} else {
						// With a deluxe offer: a visible offer subscribes unless deluxe is
						// enabled, else the subscription is managed. With no offer and deluxe
						// disabled, it subscribes; every other case gets the unavailable toast.
						PlanUtils.PlanUpgradeState offer = PlanUtils.PlanUpgradeState.create();
						if (offer != null && offer.getPlanType().isDeluxe()) {
							if (!offer.isHidden() && !PlanUtils.isDeluxeEnabled()) {
								PremiumFragment.startSubscribe(context, PlanUtils.getDefaultSku());
							} else {
								PaymentsManager.PaymentProduct subscription = PlanUtils.getPlanTokenDetails();
								PremiumFragment.openManageUrl(context, subscription != null ? subscription.getUrl() : null,
										subscription != null ? subscription.getMode() : null);
							}
						} else if (offer == null && !PlanUtils.isDeluxeEnabled()) {
							PremiumFragment.startSubscribe(context, PlanUtils.getDefaultSku());
						} else {
							PremiumFragment.showUnavailableToast(context);
						}
					}
				} else if (type.isDeprecatedDeluxePlus()) {
					Analytics.logEvent(AnalyticsEvent.RESTORE_DELUXE_PLUS, TrackedAction.PlansScreenCardClicked);
					PremiumFragment.this.restoreDeluxePlus();
				} else if (type.isSeldeVo()) {
					PlanUtils.PlanStatus status = PlanUtils.getPlanStatus(plan);
					// Plans that are not in the list or unsupported never reach the purchase code;
					// an unsupported plan gets the billing dialog only when PaymentsManager
					// reports isActive.
					if (!status.isNotInList() && !status.isUnsupported()) {
						PlanUtils.PurchaseOption purchase = PlanUtils.PurchaseOption.create();
						if (purchase != null) {
							PlanUtils.GooglePlayState purchaseState = purchase.getGooglePlayState();
							// An existing purchase decides the dialog: a non-store purchase shows
							// activation, one from another package sends the user to the store,
							// and an unknown or historical token shows the feature dialog.
							if (purchaseState.isNonGp()) {
								PurchaseDialogs.showActivationDialog(context, purchase.getUrl(), purchase.getMode(), true);
							} else if (purchaseState.isAnotherPackage()) {
								PurchaseDialogs.showStoreDialog(context, purchase.getPackageName());
							} else if (!purchaseState.isTokenUnknown() && !purchaseState.isTokenInHistory()
									&& (!purchaseState.isAnotherToken() || !purchase.hasSku())) {
								// A purchase with no SKU cannot be matched to a plan, so the
								// account dialog explains it instead.
								if (!purchase.hasSku()) {
									int tint = Colors.dialog_icon;
									Drawable accountIcon = purchase.getIcon();
									PurchaseDialogs.showAccountDialog(context,
											accountIcon == null ? PlanUtils.getPremiumPlusIcon(context, Dimens.dialog_icon_size, tint) : accountIcon);
								} else if (activeRequest != null) {
									// Same SKU as requested: an active purchase that does not
									// renew switches product, otherwise the manage page opens,
									// though not on a retry. A different SKU goes through
									// purchaseSeldeVo.
									if (purchase.isSku(activeRequest.sku)) {
										if (purchase.isActive() && !purchase.isAutoRenew()) {
											PremiumFragment.this.startProductSwitch(context, PaymentsManager.PlanType.AndroidSeldeVo);
										} else if (!activeRequest.isRetry()) {
											PremiumFragment.openManageUrl(context, purchase.getUrl(), purchase.getMode());
										}
									} else {
										PremiumFragment.this.purchaseSeldeVo(context, plan, activeRequest);
									}
								} else if (!PlanUtils.selectPlan(context, plan, PremiumFragment.this.planSelectForwarder)) {
									// With no request yet, the user picks a SKU; selectPlan
									// returns false when nothing can be offered.
									PremiumFragment.showUnavailableToast(context);
								}
							} else {
								PurchaseDialogs.showFeatureDialog(context, purchase.getUrl(), purchase.getMode(), true);
							}
						} else if (!status.isAvailableHasPurchase() && !status.isAvailable()) {
							// Without an existing purchase, the plan must be available, with or
							// without a purchase, to go further.
							PremiumFragment.showUnavailableToast(context);
						} else if (PurchaseFromAnotherAccountCard.isAvailable()) {
							// A purchase held by another account is dealt with before any new
							// purchase.
							PremiumFragment fragment = PremiumFragment.this;
							PurchaseFromAnotherAccountCard.showPurchaseDialog(context, () -> fragment.handleChangeAccount());
						} else if (activeRequest != null) {
							PremiumFragment.this.purchaseSeldeVo(context, plan, activeRequest);
						} else if (!PlanUtils.selectPlan(context, plan, PremiumFragment.this.planSelectForwarder)) {
							PremiumFragment.showUnavailableToast(context);
						}
					} else if (status.isUnsupported() && PaymentsManager.getInstance().isActive()) {
						GPBillingConnectionFailedCard.showDialog(context, PaymentsManager.PlanType.AndroidSeldeVo);
					} else {
						PremiumFragment.showUnavailableToast(context);
					}
				} else {
					PremiumFragment.showUnavailableToast(context);
				}
			} else if (type.isPremium() && PlanManager.needsSetting()) {
				// Premium first needs the plan setting and usage access; each dialog registers a
				// listener that taps this row again once granted.
				PremiumFragment.this.showSettingDialog(context);
			} else if (type.isPremium() && UsageAccessHelper.getInstance().needsRequest()) {
				PremiumFragment.this.showPermissionDialog(context);
			} else {
				// A hidden offer asks for purchase confirmation before downgrading, a visible
				// offer only records the tier as pending, a different tier is set directly, and
				// tapping the current Premium tier opens its settings.
				PlanManager.PlanTier mode = type.isBasic() ? PlanManager.PlanTier.Basic : PlanManager.PlanTier.Freemium;
				PlanUtils.PlanUpgradeState offer = PlanUtils.PlanUpgradeState.create();
				if (offer != null && offer.isHidden()) {
					PremiumFragment.this.transitionCallback.prepare(PremiumFragment.this.getActivity(), null);
					PurchaseDialogs.showPurchaseRequiredDialog(context, offer.getPlanType(), mode, PremiumFragment.this.transitionCallback, null, null);
				} else if (offer != null && offer.isVisible()) {
					PlanManager.getInstance().setPendingPlan(mode);
				} else if (mode != PlanManager.getInstance().getCurrentPlan()) {
					PlanManager.getInstance().setPlan(mode);
				} else if (type.isPremium()) {
					ChargeScreenSettingsActivity.launch(context);
				}
			}
		}

		/**
		 * Only active rows expand. The row starts a transition if none is running and resets the
		 * animator afterwards. When updatePlans already started one, the reset is left to that
		 * pass.
		 */
		private void onRowClicked(LayoutAnimator layoutAnimator, View view) {
			PlanState current = state;
			if (current == PlanState.Active || current == PlanState.Active_Canceled) {
				expanded = !expanded;
				boolean started = layoutAnimator.isStarted();
				layoutAnimator.animateChanges();
				bindState();
				if (!started) {
					layoutAnimator.reset();
				}
			}
		}

		private void setFeatureIconColors(int color, int innerColor) {
			for (int i = 0; i < features.getChildCount(); i++) {
				FeatureViewHolder.of(features.getChildAt(i)).setIconColors(color, innerColor);
			}
		}

		private void setFeatureTextColor(int color) {
			for (int i = 0; i < features.getChildCount(); i++) {
				FeatureViewHolder.of(features.getChildAt(i)).setTextColor(color);
			}
		}

		private void setSubtitleColor(int color) {
			TextView view = subtitle;
			view.setTextColor(ContextCompat.getColor(view.getContext(), color));
		}

		/**
		 * SeldeVo icons keep their own colors and are never tinted.
		 */
		private void setIconTint(int color) {
			if (!plan.getType().isSeldeVo()) {
				TintUtils.setImageTintResource(icon, color);
			}
		}

		private void setPriceColor(int color) {
			TextView view = price;
			view.setTextColor(ContextCompat.getColor(view.getContext(), color));
			TintUtils.setImageTintResource(priceIcon, color);
		}

		private void setTitleColor(int color) {
			TextView view = title;
			view.setTextColor(ContextCompat.getColor(view.getContext(), color));
		}

		private void refresh() {
			bindPlan();
			bindState();
		}

		/**
		 * A plan with no badge gets empty badge text, which bindState reads to keep the badge
		 * hidden.
		 */
		private void bindPlan() {
			Context context = getContext();
			int tint = Colors.accent;
			PlanUtils.PlanBadge planBadge = plan.getBadge();
			if (planBadge != null) {
				badge.setBackgroundResource(planBadge.resId);
				badge.setText(planBadge.text);
			} else {
				badge.setText(null);
			}
			PlanUtils.setPlanIcon(icon, plan.getIcon(context, tint), tint);
			title.setText(plan.getTitle(context));
			price.setText(plan.getPrice(context));
			subtitle.setText(plan.getDescription(context));
			bindFeatures();
		}

		/**
		 * Reuses feature views: extras are removed and missing ones inflated before texts are set.
		 * E.g. 5 views for 3 features removes 2; 2 views for 4 features inflates 2.
		 */
		private void bindFeatures() {
			List<String> items = (List<String>) plan.getFeatures(getContext());
			int size = items.size();
			int childCount = features.getChildCount();
			int i = 0;
			if (childCount > size) {
				features.removeViews(size, childCount - size);
			} else if (childCount < size) {
				int missing = size - childCount;
				for (int j = 0; j < missing; j++) {
					inflater.inflate(Layouts.premium_plan_feature, features, true);
				}
			}
			for (; i < size; i++) {
				FeatureViewHolder.of(features.getChildAt(i)).setText(items.get(i));
			}
		}

		private void bindState() {
			// A row with no state yet keeps its inflated look.
			if (state != null) {
				Context context = getContext();
				PlanUtils.PlanType type = plan.getType();
				boolean noBadge = StringUtils.isEmpty(badge.getText());
				PlanState current = state;
				// Three styles: Active and Canceled rows are highlighted and expandable; the other
				// listed states get a plain row with a state-specific button; Unavailable rows are
				// grayed with no button.
				if (current != PlanState.Active && current != PlanState.Active_Canceled) {
					PlanState onHold = PlanState.Active_OnHold;
					if (current != onHold && current != PlanState.Active_Register
							&& current != PlanState.Available_Upgrade
							&& current != PlanState.Available_Downgrade
							&& current != PlanState.Available_Selected
							&& current != PlanState.Available_NoButton) {
						// Unavailable rows show features and the unavailable text but no price,
						// subtitle or button; Android VPN rows keep a gray ribbon.
						if (current == PlanState.Unavailable) {
							setClickable(false);
							setBackgroundResource(Drawables.plan_row_bg);
							badge.setVisibility(8);
							setIconTint(Colors.gray);
							setTitleColor(Colors.text_primary);
							if (type.isAndroidVpn()) {
								ribbon.setVisibility(0);
								ribbon.setColors(ContextCompat.getColor(context, Colors.gray),
										ContextCompat.getColor(context, Colors.white));
								ribbonSpacer.setVisibility(0);
							} else {
								ribbon.setVisibility(8);
								ribbonSpacer.setVisibility(8);
							}
							expandArrow.setVisibility(8);
							priceContainer.setVisibility(8);
							subtitle.setVisibility(8);
							unavailableText.setVisibility(0);
							features.setVisibility(0);
							setFeatureIconColors(Colors.gray, Colors.bullet_inner);
							setFeatureTextColor(Colors.gray);
							label.setVisibility(8);
							clickTarget.setVisibility(8);
						}
					} else {
						setClickable(false);
						setBackgroundResource(type.isDeprecatedDeluxePlus() ? Drawables.plan_row_deluxe_plus_bg : Drawables.plan_row_bg);
						badge.setVisibility(!noBadge ? 0 : 8);
						setIconTint(type.isDeprecatedDeluxePlus() ? Colors.deluxe_plus : Colors.accent);
						setTitleColor(Colors.text_primary);
						// Android VPN rows show the accent ribbon only when on hold, to register,
						// or as an upgrade.
						if (type.isAndroidVpn()) {
							PlanState ribbonState = state;
							if (ribbonState == onHold || ribbonState == PlanState.Active_Register
									|| ribbonState == PlanState.Available_Upgrade) {
								ribbon.setVisibility(0);
								ribbon.setColors(ContextCompat.getColor(context, Colors.accent),
										ContextCompat.getColor(context, Colors.white));
								ribbonSpacer.setVisibility(0);
							} else {
								ribbon.setVisibility(8);
								ribbonSpacer.setVisibility(8);
							}
						} else {
							ribbon.setVisibility(8);
							ribbonSpacer.setVisibility(8);
						}
						expandArrow.setVisibility(8);
						PlanState priceState = state;
						// A price appears only for on-hold and register rows, where the button
						// does not show it.
						if (priceState != onHold && priceState != PlanState.Active_Register) {
							priceContainer.setVisibility(8);
						} else {
							priceContainer.setVisibility(0);
							setPriceColor(Colors.accent);
						}
						subtitle.setVisibility(type.isDeprecatedDeluxePlus() ? 0 : 8);
						unavailableText.setVisibility(8);
						features.setVisibility(type.isDeprecatedDeluxePlus() ? 8 : 0);
						setFeatureIconColors(Colors.bullet, Colors.bullet_inner);
						setFeatureTextColor(Colors.gray);
						label.setVisibility(8);
						// On hold and register get primary buttons; an upgrade shows the price for
						// non-legacy plans; selected shows a label and a button that cannot be
						// clicked; downgrade gets an outline button; other states hide it.
						PlanState buttonState = state;
						if (buttonState == onHold) {
							clickTarget.setText(Strings.plan_action_resolve);
							clickTarget.setBackgroundResource(Drawables.button_primary);
							clickTarget.setTextColor(ContextCompat.getColor(context, Colors.white));
							clickTarget.setClickable(true);
							clickTarget.setVisibility(0);
						} else if (buttonState == PlanState.Active_Register) {
							clickTarget.setText(Strings.plan_action_register);
							clickTarget.setBackgroundResource(Drawables.button_primary);
							clickTarget.setTextColor(ContextCompat.getColor(context, Colors.white));
							clickTarget.setClickable(true);
							clickTarget.setVisibility(0);
						} else if (buttonState == PlanState.Available_Upgrade) {
							if (type.isDeprecatedDeluxePlus()) {
								clickTarget.setText(context.getString(Strings.plan_action_resolve));
								clickTarget.setBackgroundResource(Drawables.button_deluxe_plus);
							} else {
								clickTarget.setText(type.isNotLegacy() ? plan.getPrice(context) : context.getString(Strings.plan_action_upgrade));
								clickTarget.setBackgroundResource(Drawables.button_primary);
							}
							clickTarget.setTextColor(ContextCompat.getColor(context, Colors.white));
							clickTarget.setClickable(true);
							clickTarget.setVisibility(0);
						} else if (buttonState == PlanState.Available_Selected) {
							label.setVisibility(0);
							label.setBackgroundResource(Drawables.label_bg);
							label.setText(Strings.plan_label_selected);
							clickTarget.setText(Strings.plan_action_selected);
							clickTarget.setBackground(null);
							clickTarget.setTextColor(ContextCompat.getColor(context, Colors.accent));
							clickTarget.setClickable(false);
							clickTarget.setVisibility(0);
						} else if (buttonState == PlanState.Available_Downgrade) {
							clickTarget.setText(Strings.plan_action_downgrade);
							clickTarget.setBackgroundResource(Drawables.button_outline);
							clickTarget.setTextColor(ContextCompat.getColor(context, Colors.text_secondary));
							clickTarget.setClickable(true);
							clickTarget.setVisibility(0);
						} else {
							clickTarget.setVisibility(8);
						}
					}
				} else {
					setClickable(true);
					setBackgroundResource(type.isSeldeVo() ? Drawables.plan_row_highlighted_bg : Drawables.plan_row_active_bg);
					badge.setVisibility(8);
					setIconTint(Colors.white);
					setTitleColor(Colors.white);
					ribbon.setVisibility(8);
					ribbonSpacer.setVisibility(8);
					expandArrow.setVisibility(0);
					// The arrow's rotation follows expansion, and features show only while
					// expanded.
					expandArrow.setRotation(expanded ? 180.0F : 0.0F);
					if (type.isNotLegacy()) {
						priceContainer.setVisibility(0);
						setPriceColor(Colors.white);
						subtitle.setVisibility(8);
					} else {
						priceContainer.setVisibility(8);
						subtitle.setVisibility(0);
						setSubtitleColor(Colors.white);
					}
					unavailableText.setVisibility(8);
					features.setVisibility(expanded ? 0 : 8);
					setFeatureIconColors(type.isSeldeVo() ? Colors.highlighted_bullet : Colors.accent, Colors.active_bullet_inner);
					setFeatureTextColor(Colors.white);
					label.setVisibility(8);
					// Paid plans show Renew when canceled, except a SeldeVo plan that is not the
					// active subscription or deluxe while deluxe is enabled. Otherwise Manage
					// shows while expanded. Premium shows Settings when expanded; Basic has no
					// button.
					if (!type.isBasic() && !type.isPremium()) {
						if (state == PlanState.Active_Canceled && !(type.isSeldeVo() && !PlanUtils.isActiveSubscription(plan))
								&& (!type.isDeluxe() || !PlanUtils.isDeluxeEnabled())) {
							clickTarget.setText(Strings.plan_action_renew);
							clickTarget.setBackgroundResource(Drawables.button_primary);
							clickTarget.setTextColor(ContextCompat.getColor(context, Colors.white));
							clickTarget.setClickable(true);
							clickTarget.setVisibility(0);
						} else if (expanded) {
							clickTarget.setText(Strings.plan_action_manage);
							clickTarget.setBackgroundResource(Drawables.button_white);
							clickTarget.setTextColor(ContextCompat.getColor(context, Colors.white));
							clickTarget.setClickable(true);
							clickTarget.setVisibility(0);
						} else {
							clickTarget.setVisibility(8);
						}
					} else if (type.isPremium() && expanded) {
						clickTarget.setText(Strings.plan_action_settings);
						clickTarget.setBackgroundResource(Drawables.button_white);
						clickTarget.setTextColor(ContextCompat.getColor(context, Colors.white));
						clickTarget.setClickable(true);
						clickTarget.setVisibility(0);
					} else {
						clickTarget.setVisibility(8);
					}
				}
			}
		}

		PlanUtils.PlanItem getPlan() {
			return plan;
		}

		PlanState getState() {
			return state;
		}

		/**
		 * Identity check used to find and reuse rows; hasChanged in updatePlan compares the plan
		 * data instead.
		 */
		boolean matches(PlanUtils.PlanItem other) {
			return plan.isSamePlan(other);
		}

		/**
		 * Redraws only when the new plan data differs, animating if the animator allows.
		 */
		void updatePlan(PlanUtils.PlanItem newPlan) {
			if (plan.hasChanged(newPlan)) {
				animator.animateChanges();
				plan = newPlan;
				refresh();
			}
		}

		/**
		 * Leaving Active or Active_Canceled collapses the row, so it is not still expanded if it
		 * becomes active again.
		 */
		void setState(PlanState newState) {
			if (state != newState) {
				animator.animateChanges();
				state = newState;
				if (newState != PlanState.Active && newState != PlanState.Active_Canceled) {
					expanded = false;
				}
				refresh();
			}
		}
	}

	/**
	 * Section order comes from updatePlans, not from the order of these constants.
	 */
	private enum PlanState {
		Active,
		Active_Canceled,
		Active_OnHold,
		Active_Register,
		Available_Selected,
		Available_Upgrade,
		Available_Downgrade,
		Available_NoButton,
		Unavailable
	}

	/**
	 * Cached in the view's tag so each feature view is looked up once and reused on every rebind.
	 */
	private static class FeatureViewHolder {
		private final AppCompatImageView icon;
		private final TextView text;

		private FeatureViewHolder(View view) {
			icon = (AppCompatImageView) view.findViewById(Ids.icon);
			text = (TextView) view.findViewById(Ids.feature_text);
			view.setTag(this);
		}

		static FeatureViewHolder of(View view) {
			Object tag = view.getTag();
			if (tag instanceof FeatureViewHolder) {
				return (FeatureViewHolder) tag;
			}
			return new FeatureViewHolder(view);
		}

		void setText(String value) {
			text.setText(value);
		}

		void setTextColor(int color) {
			TextView view = text;
			view.setTextColor(ContextCompat.getColor(view.getContext(), color));
		}

		void setIconColors(int color, int innerColor) {
			TintUtils.setImageTintResource(icon, color);
			TintUtils.setBackgroundTintResource(icon, innerColor);
		}
	}
}
