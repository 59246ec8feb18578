/*
 * Shows a card when deluxe is enabled, a plan snapshot exists and no subscription plan is active,
 * and lets the user check that purchase again. The button calls verify(), which asks VpnManager to
 * verify the current plan and registers a listener with a 1500 ms wait. While the listener is
 * queued a progress dialog shows. The dialog, the listener and the one-shot callback are shared
 * state, and cleanupVerify() clears all three. The result goes to onVerifyFinished(), which shows
 * an error dialog if the card still applies, or otherwise runs the callback. Plan changes reach
 * refresh() through a listener added in onResume and removed in onPause.
 */
package com.opera.max.ui.v2.cards;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import com.opera.max.ui.dashboard.ReportActivity;
import app.resources.ColorRes;
import app.resources.DimenRes;
import res.LayoutIds;
import app.resources.ResourceIds;
import res.ViewIds;
import app.ui.ActivityUtils;
import app.seldevo.PaymentsManager;
import app.seldevo.PlanUtils;
import app.seldevo.VpnManager;

public class UnregisteredVpnPurchaseCard extends BaseCard implements CardHost {

    /**
     * Holds the progress dialog, which is non-null only while a verification is waiting; verify()
     * and onVerifyFinished() both test it. The error dialog is never stored here.
     */
    private AlertDialog dialog;
    private CardListener host;
    /**
     * Cleared by every cleanupVerify() call, so it runs at most once per verification, and only
     * when the card no longer applies afterwards.
     */
    private Runnable oneShotVerifyCallback;
    /**
     * Kept so that the same reference given to addVerifyCallback can later be passed to
     * removeVerifyCallback.
     */
    private VpnManager.VerifyCallback verifyListener;
    /**
     * Only markVerified() assigns this, and nothing here resets it to false.
     */
    private boolean verified;

    /**
     * Held in a final field so that addPlanListener and removePlanListener receive the same
     * object.
     */
    private final VpnManager.PlanListener stateListener = this::refresh;

    @Keep
    public UnregisteredVpnPurchaseCard(Context context) {
        super(context);
    }

