/*
 * Runs the progress dialogs behind account sign-in on the premium screen. One dialog waits for a
 * subscription check, one runs a Samsung account login that goes on to device registration or plan
 * migration, and one runs a Google sign-in that can go on to a plan restore. Activity results come
 * back through handleSaResult or handleActivityResult, and each handler updates its "please wait"
 * text as it moves from step to step. When a flow ends, the handler shows an outcome dialog or
 * toast and calls onDismissed, which hands it to a PremiumFragment finish method or dismisses it.
 * Pending VpnManager callbacks are kept in fields and unregistered in dismiss.
 */
package com.opera.max.ui.dashboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.ui.ActivityUtils;
import app.ui.StringUtils;
import com.opera.max.samsungaccount.SamsungAccountClient;
import com.opera.max.samsungaccount.SaLogin;
import com.opera.max.ui.v2.custom.FragmentDialog;
import com.opera.max.util.AdTiming;
import com.opera.max.util.DrawableHelper;
import resources.ColorIds;
import resources.DimenIds;
import com.opera.max.ui.dashboard.StringIds;
import account.signin.SignInResultHandler;
import app.seldevo.AccountMigrator;
import app.seldevo.PlanMigration;
import app.seldevo.PlanUtils;
import app.seldevo.PurchaseDialogs;
import app.seldevo.UserRemover;
import app.seldevo.VpnManager;

abstract class DialogActions {
	/**
	 * Chooses which success action SaLoginHandler.onLoginResult takes; SeldeVoCard also turns on
	 * purchase-event logging for login outcomes.
	 */
	enum CardType {
		SignInCard,
		SeldeVoCard,
		Options,
		ChangeAccountIntent,
		SignInIntent,
		SignInSamsungCard,
		MigrateFromDeluxePlus,
		RestoreDeluxePlus,
		RemoveUser
	}

	/**
	 * Maps each SaLogin request to a fixed activity request code from 1 to 4, used both to launch
	 * activities and to route results back. These codes are kept apart from the 5 that
	 * GoogleLoginHandler passes to startActivityForResult.
	 */
	private enum ActivityRequest {
		AddSamsungAccount(SaLogin.Request.AddSamsungAccount, 1),
		GetAuthCode(SaLogin.Request.GetAuthCode, 2),
		GetAccessToken(SaLogin.Request.GetAccessToken, 3),
		ShowLoginActivity(SaLogin.Request.ShowLoginActivity, 4),;

		private final SaLogin.Request saRequest;
		private final int requestCode;

		private ActivityRequest(SaLogin.Request saRequest, int requestCode) {
			this.saRequest = saRequest;
			this.requestCode = requestCode;
		}

		/**
		 * Linear scan over the constants; a request with no entry yields null, which makes
		 * startActivityFor return false.
		 */
		static Integer requestCodeFor(SaLogin.Request request) {
			for (ActivityRequest value : values()) {
				if (value.saRequest == request) {
					return value.requestCode;
				}
			}

			return null;
		}

		/**
		 * Inverse of requestCodeFor; an unknown code yields null, so handleSaResult returns false
		 * and leaves the result unhandled.
		 */
		static SaLogin.Request requestFor(int requestCode) {
			for (ActivityRequest value : values()) {
				if (value.requestCode == requestCode) {
					return value.saRequest;
				}
			}

			return null;
		}
	}

	/**
	 * Returns true only when ad timing is ready, the session user is absent or a Samsung user,
	 * there is no plan token or subscription plan, and the plan snapshot is absent or in an
	 * unknown state. onIdTokenReceived uses it to decide whether a Google token leads to any
	 * action.
	 */
	static boolean canShowLoginPrompt() {
		VpnManager vpnManager = VpnManager.getInstance();
		VpnManager.UserInfo sessionUser = vpnManager.getSessionUser();
		if (AdTiming.isReady() &&
				(sessionUser == null || sessionUser.getAccountType().isSamsung()) &&
				PlanUtils.getPlanTokenDetails() == null && !vpnManager.hasSubscriptionPlan()) {
			VpnManager.PlanSnapshot planSnapshot = vpnManager.getPlanSnapshot();
			return planSnapshot == null || planSnapshot.getPlanState().isUnknown();
		}

		return false;
	}

