/*
 * A card for users whose paid plan belongs to another Samsung or Google account. isAvailable
 * requires Deluxe to be enabled, a plan state from another account and no subscription plan. The
 * result ranks the card in CardRegistry (priority 2001 or -1) and in CardFactory (weight 0.5 or
 * 0). onResume registers a plan listener and either posts removal or refreshes the texts, and
 * later plan changes repeat that check until onPause unregisters it. A click runs the Runnable
 * from setClickListener or opens PremiumActivity. showPurchaseDialog offers the same content as an
 * AlertDialog.
 */
package com.opera.max.ui.v2.cards;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import res.Colors;
import res.Dimens;
import res.Strings;
import app.ui.ActivityUtils;
import app.ui.StringUtils;
import app.seldevo.VpnManager;
import app.seldevo.VerificationState;
import app.seldevo.PlanUtils;
import app.seldevo.PurchaseDialogs;

import com.opera.max.samsungaccount.SamsungAccountClient;
import com.opera.max.ui.dashboard.PremiumActivity;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.util.DrawableHelper;

public class PurchaseFromAnotherAccountCard extends BaseCard implements CardHost {

    /**
     * When set through setDebugMode, forces which variant updateViews renders instead of reading
     * the plan snapshot.
     */
    private enum AccountSource {
        FromSamsungAccount,
        FromGoogleAccount
    }

    /**
     * Registered in onResume. Each plan change re-checks availability through updateCardState.
     */
    public static class PurchaseFromAnotherAccountCallback implements VpnManager.PlanListener {

        private final PurchaseFromAnotherAccountCard mCard;

        public PurchaseFromAnotherAccountCallback(@NonNull PurchaseFromAnotherAccountCard card) {
            mCard = card;
        }

        @Override
        public void onPlanChanged() {
            mCard.updateCardState();
        }
    }

    public static class PurchaseFromAnotherAccountClickListener implements View.OnClickListener {

        private final PurchaseFromAnotherAccountCard mCard;

        public PurchaseFromAnotherAccountClickListener(@NonNull PurchaseFromAnotherAccountCard card) {
            mCard = card;
        }

        @Override
        public void onClick(View v) {
            mCard.onPurchaseClicked(v);
        }
    }

    /**
     * When null, the primary button opens PremiumActivity instead.
     */
    private Runnable mClickListener;

    /**
     * Positive-button handler for showPurchaseDialog. It runs the given Runnable, or starts
     * PremiumActivity with the dialog's context when none was given.
     */
    public static class PurchaseFromAnotherAccountDialogListener implements DialogInterface.OnClickListener {

        private final Runnable mRunnable;
        private final Context mContext;

        public PurchaseFromAnotherAccountDialogListener(@Nullable Runnable runnable, @NonNull Context context) {
            mRunnable = runnable;
            mContext = context;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            onDialogPositive(mRunnable, mContext, dialog, which);
        }
    }