    /**
     * 2001 outranks the 1000 used by UpgradeCard and UpgradeFromDeluxeCard; -1 is returned
     * whenever isVisibleNow() is false.
     */
    public static CardRegistry.CardItem cardPriority = new CardRegistry.CardRuleBase(UnregisteredVpnPurchaseCard.class) {
        @Override
        public int getPriority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            return isVisibleNow() ? 2001 : -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.AlwaysVisible;
        }
    };

    public static CardFactory.CardProvider ranking = new CardFactory.BaseCardProvider(UnregisteredVpnPurchaseCard.class) {
        @Override
        public float getWeight(Context context, ReportActivity.ReportParams reportParams) {
            return isVisibleNow() ? 0.5f : 0.0f;
        }
    };

    /**
     * True only when deluxe is enabled, a purchase snapshot exists and there is no subscription
     * plan. UpgradeCard and UpgradeFromDeluxeCard check this, so they stay hidden while this card
     * applies.
     */
    public static boolean isVisibleNow() {
        if (!PlanUtils.isDeluxeEnabled())
            return false;

        VpnManager.PlanSnapshot planState = VpnManager.getInstance().getPlanSnapshot();
        if (planState == null)
            return false;

        if (VpnManager.getInstance().hasSubscriptionPlan())
            return false;

        return true;
    }

    /**
     * A null dialog means the user cancelled or the card was destroyed, and both already ran
     * cleanupVerify(), so a late result is ignored.
     */
    private void onVerifyFinished() {
        if (dialog == null)
            return;

        // Read before cleanupVerify() because that call nulls the field.
        Runnable callback = oneShotVerifyCallback;
        cleanupVerify();

        // The card still applies, so verification found no subscription plan.
        if (isVisibleNow()) {
            showErrorDialog();
        } else {
            if (callback != null)
                callback.run();

            // The toast appears only when the purchase resolved, purchases are still pending and
            // markVerified() was not called.
            if (PaymentsManager.getInstance().hasPendingPurchases() && !verified) {
                Context themedContext = ActivityUtils.createThemedContext(getContext());
                Toast.makeText(themedContext, ResourceIds.strHaveSeenEnoughPlans, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * What the card's button does; the plans screen also starts it for a purchase.
     */
    public void verify() {
        // Blocks a second verification while the progress dialog is up.
        if (dialog != null)
            return;

        Analytics.trackEvent(AnalyticsEvent.CARD_UNREGISTERED_VPN_PURCHASE_CLICKED);

        VpnManager.getInstance().verifyCurrentPlan(true);
        // Assigned before registration so that cleanupVerify() can unregister it on any path.
        verifyListener = this::onVerifyFinished;

        // Waits up to 1.5 s for the verification result before giving up
        boolean queued = VpnManager.getInstance().addVerifyCallback(verifyListener, 1500L);

        // The callback could not be queued, so the result is handled at once with the same
        // branching as onVerifyFinished(), minus the toast and without a progress dialog.
        if (!queued) {
            Runnable callback = oneShotVerifyCallback;
            cleanupVerify();
            if (isVisibleNow()) {
                showErrorDialog();
            } else if (callback != null) {
                callback.run();
            }
        } else {
            showProgressDialog();
        }
    }

    /**
     * Runs on every plan change: it removes the card once it stops applying, and otherwise rebinds
     * the icon and title.
     */
    private void refresh() {
        if (!isVisibleNow()) {
            postRefresh();
        } else {
            bindContent();
        }
    }

    private void removeCard() {
        if (host != null)
            host.requestCardRemoval(this);
    }

    /**
     * AlertDialog closes itself after a button click, so the error dialog's button needs no
     * action.
     */
    private static void ignoreDialogClick(DialogInterface dialogInterface, int which) {
    }

    /**
     * The dialog is nulled before cleanupVerify(), so it is not dismissed a second time. The
     * listener is still unregistered.
     */
    private void cancelDialog(DialogInterface dialogInterface) {
        if (dialog != null) {
            dialog = null;
            cleanupVerify();
        }
    }

    /**
     * Removal goes through post(), so it runs on a later pass of the message loop and not inside
     * the listener call. Without a host there is nothing to ask.
     */
    private void postRefresh() {
        if (host != null) {
            post(this::removeCard);
        }
    }

    /**
     * Every step checks for null, so the method can run repeatedly, for example from cancel and
     * then from onDestroy.
     */
    private void cleanupVerify() {
        oneShotVerifyCallback = null;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (verifyListener != null) {
            VpnManager.getInstance().removeVerifyCallback(verifyListener);
            verifyListener = null;
        }
    }

    private void showErrorDialog() {
        Context context = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context, ActivityUtils.DEFAULT_THEME);
        VpnManager.PlanSnapshot planState = VpnManager.getInstance().getPlanSnapshot();
        int iconTint = ColorRes.colorIconTint;
        Drawable planIconDrawable = (planState != null) ? planState.getPlanIcon() : null;
        // Falls back to the premium plus icon when there is no snapshot or the snapshot has no
        // icon.
        if (planIconDrawable == null) {
            planIconDrawable = PlanUtils.getPremiumPlusIcon(context, DimenRes.dimenIconSize, iconTint);
        }
        builder.setIcon(planIconDrawable);

        builder.setTitle(ResourceIds.strNoPlanTitle);
        builder.setMessage(ResourceIds.strNoPlanDescription);
        builder.setPositiveButton(ResourceIds.strErrorDialogButton, UnregisteredVpnPurchaseCard::ignoreDialogClick);

        builder.create().show();
    }

    private void showProgressDialog() {
        if (dialog != null)
            return;

        Context context = getContext();

        View converView = LayoutInflater.from(context).inflate(LayoutIds.layoutVerifyDialog, null, false);
        TextView messageTextView = (TextView) converView.findViewById(ViewIds.dialogMessage);
        messageTextView.setText(ResourceIds.strVerifyingPlanPleaseWait);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, ActivityUtils.DEFAULT_THEME);
        builder.setView(converView);
        builder.setOnCancelListener(this::cancelDialog);
        dialog = builder.create();
        // Touching outside does not close the dialog; a cancel, such as the back key, goes to
        // cancelDialog().
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
        }
        dialog.show();
    }

    private void bindContent() {
        VpnManager.PlanSnapshot planState = VpnManager.getInstance().getPlanSnapshot();
        int fgColor = ColorRes.colorIconTint;
        Drawable iconDrawable = (planState != null) ? planState.getPlanIcon() : null;
        String planName = (planState != null) ? planState.getPlanLabel() : null;
        PlanUtils.setPlanIcon(iconView, iconDrawable, fgColor);
        // Uses the snapshot's plan label when there is one, and otherwise a generic
        // unregistered-purchase title.
        if (planName != null) {
            titleView.setText(planName);
        } else {
            titleView.setText(ResourceIds.strUnregisteredPurchase);
        }
    }

    /**
     * Suppresses the pending-purchase toast in onVerifyFinished: the plans screen, which goes on
     * with the purchase itself, sets it.
     */
    public void markVerified() {
        verified = true;
    }

    @Override
    public void setHost(Object host) {
        // Any other object leaves the current host unchanged.
        if (host instanceof CardListener) {
            this.host = (CardListener) host;
        }
    }

    @Override
    protected void initViews() {
        super.initViews();

        messageView.setText(ResourceIds.strUnregisteredPurchaseFoundPlanDescription);

        bindContent();

        applyPrimaryButtonStyle();
        setPrimaryButtonText(ResourceIds.strVerify, v -> verify());

        Analytics.trackEvent(AnalyticsEvent.CARD_UNREGISTERED_VPN_PURCHASE_DISPLAYED);
    }

    @Override
    public void onDestroy() {
        // With the host cleared first, a removeCard() that is already posted does nothing.
        host = null;
        cleanupVerify();
    }

    @Override
    public void onPause() {
        VpnManager.getInstance().removePlanListener(stateListener);
    }

    @Override
    public void onResume() {
        // Rechecks on resume because the plan may have changed while no listener was registered.
        VpnManager.getInstance().addPlanListener(stateListener);
        if (!isVisibleNow()) {
            postRefresh();
        } else {
            bindContent();
        }
    }

    /**
     * Must be set before each verify(), since every finish, cancel or destroy clears it.
     */
    public void setOneShotVerifyCallback(Runnable callback) {
        oneShotVerifyCallback = callback;
    }
}