	/**
	 * Waits for VpnManager's fetch result: on subscribed it ends the flow and runs onSuccess,
	 * otherwise it shows a login error alert and ends the flow.
	 */
	static class AccountSignInDialog extends FragmentDialog implements VpnManager.FetchCallback {
		private Runnable onSuccess;

		AccountSignInDialog(PremiumFragment fragment, Runnable onSuccess) {
			super(fragment);
			this.onSuccess = onSuccess;
		}

		public static void onErrorClick(DialogInterface dialog, int which) {
			ignoreErrorClick(dialog, which);
		}

		@Override
		public void onSubscriptionChanged(boolean subscribed) {
			// A detached dialog drops the result entirely, so neither the alert nor onSuccess
			// runs.
			Fragment fragment = getFragment();
			if (fragment != null) {
				Context context = fragment.getContext();
				if (!subscribed) {
					if (context != null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context, ActivityUtils.DEFAULT_THEME);
						builder.setIcon(PlanUtils.getPremiumPlusIcon(context, DimenIds.dialog_icon_size, ColorIds.dialog_icon_color));
						builder.setTitle(StringIds.dialog_title_login_error);
						builder.setMessage(StringIds.dialog_desc_login_error);
						builder.setPositiveButton(StringIds.dialog_button_ok, new DialogClickForwarder());
						builder.show();
					}
					// The flow is ended even when no context is available to show the alert.
					onDismissed();

				} else {
					// onSuccess is read before onDismissed because onDismissed may reach dismiss,
					// which sets the field to null.
					Runnable runnable = onSuccess;
					onDismissed();
					if (runnable != null) {
						runnable.run();
					}
				}
			}
		}

		private static void ignoreErrorClick(DialogInterface dialog, int which) {
		}

		@Override
		public void dismiss() {
			// The fetch callback is only unregistered while attached; onSuccess is always cleared
			// so a late result cannot run it.
			if (getFragment() != null) {
				VpnManager.getInstance().removeFetchCallback(this);
			}

			onSuccess = null;

			super.dismiss();
		}

		@Override
		protected void onDismissed() {
			// Hands the dialog to PremiumFragment.finishVerifyFlow when possible, otherwise
			// dismisses it directly; it does nothing once detached.
			Fragment fragment = getFragment();
			if (fragment != null) {
				if (fragment instanceof PremiumFragment) {
					((PremiumFragment) fragment).finishVerifyFlow(this);
				} else {
					dismiss();
				}
			}
		}