    /**
     * Does nothing itself. AlertDialog buttons dismiss the dialog on their own.
     */
    public static class PurchaseFromAnotherAccountCancelListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            onDialogNegative(dialog, which);
        }
    }

    /**
     * Posted rather than run directly, so the host removes the card on a later pass of the UI
     * message loop and not inside the plan callback or onResume.
     */
    public static class PurchaseFromAnotherAccountRunnable implements Runnable {

        private final PurchaseFromAnotherAccountCard mCard;

        public PurchaseFromAnotherAccountRunnable(PurchaseFromAnotherAccountCard card) {
            mCard = card;
        }

        @Override
        public void run() {
            mCard.requestRemoval();
        }
    }

    /**
     * Kept as one instance so removePlanListener in onPause finds the same object onResume added.
     */
    @NonNull
    private final VpnManager.PlanListener mAccountListener = new PurchaseFromAnotherAccountCallback(this);

    /**
     * Null until setHost receives a CardListener, and cleared in onDestroy. Removal requests are
     * dropped while it is null.
     */
    private CardListener mCardHost;
    private AccountSource mAccountSource;

    /**
     * Priority 2001 while isAvailable holds, otherwise -1. The check runs on every call, so a plan
     * change is picked up the next time it is asked.
     */
    public static CardRegistry.CardItem cardDescriptor = new CardRegistry.CardRuleBase(PurchaseFromAnotherAccountCard.class) {
        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.AlwaysVisible;
        }

        @Override
        public int getPriority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) { return PurchaseFromAnotherAccountCard.isAvailable() ? 2001 : -1;  }
    };

    public static CardFactory.CardProvider weightProvider = new CardFactory.BaseCardProvider(PurchaseFromAnotherAccountCard.class) {
        @Override
        public float getWeight(Context context, ReportActivity.ReportParams params) {
            return isAvailable() ? 0.5f : 0.0f;
        }
    };

    @Keep
    public PurchaseFromAnotherAccountCard(Context context) {
        super(context);
    }

    private static void onDialogPositive(Runnable clickListener, @NonNull Context context, DialogInterface dialog, int which) {
        if (clickListener != null) {
            clickListener.run();
        } else {
            PremiumActivity.start(context);
        }
    }

    private static void onDialogNegative(DialogInterface dialog, int which) {
    }

    /**
     * The three checks are read fresh on every call, with no cached result.
     */
    public static boolean isAvailable() {
        return PlanUtils.isDeluxeEnabled() &&
                VpnManager.PlanSnapshot.getCurrentPlanState().isFromOtherAccount() &&
                !VpnManager.getInstance().hasSubscriptionPlan();
    }

    /**
     * The host is checked here and again in requestRemoval, because onDestroy can clear it between
     * posting and running.
     */
    private void removeCardLater() {
        if (mCardHost != null) {
            post(new PurchaseFromAnotherAccountRunnable(this));
        }
    }

    private void requestRemoval() {
        if (mCardHost != null) {
            mCardHost.requestCardRemoval(this);
        }
    }

    /**
     * Shared by the plan listener and onResume: an unavailable card asks for removal, otherwise
     * its texts are redrawn.
     */
    private void updateCardState() {
        if (!isAvailable()) {
            removeCardLater();
        } else {
            updateViews();
        }
    }

    /**
     * Returns without showing anything when there is no plan snapshot, or when the plan state is
     * neither another Samsung nor another Google account. The Samsung variant falls back to the
     * Premium Plus icon and the default plan name when the snapshot lacks them.
     */
    public static void showPurchaseDialog(@NonNull Context context, @Nullable Runnable clickListener) {
        VpnManager.PlanSnapshot snapshot = VpnManager.getInstance().getPlanSnapshot();
        if (snapshot == null) {
            return;
        }


        final AlertDialog.Builder builder;
        int positiveButtonResId;

        int dialogIconColor = Colors.iconColor;
        int dialogIconSize = Dimens.iconSize;

        final VerificationState planState = snapshot.getPlanState();

        if (planState.isFromAnotherSamsungAccount()) {
            builder = new AlertDialog.Builder(context, ActivityUtils.DEFAULT_THEME);

            Drawable icon = snapshot.getPlanIcon();
            if (icon == null) {
                icon = PlanUtils.getPremiumPlusIcon(context, dialogIconSize, dialogIconColor);
            }
            builder.setIcon(icon);

            final String planName = snapshot.getPlanLabel();
            if (planName != null) {
                builder.setTitle(context.getString(Strings.samsungAccountTitle, planName));
            } else {
                builder.setTitle(context.getString(Strings.samsungAccountTitle, context.getString(Strings.defaultPlanName)));
            }

            // The message depends on whether SamsungAccountClient is available and, if it is, on
            // whether the device is a tablet.
            if (SamsungAccountClient.isAvailable()) {
                builder.setMessage(UiUtils.isTablet(context.getResources()) ? Strings.samsungAccountMessageTablet : Strings.samsungAccountMessagePhone);
            } else {
                builder.setMessage(Strings.samsungAccountMessage);
            }

            positiveButtonResId = Strings.samsungAccountButton;

        } else if (planState.isFromAnotherGoogleAccount()) {
            builder = new AlertDialog.Builder(context, ActivityUtils.DEFAULT_THEME);

            final Drawable dialogIcon = DrawableHelper.getTintedDrawable(context, PurchaseDialogs.alertThemeRes, dialogIconSize, dialogIconColor);
            builder.setIcon(dialogIcon);
            builder.setTitle(Strings.googleAccountTitle);

            // The "%s" placeholder is replaced by the current plan name, colored with the accent
            // color.
            SpannableStringBuilder sb = new SpannableStringBuilder(context.getString(Strings.googleAccountMessage));
            StringUtils.replacePlaceholder(sb, "%s", PlanUtils.getCurrentPlanName(), new ForegroundColorSpan(ContextCompat.getColor(context, Colors.accentColor)));
            builder.setMessage(sb);

            positiveButtonResId = Strings.googleAccountButton;

        } else {
            return;
        }

        builder.setPositiveButton(positiveButtonResId, new PurchaseFromAnotherAccountDialogListener(clickListener, context));
        builder.setNegativeButton(Strings.cancel, new PurchaseFromAnotherAccountCancelListener());
        builder.show();
    }

    /**
     * Logs the click before acting, so the event is recorded whichever action follows.
     */
    private void onPurchaseClicked(View v) {
        Analytics.logEvent(AnalyticsEvent.CARD_PURCHASE_FROM_ANOTHER_ACCOUNT_CLICKED);
        if (mClickListener != null) {
            mClickListener.run();
        } else PremiumActivity.start(v.getContext());
    }

    /**
     * Writes the same texts as showPurchaseDialog into the card's views. Without a snapshot, or
     * with a state matching neither account type, the views are left as they were.
     */
    private void updateViews() {

        int iconColor = Colors.iconColor;
        int iconSize = Dimens.iconSize;

        Drawable icon = null;
        String planName = null;
        VerificationState planState;

        // A forced account source (debug mode) overrides the current plan snapshot
        if (mAccountSource == AccountSource.FromGoogleAccount) {
            planState = VerificationState.FromAnotherGoogleAccount;
        } else if (mAccountSource == AccountSource.FromSamsungAccount) {
            planState = VerificationState.FromAnotherSamsungAccount;
            // In forced Samsung mode the title uses the current plan name and the icon stays null.
            planName = PlanUtils.getCurrentPlanName();
        } else {
            VpnManager.PlanSnapshot snapshot = VpnManager.getInstance().getPlanSnapshot();
            if (snapshot == null) {
                return;
            }

            icon = snapshot.getPlanIcon();
            planName = snapshot.getPlanLabel();
            planState = snapshot.getPlanState();
        }

        if (planState.isFromAnotherSamsungAccount()) {
            PlanUtils.setPlanIcon(iconView, icon, iconColor);

            if (planName != null) {
                titleView.setText(getContext().getString(Strings.samsungAccountTitle, planName));
            } else {
                titleView.setText(getContext().getString(Strings.samsungAccountTitle, getContext().getString(Strings.defaultPlanName)));
            }

            if (SamsungAccountClient.isAvailable()) {
                messageView.setText(UiUtils.isTablet(getResources()) ? Strings.samsungAccountMessageTablet : Strings.samsungAccountMessagePhone);
            } else {
                messageView.setText(Strings.samsungAccountMessage);
            }

            primaryButton.setText(Strings.samsungAccountButton);

        } else if (planState.isFromAnotherGoogleAccount()) {
            final Context context = getContext();
            iconView.setImageDrawable(DrawableHelper.getTintedDrawable(context, PurchaseDialogs.alertThemeRes, iconSize, iconColor));

            titleView.setText(Strings.googleAccountTitle);

            SpannableStringBuilder sb = new SpannableStringBuilder(getContext().getString(Strings.googleAccountMessage));
            StringUtils.replacePlaceholder(sb, "%s", PlanUtils.getCurrentPlanName(), new ForegroundColorSpan(ContextCompat.getColor(context, Colors.accentColor)));
            messageView.setText(sb);

            primaryButton.setText(Strings.googleAccountButton);
        }
    }

    private void setDebugMode(AccountSource accountSource) {
        mAccountSource = accountSource;
        updateViews();
    }

    /**
     * A host that is not a CardListener is ignored and the previous host is kept.
     */
    @Override
    public void setHost(Object host) {
        if (host instanceof CardListener) {
            mCardHost = (CardListener) host;
        }
    }

    /**
     * The click listener is attached before updateViews fills the texts. The display event is
     * logged on every call of initViews.
     */
    @Override
    protected void initViews() {
        super.initViews();

        applyPrimaryButtonStyle();
        setPrimaryButtonOnClickListener(new PurchaseFromAnotherAccountClickListener(this));

        updateViews();

        Analytics.logEvent(AnalyticsEvent.CARD_PURCHASE_FROM_ANOTHER_ACCOUNT_DISPLAYED);
    }

    /**
     * Clears the host so a removal still queued from removeCardLater becomes a no-op.
     */
    @Override
    public void onDestroy() {
        mCardHost = null;
    }

    @Override
    public void onPause() {
        VpnManager.getInstance().removePlanListener(mAccountListener);
    }

    /**
     * Listens before checking, so a plan change right after resume is still delivered.
     */
    @Override
    public void onResume() {
        VpnManager.getInstance().addPlanListener(mAccountListener);
        if (!isAvailable()) {
            removeCardLater();
        } else {
            updateViews();
        }
    }

    /**
     * Passing null restores the PremiumActivity default. This only affects the card's button, not
     * showPurchaseDialog, which takes its own Runnable.
     */
    public void setClickListener(Runnable listener) {
        mClickListener = listener;
    }
}