		void showRetryError() {
			setMessage(StringIds.dialog_desc_retry_subscription);
		}
	}

	/**
	 * Drives a Samsung account login session, then either migrates or registers the device with
	 * the returned id token, and reports every outcome through onLoginResult.
	 */
	static class SaLoginHandler extends FragmentDialog implements SaLogin.Callback {
		/**
		 * Identifies the stage that produced a result; it picks the wait message and the style of
		 * error alert.
		 */
		private enum SaLoginStep {
			SignIn,
			DeviceRegistration,
			MigrateFromDeluxePlus,
			;

			boolean isMigration() {
				return this == MigrateFromDeluxePlus;
			}

			boolean isSignIn() {
				return this == SignIn;
			}
		}

		private final CardType cardType;
		private final PlanUtils.PlanItem planCardHelper;
		private final PremiumFragment.PlanRequest premiumListener;
		private AccountMigrator.MigrateCallback migrationCallback;
		private VpnManager.ErrorCallback deviceRegCallback;
		private SaLogin.Session saLogin;
		/**
		 * The step whose message is currently shown; reset sets it to null so the next
		 * showLoginStep always applies its message.
		 */
		private SaLoginStep loginStep;

		SaLoginHandler(CardType cardType, PlanUtils.PlanItem planCardHelper,
		               PremiumFragment.PlanRequest premiumListener, PremiumFragment fragment) {
			super(fragment);
			this.cardType = cardType;
			this.planCardHelper = planCardHelper;
			this.premiumListener = premiumListener;
		}

		/**
		 * A null result means success, Canceled means the user backed out (no alert), and any
		 * other result is an error. Every path except detachment ends with onDismissed.
		 */
		private void onLoginResult(SaLoginStep loginStep, SaLogin.Result result) {
			Fragment fragment = getFragment();
			if (fragment == null) {
				return;
			}

			if (cardType == CardType.SeldeVoCard && planCardHelper != null && premiumListener != null) {
				if (result != null) {
					if (result == SaLogin.Result.Canceled) {
						PurchaseDialogs.logPurchaseEvent("login_cancel", null);
					} else {
						// For example, a DeviceRegistration step with an Unspecified result logs
						// "DeviceRegistration:Unspecified".
						String error = loginStep.name() + ':' + result.name();
						PurchaseDialogs.logPurchaseEvent("login_error", error);
					}
				} else {
					PurchaseDialogs.logPurchaseEvent("login_ok", null);
				}
			}

			Context context = fragment.getContext();
			if (result != null) {
				if (context != null && result != SaLogin.Result.Canceled) {
					// Migration failures have already shown a specific dialog through
					// showErrorDialog, so no generic alert is added here.
					if (loginStep != SaLoginStep.MigrateFromDeluxePlus) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context, ActivityUtils.DEFAULT_THEME);
						// Sign-in errors use the Samsung icon; registration errors use the plan
						// icon, falling back to the premium plus icon when there is no plan item
						// or it returns null.
						if (loginStep.isSignIn()) {
							builder.setIcon(VpnManager.AccountType.Samsung.getIconRes());
							builder.setTitle(StringIds.dialog_title_signin_error);
						} else {
							int iconColorRes = ColorIds.dialog_icon_color;
							Drawable icon = null;
							if (planCardHelper != null) {
								icon = planCardHelper.getIcon(context, iconColorRes);
							}
							if (icon == null) {
								icon = PlanUtils.getPremiumPlusIcon(context, DimenIds.dialog_icon_size, iconColorRes);
							}

							builder.setIcon(icon);
							builder.setTitle(UiUtils.isTablet(context.getResources()) ?
									StringIds.dialog_title_withdrawal_error_tablet : StringIds.dialog_title_withdrawal_error);
						}

						builder.setMessage(StringIds.dialog_desc_login_error);
						builder.setPositiveButton(StringIds.dialog_button_ok, new LoginErrorDismissListener());
						builder.show();
					}
				}
			} else {
				// Success actions depend on the card type; a card type that matches no branch just
				// ends the flow.
				if (cardType == CardType.SeldeVoCard && planCardHelper != null && premiumListener != null) {
					// The plan request is marked handled and refreshed before the plan is reopened
					// with it.
					premiumListener.markHandled();
					premiumListener.markRefreshed();
					if (fragment instanceof PremiumFragment) {
						((PremiumFragment) fragment).openPlanDelayed(planCardHelper, premiumListener);
					}
				} else if (cardType == CardType.SignInCard || cardType == CardType.Options ||
						cardType == CardType.ChangeAccountIntent || cardType == CardType.SignInIntent ||
						cardType == CardType.SignInSamsungCard) {
					// The welcome toast needs both a context and a session user; if either is
					// missing, nothing is shown.
					VpnManager.UserInfo sessionUser = VpnManager.getInstance().getSessionUser();
					if (context != null && sessionUser != null) {
						Toast.makeText(ActivityUtils.createThemedContext(context),
								context.getString(StringIds.toast_signin_welcome_format,
										sessionUser.getName()), Toast.LENGTH_SHORT).show();
					}
				} else if (cardType == CardType.MigrateFromDeluxePlus) {
					if (context != null) {
						String premiumName = PlanUtils.getCurrentName();

						AlertDialog.Builder builder = new AlertDialog.Builder(context,
								ActivityUtils.DEFAULT_THEME);
						builder.setIcon(PlanUtils.getCurrentIcon());
						builder.setTitle(premiumName);

						SpannableStringBuilder description = new SpannableStringBuilder(
								context.getString(StringIds.dialog_desc_deluxeplus_upgraded));
						// %1$s is replaced with an accent-coloured string and %2$s with the
						// current plan name.
						StringUtils.replacePlaceholder(description, "%1$s", context.getString(PurchaseDialogs.dialogIconRes),
								new ForegroundColorSpan(ContextCompat.getColor(context, ColorIds.accent_color)));
						StringUtils.replacePlaceholder(description, "%2$s", premiumName);

						builder.setMessage(description);
						builder.setPositiveButton(StringIds.dialog_button_ok, new DismissDialogClickListener());
						builder.show();
					}
				} else if (cardType == CardType.RestoreDeluxePlus) {
					if (fragment instanceof PremiumFragment) {
						((PremiumFragment) fragment).restoreDeluxePlus();
					}
				} else if (cardType == CardType.RemoveUser) {
					UserRemover.removeUser();
				}
			}

			onDismissed();
		}

		private static void ignoreDismissClick(DialogInterface dialog, int which) {
		}

		private static void ignoreCancelClick(DialogInterface dialog, int which) {
		}

		/**
		 * Clears saLogin after cancelling so startSaLogin can open a new session; a second call
		 * does nothing.
		 */
		private void cancelSaLogin() {
			SaLogin.Session session = saLogin;
			if (session != null) {
				session.cancel();
				saLogin = null;
			}
		}

		private void showLoginStep(SaLoginStep step) {
			// Repeat calls for the current step are skipped. loginStep is only updated when
			// setMessage reports success, so a failed update is tried again on the next call.
			if (loginStep != step) {
				int resId;
				if (step.isSignIn()) {
					resId = StringIds.dialog_desc_login_please_wait;
				} else if (step.isMigration()) {
					resId = StringIds.dialog_desc_update_please_wait;
				} else {
					// The registration message has a tablet variant; without a context the phone
					// text is used.
					Context context = getContext();
					if (context != null && UiUtils.isTablet(context.getResources())) {
						resId = StringIds.dialog_desc_register_please_wait_tablet;
					} else {
						resId = StringIds.dialog_desc_register_please_wait;
					}
				}

				if (setMessage(resId)) {
					loginStep = step;
				}
			}
		}

		public static void onLoginErrorCancel(DialogInterface dialog, int which) {
			ignoreCancelClick(dialog, which);
		}

		public static void onLoginErrorDismiss(DialogInterface dialog, int which) {
			ignoreDismissClick(dialog, which);
		}

		boolean handleSaResult(int requestCode, int resultCode, Intent data) {
			// Returns false when detached, when no session exists, or when the code is not one of
			// this handler's request codes.
			if (getFragment() == null || saLogin == null) {
				return false;
			}

			SaLogin.Request request = ActivityRequest.requestFor(requestCode);
			if (request != null) {
				return saLogin.handleResult(request, resultCode, data);
			}

			return false;
		}

		void startSaLogin() {
			// Starts only when no session exists. A null start result means the login is in
			// progress, so the wait message is shown; a non-null result is an immediate failure.
			if (saLogin == null) {
				saLogin = new SaLogin.Session();
				SaLogin.Result result = saLogin.start(this);
				if (result == null) {
					showLoginStep(SaLoginStep.SignIn);
				} else {
					onLoginResult(SaLoginStep.SignIn, result);
				}
			}
		}

		@Override
		public void onSaEvent(SaLogin.Event event) {
		}

		@Override
		public void onSaResult(SaLogin.Result result) {
			onLoginResult(SaLoginStep.SignIn, result);
		}

		@Override
		public boolean startActivityFor(SaLogin.Request request, Intent intent) {
			// Returns false when the request has no code, the dialog is detached, or the launch
			// throws.
			Integer requestCode = ActivityRequest.requestCodeFor(request);
			Fragment fragment = getFragment();
			if (requestCode != null && fragment != null) {
				try {
					fragment.startActivityForResult(intent, requestCode);
					// The exit transition is overridden only for requests that ask for one.
					if (request.needsTransition()) {
						ActivityUtils.overrideExitTransition(fragment.getContext());
					}
					return true;
				} catch (Throwable ignored) {
				}
			}

			return false;
		}

		@Override
		public void onRegisterDevice(String saIdToken, VpnManager.UserInfo saUser) {
			cancelSaLogin();

			if (cardType == CardType.MigrateFromDeluxePlus) {
				if (migrationCallback == null) {
					migrationCallback = new AccountMigrator.MigrateCallback() {
						@Override
						public void onResult(AccountMigrator.MigrateStatus status) {
							// The identity check keeps a stale callback from clearing a newer one.
							if (this == migrationCallback) {
								migrationCallback = null;
							}

							if (status.isSuccess()) {
								onLoginResult(SaLoginStep.MigrateFromDeluxePlus, null);
							} else {
								// The specific error dialog comes first; the Unspecified result
								// then ends the flow without a second alert, because the step is a
								// migration.
								showErrorDialog(getFragment(), status);
								onLoginResult(SaLoginStep.MigrateFromDeluxePlus,
										SaLogin.Result.Unspecified);
							}
						}
					};

					// A false return means the migration never started, so the callback is dropped
					// and the failure is reported at once.
					if (!VpnManager.getInstance().migrateWithSaIdToken(saIdToken, saUser, migrationCallback)) {
						migrationCallback = null;
						showErrorDialog(getFragment(), AccountMigrator.MigrateStatus.UnspecifiedError);
						onLoginResult(SaLoginStep.MigrateFromDeluxePlus, SaLogin.Result.Unspecified);
					} else {
						// The wait message appears only after the migration request is accepted.
						showLoginStep(SaLoginStep.MigrateFromDeluxePlus);
					}
				}
			} else {
				if (deviceRegCallback == null) {
					deviceRegCallback = new VpnManager.ErrorCallback() {
						@Override
						public void onError(Exception error) {
							if (this == deviceRegCallback) {
								deviceRegCallback = null;
							}

							// A null error is success; any exception is reported as Unspecified.
							onLoginResult(SaLoginStep.DeviceRegistration,
									error == null ? null : SaLogin.Result.Unspecified);
						}
					};

					// Unlike migration, the wait message is shown before the request, and the
					// call's return value is not checked.
					showLoginStep(SaLoginStep.DeviceRegistration);
					VpnManager.getInstance().registerWithSaIdToken(saIdToken, saUser, deviceRegCallback);
				}
			}
		}

		@Override
		public void dismiss() {
			super.dismiss();
			cancelSaLogin();

			if (migrationCallback != null) {
				VpnManager.getInstance().removeMigrateCallback(migrationCallback);
				migrationCallback = null;
			}

			if (deviceRegCallback != null) {
				VpnManager.getInstance().removeRegisterCallback(deviceRegCallback);
				deviceRegCallback = null;
			}
		}

		@Override
		protected void onDismissed() {
			// Hands the handler to PremiumFragment.finishLoginFlow when possible, otherwise
			// dismisses it.
			Fragment fragment = getFragment();
			if (fragment != null) {
				if (fragment instanceof PremiumFragment) {
					((PremiumFragment) fragment).finishLoginFlow(this);
				} else {
					dismiss();
				}
			}
		}

		@Override
		protected void reset() {
			// Clearing loginStep makes the next showLoginStep set its message again.
			super.reset();
			loginStep = null;
		}

		CardType getCardType() {
			return cardType;
		}
	}

	/**
	 * Runs a Google sign-in through SignInResultHandler. For a Samsung session user it then
	 * restores the plan with the Google id token; otherwise it shows an info dialog.
	 */
	static class GoogleLoginHandler extends FragmentDialog implements SignInResultHandler.SignInHost {
		private enum GoogleLoginMode {
			GaLogin,
			Restore,
		}

		/**
		 * null when idle, GaLogin while signing in, Restore while a restore is pending; startLogin
		 * only starts when it is null.
		 */
		private GoogleLoginMode mode;
		/**
		 * Package-visible so GoogleRestoreCallback can clear it when its result arrives.
		 */
		PlanMigration.MigrateCallback restoreCallback;

		GoogleLoginHandler(PremiumFragment fragment) {
			super(fragment);
		}

		private static void ignoreDialogDismiss(DialogInterface dialog, int which) {
		}

		private static void ignoreDialogCancel(DialogInterface dialog, int which) {
		}

		private static void showPlanDetails(Fragment fragment) {
			if (fragment instanceof PremiumFragment) {
				((PremiumFragment) fragment).restoreDeluxePlus();
			}
		}

		private static void runOnLoginDone(Runnable runnable, DialogInterface dialog, int which) {
			runnable.run();
		}

		private static void openSaAccountSettings(Context context, DialogInterface dialog, int which) {
			SamsungAccountClient.openSettings(context);
		}

		/**
		 * Clears the VPN session before running the follow-up action.
		 */
		private static void signOutAndRun(Runnable runnable, DialogInterface dialog, int which) {
			VpnManager.getInstance().clearSession();
			runnable.run();
		}

		private static void runAfterLogin(Runnable runnable, DialogInterface dialog, int which) {
			runnable.run();
		}

		private static void ignoreClick(DialogInterface dialog, int which) {
		}

		private void setMode(GoogleLoginMode mode) {
			// The message follows the mode; the mode is stored only when setMessage succeeds, so a
			// failed change is retried on the next call.
			if (this.mode != mode) {
				if (setMessage(mode == GoogleLoginMode.GaLogin ?
						StringIds.dialog_desc_ga_login_please_wait : StringIds.dialog_desc_restore_please_wait)) {
					this.mode = mode;
				}
			}
		}

		/**
		 * Maps a restore error to a message and a positive button, always with a Cancel button; a
		 * null fragment or context shows nothing.
		 */
		static void showGoogleError(Fragment fragment, PlanMigration.MigrateError error) {
			if (fragment != null) {
				Context context = fragment.getContext();
				if (context != null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context, ActivityUtils.DEFAULT_THEME);
					builder.setIcon(DrawableHelper.getTintedDrawable(context,
							PurchaseDialogs.alertThemeRes, DimenIds.dialog_icon_size,
							ColorIds.accent_color));
					builder.setTitle(StringIds.dialog_title_restore);
					Runnable retry = new FragmentRunnable(fragment);
					switch (error) {
						case GaUserNotFound:
						case NoActivePlans:
							builder.setMessage(StringIds.dialog_desc_no_active_plans);
							builder.setPositiveButton(StringIds.dialog_button_continue,
									new DialogRunnableListener(retry));
							break;

						case GaUserAlreadyAssigned:
							// The break sits inside the if, so without the Samsung account client
							// the code falls to the app-specific message.
							if (SamsungAccountClient.isAvailable()) {
								if (UiUtils.isTablet(context.getResources())) {
									builder.setMessage(StringIds.dialog_desc_ga_assigned_tablet);
								} else {
									builder.setMessage(StringIds.dialog_desc_ga_assigned);
								}

								builder.setPositiveButton(StringIds.dialog_button_continue,
										new ContextClickListener(context));
								break;
							}

							builder.setMessage(StringIds.dialog_desc_ga_assigned_app);
							builder.setPositiveButton(StringIds.dialog_button_continue,
									new RunnableClickListener2(retry));
							break;

						// Any other error, including UnspecifiedError, gets the generic login
						// error text with a Retry button.
						default:
							builder.setMessage(StringIds.dialog_desc_login_error);
							builder.setPositiveButton(StringIds.dialog_button_retry,
									new RunnableClickListener(retry));
							break;
					}

					builder.setNegativeButton(StringIds.dialog_button_cancel, new DialogDismissListener());
					builder.show();
				}
			}
		}

		public static void onLoginDoneClick(Runnable runnable, DialogInterface dialog, int which) {
			runOnLoginDone(runnable, dialog, which);
		}

		public static void onShowPlanDetails(Fragment fragment) {
			showPlanDetails(fragment);
		}

		public static void onIgnoreDismissClick(DialogInterface dialog, int which) {
			ignoreDialogDismiss(dialog, which);
		}

		public static void onIgnoreCancelClick(DialogInterface dialog, int which) {
			ignoreDialogCancel(dialog, which);
		}

		public static void onSignOutClick(Runnable runnable, DialogInterface dialog, int which) {
			signOutAndRun(runnable, dialog, which);
		}

		public static void onOpenSettingsClick(Context context, DialogInterface dialog, int which) {
			openSaAccountSettings(context, dialog, which);
		}

		public static void onRunAfterLoginClick(Runnable runnable, DialogInterface dialog, int which) {
			runAfterLogin(runnable, dialog, which);
		}

		public static void onIgnoreClick(DialogInterface dialog, int which) {
			ignoreClick(dialog, which);
		}

		boolean handleActivityResult(int requestCode, Intent data) {
			// 5 is the request code of the Google sign-in activity
			if (getFragment() != null && requestCode == 5) {
				SignInResultHandler.handleSignInIntent(this, data);
				return true;
			}

			return false;
		}

		void startLogin() {
			// The mode is set before sign-in starts, so repeat calls are ignored until reset.
			if (mode == null) {
				setMode(GoogleLoginMode.GaLogin);
				SignInResultHandler.startSignIn(this);
			}
		}

		@Override
		public boolean startSignInActivity() {
			Fragment fragment = getFragment();
			if (fragment != null) {
				androidx.fragment.app.FragmentActivity host = fragment.getActivity();
				if (host != null) {
					try {
						// Code 5 matches the check in handleActivityResult; returns false when
						// there is no host activity or the launch throws.
						fragment.startActivityForResult(
								SignInResultHandler.getSignInIntent(host), 5);
						return true;
					} catch (Throwable ignored) {
					}
				}
			}

			return false;
		}

		@Override
		public void onIdTokenReceived(String googleIdToken) {
			Fragment fragment = getFragment();
			if (fragment != null) {
				// If no prompt is allowed, the token is ignored and the flow just ends.
				if (canShowLoginPrompt()) {
					VpnManager.UserInfo sessionUser = VpnManager.getInstance().getSessionUser();
					if (sessionUser != null && sessionUser.getAccountType().isSamsung()) {
						// A restore is already pending, so the method returns without onDismissed
						// and the pending callback ends the flow.
						if (restoreCallback != null) {
							return;
						}

						restoreCallback = new GoogleRestoreCallback(this);
						// Once the restore is accepted, GoogleRestoreCallback ends the flow, so
						// this method returns early.
						if (VpnManager.getInstance().restoreWithGaIdToken(googleIdToken, restoreCallback)) {
							setMode(GoogleLoginMode.Restore);
							return;
						}

						// The restore did not start: the callback is dropped, an error is shown,
						// and the flow ends below.
						restoreCallback = null;
						showGoogleError(fragment, PlanMigration.MigrateError.UnspecifiedError);
					} else {
						Context context = fragment.getContext();
						if (context != null) {
							AlertDialog.Builder builder = new AlertDialog.Builder(context,
									ActivityUtils.DEFAULT_THEME);
							builder.setIcon(DrawableHelper.getTintedDrawable(context,
									PurchaseDialogs.alertThemeRes, DimenIds.dialog_icon_size,
									ColorIds.accent_color));
							builder.setTitle(StringIds.dialog_title_restore);
							builder.setMessage(StringIds.dialog_desc_login_google2);
							builder.setPositiveButton(StringIds.dialog_button_ok, new ConfirmDialogClickListener());
							builder.show();
						}
					}
				}

				onDismissed();
			}
		}

		@Override
		public void onSignInFailed(SignInResultHandler.SignInError error) {
			Fragment fragment = getFragment();
			if (fragment != null) {
				Context context = fragment.getContext();
				// A user cancel ends the flow without an alert.
				if (context != null && error != SignInResultHandler.SignInError.Canceled) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context, ActivityUtils.DEFAULT_THEME);
					builder.setIcon(VpnManager.AccountType.Google.getIconRes());
					builder.setTitle(StringIds.dialog_title_google_signin_error);
					builder.setMessage(StringIds.dialog_desc_login_error);
					builder.setPositiveButton(StringIds.dialog_button_ok, new CancelDialogClickListener());
					builder.show();
				}

				onDismissed();
			}
		}

		@Override
		public void dismiss() {
			// Unregisters any pending restore so its result cannot reach a dismissed handler.
			super.dismiss();

			if (restoreCallback != null) {
				VpnManager.getInstance().removeRestoreCallback(restoreCallback);
				restoreCallback = null;
			}
		}

		@Override
		protected void onDismissed() {
			// Hands the handler to PremiumFragment.finishGoogleLoginFlow when possible, otherwise
			// dismisses it.
			Fragment fragment = getFragment();
			if (fragment != null) {
				if (fragment instanceof PremiumFragment) {
					((PremiumFragment) fragment).finishGoogleLoginFlow(this);
				} else {
					dismiss();
				}
			}
		}

		@Override
		protected void reset() {
			// With mode cleared, startLogin can run again.
			super.reset();
			mode = null;
		}
	}

	static void showUnspecifiedError(Fragment fragment) {
		showErrorDialog(fragment, AccountMigrator.MigrateStatus.UnspecifiedError);
	}

	/**
	 * Builds the Samsung error dialog for migration statuses. The three account-conflict statuses
	 * share one message family, and GAHasDifferentSA picks the "2" variants. For example,
	 * SAAssignError on a phone with the Samsung account client gives
	 * dialog_desc_set_error_dluxeplus_sa.
	 */
	private static void showErrorDialog(Fragment fragment, AccountMigrator.MigrateStatus status) {
		if (fragment != null) {
			Context context = fragment.getContext();
			if (context != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context, ActivityUtils.DEFAULT_THEME);
				builder.setIcon(VpnManager.AccountType.Samsung.getIconRes());
				builder.setTitle(StringIds.dialog_title_set_error);
				Runnable tryAgain = new FragmentRunnable2(fragment);
				boolean upgrade = false;
				switch (status) {
					case GAHasDifferentSA:
					case SABelongsToDifferentUser:
					case SAAssignError:
						upgrade = status == AccountMigrator.MigrateStatus.GAHasDifferentSA;
						if (SamsungAccountClient.isAvailable()) {
							if (UiUtils.isTablet(context.getResources())) {
								builder.setMessage(upgrade ?
										StringIds.dialog_desc_set_error_dluxeplus_sa2_tablet :
										StringIds.dialog_desc_set_error_dluxeplus_sa_tablet);
							} else {
								builder.setMessage(upgrade ?
										StringIds.dialog_desc_set_error_dluxeplus_sa2 :
										StringIds.dialog_desc_set_error_dluxeplus_sa);
							}

							builder.setPositiveButton(StringIds.dialog_button_continue,
									new ContextDialogClickListener(context));
						} else {
							builder.setMessage(upgrade ?
									StringIds.dialog_desc_set_error_dluxeplus_sa_app2 :
									StringIds.dialog_desc_set_error_dluxeplus_sa_app);

							builder.setPositiveButton(StringIds.dialog_button_continue,
									new DialogRunnableListener(tryAgain));
						}
						break;

					// Any other status gets the generic login error text with a Retry button.
					default:
						builder.setMessage(StringIds.dialog_desc_login_error);
						builder.setPositiveButton(StringIds.dialog_button_retry,
								new DialogRunnableDismissListener(tryAgain));
				}

				builder.setNegativeButton(StringIds.dialog_button_cancel, new DialogCancelListener2());
				builder.show();
			}
		}
	}

	/**
	 * Public static click targets that pass to private helpers; the dialog and which arguments are
	 * not used.
	 */
	public static void onSignInClick(Context context, DialogInterface dialog, int which) {
		openSaAccount(context, dialog, which);
	}

	public static void onRunnableClick(Runnable runnable, DialogInterface dialog, int which) {
		runRunnable(runnable, dialog, which);
	}

	public static void onPremiumFragmentRefresh(Fragment fragment) {
		notifyPremiumFragment(fragment);
	}

	public static void onDismissClick(DialogInterface dialog, int which) {
		noopDismiss(dialog, which);
	}

	public static void onRunnableNegative(Runnable runnable, DialogInterface dialog, int which) {
		runAction(runnable, dialog, which);
	}

	private static void notifyPremiumFragment(Fragment fragment) {
		// Only a PremiumFragment is refreshed; any other fragment, or null, is ignored.
		if (fragment instanceof PremiumFragment) {
			((PremiumFragment) fragment).refreshPlanUi();
		}
	}

	private static void openSaAccount(Context context, DialogInterface dialog, int which) {
		SamsungAccountClient.openSettings(context);
	}

	private static void runRunnable(Runnable runnable, DialogInterface dialog, int which) {
		runnable.run();
	}

	private static void runAction(Runnable action, DialogInterface dialog, int which) {
		action.run();
	}

	private static void noopDismiss(DialogInterface dialog, int which) {
	}
}
