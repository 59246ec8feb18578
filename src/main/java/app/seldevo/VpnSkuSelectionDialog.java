/*
 * Shows a dialog that lists the subscription options of one plan, whose id arrives in the fragment
 * arguments, and passes the chosen option to the host activity. onCreateView inflates the layout
 * and calls bindPlans, which fills the header and adds one row per option through addMainPriceRow,
 * addPriceRowWithSavings and addRow. If no matching plan is found yet, a RefreshRunnable retries
 * the bind 10 ms later. The static bridge methods let the helper listener and runnable classes
 * reach the private handlers, and each selection path ends in applySelection.
 */
package app.seldevo;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.dialogs.BaseDialogFragment;
import res.Colors;
import res.Drawables;
import res.Ids;
import res.Layouts;
import res.Strings;
import resources.Styles;
import app.ui.ActivityUtils;
import app.ui.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * show and dismissIfShown both look the dialog up by the tag "VpnSkuSelectionDialog", so the two
 * strings must stay identical.
 */
public class VpnSkuSelectionDialog extends BaseDialogFragment {
    /**
     * Registered only after a successful bind in onCreateView, and removed in onDestroyView.
     */
    private final PaymentsManager.PlanListener subscriptionListener = new PlanCallbackForwarder(this);

    /**
     * The view is ignored; any click routed here only dismisses the dialog.
     */
    private void dismissOnClick(View v) {
        dismiss();
    }

    /**
     * selectVariant, notifyPlanSelected and notifySkuSelected are three entry points into
     * applySelection; the last two pass the product's subscriptionId as the SKU.
     */
    private void selectVariant(String planID, String sku) {
        applySelection(planID, sku);
    }

    private void notifyPlanSelected(String planID, SubscriptionProduct plan) {
        applySelection(planID, plan.subscriptionId);
    }

    private void notifySkuSelected(String planId, SubscriptionProduct plan) {
        applySelection(planId, plan.subscriptionId);
    }

    /**
     * Adds a new dialog only when none with this tag exists, so repeated calls while one is
     * present do nothing. The plan id travels in the arguments under "vpn.plan.id", which
     * bindPlans reads back.
     */
    static void show(FragmentActivity activity, String planId) {
        if (activity.getSupportFragmentManager().findFragmentByTag("VpnSkuSelectionDialog") == null) {
            Bundle bundle = new Bundle();
            bundle.putString("vpn.plan.id", planId);
            Fragment dialog = new VpnSkuSelectionDialog();
            dialog.setArguments(bundle);
            ActivityUtils.commitFragmentIfAllowed(activity.getSupportFragmentManager(),
                                                  dialog,
                                                  "VpnSkuSelectionDialog");
        }
    }

    /**
     * Takes the badge text and background from PlanUtils.getBadge, or hides the badge view with
     * GONE when the plan has no badge.
     */
    private static void bindPlanHeader(View container, SeldeVo plan) {
        TextView planBadgeView = container.findViewById(Ids.plan_badge);
        PlanUtils.PlanBadge planBadge = PlanUtils.getBadge(plan);
        if (planBadge != null) {
            planBadgeView.setVisibility(View.VISIBLE);
            planBadgeView.setBackgroundResource(planBadge.resId);
            planBadgeView.setText(planBadge.text);
        } else {
            planBadgeView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true once the plan named in the arguments is found and its rows are added. Returns
     * false when the arguments are missing, the id is empty, or nothing matches yet; callers treat
     * false as the signal to retry. Two sources are tried in order: the plan currently held, then
     * the visible plans.
     */
    private boolean bindPlans(View root) {
        LinearLayout plansLayout = root.findViewById(Ids.sku_list);
        // The list is cleared before any early return, so a failed bind leaves an empty list
        // instead of stale rows, and a rebind never duplicates rows.
        plansLayout.removeAllViews();
        Bundle arguments = getArguments();
        if (arguments != null) {
            String str = arguments.getString("vpn.plan.id");
            if (!StringUtils.isEmpty(str)) {
                AppCompatImageView imageView = root.findViewById(Ids.plan_icon);
                TextView textView = root.findViewById(Ids.title);
                TextView defaultTextView = root.findViewById(Ids.subtitle);
                Context context = root.getContext();
                // This flag is passed as the last argument to every price-formatting call below.
                boolean hasPendingPurchases = PaymentsManager.getInstance().hasPendingPurchases();
                // The icon tint stays plan_neutral in both branches; it is never changed.
                int color = Colors.plan_neutral;

                PaymentsManager.PlanState planState = PlanManager.instance().getPlan();
                // First source: the held plan, used only when its product matches the requested
                // id.
                if (planState != null && planState.getProduct().isPlan(str)) {
                    SeldeVo plan = planState.getProduct();
                    bindPlanHeader(root, plan);
                    PlanUtils.setPlanIcon(imageView, plan.getIconDrawable(), color);
                    textView.setText(plan.title);
                    bindPlanVisibility(root, plan);
                    defaultTextView.setText(plan.shortDescription);

                    // When the held SKU is known, it gets a status row first, and the loop below
                    // skips that SKU so it isn't listed twice. Example: with held SKU "a" and
                    // sorted options a, b, c, the list shows a status row for a, then savings rows
                    // for b and c.
                    String currentSku = planState.getSku();
                    if (currentSku != null)
                        addMainPriceRow(plansLayout,
                                        planState,
                                        hasPendingPurchases,
                                        new MessageRunnable(this, str, currentSku));

                    SubscriptionProduct defaultSubscription = plan.getDefaultSubscription();
                    for (SubscriptionProduct subscription : (List<SubscriptionProduct>) sortedPlans(plan)) {
                        if (!StringUtils.equals(subscription.subscriptionId, currentSku))
                            addPriceRowWithSavings(plansLayout,
                                                   subscription,
                                                   defaultSubscription,
                                                   hasPendingPurchases,
                                                   new PlanRunnable(this, str, subscription));
                    }

                    return true;
                }

                // Second source: the first visible plan that matches the id. The branch returns on
                // that match, so any later matches are ignored.
                Iterator<SeldeVo> iterator = PlanManager.instance().getVisiblePlans().iterator();
                while (iterator.hasNext()) {
                    SeldeVo i_plan = iterator.next();
                    if (!i_plan.isPlan(str))
                        continue;
                    bindPlanHeader(root, i_plan);
                    PlanUtils.setPlanIcon(imageView, i_plan.getIconDrawable(), color);
                    textView.setText(i_plan.title);
                    bindPlanVisibility(root, i_plan);
                    defaultTextView.setText(i_plan.shortDescription);

                    // An option whose subscriptionId equals the target plan's token gets a
                    // plan_pending row in the current-plan style instead of a savings row.
                    ProductState.ProductDetails targetPlan = PlanManager.instance().findTargetPlan();
                    SubscriptionProduct defaultSubscription = i_plan.getDefaultSubscription();
                    Iterator<SubscriptionProduct> iter = sortedPlans(i_plan).iterator();
                    while (iter.hasNext()) {
                        SubscriptionProduct subscription = iter.next();
                        // Every row in this branch uses a SelectSkuTask, so tapping it selects
                        // that option and dismisses the dialog.
                        SelectSkuTask task = new SelectSkuTask(this, str, subscription);
                        if (targetPlan != null && StringUtils.equals(targetPlan.getToken(),
                                                                subscription.subscriptionId))
                            addRow(plansLayout,
                                   PlanUtils.formatPrice(context,
                                                         PlanUtils.PriceFormat.PriceSlashDuration,
                                                         PlanManager.instance()
                                                                 .formatPrice(subscription, 1),
                                                         subscription.duration,
                                                         hasPendingPurchases),
                                   context.getString(Strings.plan_pending),
                                   Colors.plan_current,
                                   Drawables.ic_plan_pending,
                                   Drawables.bg_plan_current,
                                   task);
                        else
                            addPriceRowWithSavings(plansLayout,
                                                   subscription,
                                                   defaultSubscription,
                                                   hasPendingPurchases,
                                                   task);
                    }

                    return true;
                }
            }
        }
        // Reached when neither source matched; onCreateView and refreshPlansLater then schedule
        // another attempt.
        return false;
    }

    /**
     * Both scope views follow the plan's androidScope flag together: VISIBLE when it is true, GONE
     * when it is false.
     */
    private static void bindPlanVisibility(View view, SeldeVo plan) {
        View infoView = view.findViewById(Ids.scope_label);
        infoView.setVisibility(plan.androidScope ? View.VISIBLE : View.GONE);
        View summaryView = view.findViewById(Ids.scope_note);
        summaryView.setVisibility(plan.androidScope ? View.VISIBLE : View.GONE);
    }

    /**
     * Each of these static bridges only forwards its arguments to a private member, which lets the
     * separate listener and runnable classes reach the private handlers.
     */
    public static void selectPlan(VpnSkuSelectionDialog dialog, String planId,
                                  SubscriptionProduct itemSku) {
        dialog.notifyPlanSelected(planId, itemSku);
    }

    public static void selectSku(VpnSkuSelectionDialog dialog, String planId,
                                 SubscriptionProduct itemSku) {
        dialog.notifySkuSelected(planId, itemSku);
    }

    public static void selectOption(VpnSkuSelectionDialog dialog, String planId, String sku) {
        dialog.selectVariant(planId, sku);
    }

    public static void runOnClick(Runnable action, View view) {
        runClick(action, view);
    }

    public static void dismissFromView(VpnSkuSelectionDialog dialog, View view) {
        dialog.dismissOnClick(view);
    }

    public static void refreshPlans(VpnSkuSelectionDialog dialog) {
        dialog.refreshPlansLater();
    }

    /**
     * Builds the status row for the held plan from its code and billing period. The choice is made
     * in order. An active plan gets plan_active with the active icon. Otherwise, an auto-renewing
     * plan gets plan_renewing, with the inactive icon when hasSku() is true and the active icon
     * when it is false. Anything else gets plan_inactive in the neutral colour. Every case uses
     * the current-plan background and the same action.
     */
    private static void addMainPriceRow(LinearLayout plansContainer,
                                        PaymentsManager.PlanState planState, boolean showDeluxe,
                                        Runnable action) {
        String priceText;
        Context context = plansContainer.getContext();
        priceText = PlanUtils.formatPrice(context,
                                          PlanUtils.PriceFormat.PriceSlashDuration,
                                          planState.getCode(),
                                          planState.getBillingPeriod(),
                                          showDeluxe);
        if (planState.isActive())
            addRow(plansContainer,
                   priceText,
                   context.getString(Strings.plan_active),
                   Colors.plan_current,
                   Drawables.ic_plan_active,
                   Drawables.bg_plan_current,
                   action);
        else if (planState.isAutoRenew())
            if (planState.hasSku())
                addRow(plansContainer,
                       priceText,
                       context.getString(Strings.plan_renewing),
                       Colors.plan_current,
                       Drawables.ic_plan_inactive,
                       Drawables.bg_plan_current,
                       action);
            else
                addRow(plansContainer,
                       priceText,
                       context.getString(Strings.plan_renewing),
                       Colors.plan_current,
                       Drawables.ic_plan_active,
                       Drawables.bg_plan_current,
                       action);
        else
            addRow(plansContainer,
                   priceText,
                   context.getString(Strings.plan_inactive),
                   Colors.plan_neutral,
                   Drawables.ic_plan_inactive,
                   Drawables.bg_plan_current,
                   action);
    }

    /**
     * Adds a selectable option row. The subtitle stays null unless the option runs at least one
     * month and a default option exists. Example: for a 12-month option against a 1-month default
     * with savingsPercent 40, %1$s becomes the default's price from formatPriceFor with month
     * counts 1 and 12, struck through. %2$d becomes the formatted 40, in the discount colour and
     * text style.
     */
    private static void addPriceRowWithSavings(LinearLayout plansLayoutContainer,
                                               SubscriptionProduct subscription,
                                               SubscriptionProduct defaultSubscription,
                                               boolean showDeluxe, Runnable action) {
        Context context = plansLayoutContainer.getContext();
        String priceText = PlanUtils.formatPrice(context,
                                                 PlanUtils.PriceFormat.PriceSlashDuration,
                                                 PlanManager.instance()
                                                          .formatPrice(subscription, 1),
                                                 subscription.duration,
                                                 showDeluxe);
        CharSequence savingsText = null;
        // The default is matched by reference, so only the same object gets the
        // plan_default_option label, not an equal copy.
        if (subscription.duration.compareDuration(ProductState.SubscriptionPeriod.SD_1_month) >= 0 &&
            defaultSubscription != null)
            if (subscription == defaultSubscription) {
                savingsText = context.getString(Strings.plan_default_option);
            } else {
                int savingsPercent = PlanManager.instance()
                        .comparePrices(defaultSubscription, subscription);
                // A zero or negative result leaves savingsText null, so the row shows an empty
                // subtitle.
                if (savingsPercent > 0) {
                    SpannableStringBuilder spannableBuilder =
                            new SpannableStringBuilder(context.getString(Strings.plan_savings_format));
                    StringUtils.replacePlaceholder(spannableBuilder,
                                  "%1$s",
                                  PlanManager.instance()
                                          .formatPriceFor(defaultSubscription,
                                                          defaultSubscription.duration
                                                                  .monthCount(),
                                                          subscription.duration.monthCount()),
                                  new StrikethroughSpan());
                    StringUtils.replacePlaceholder(spannableBuilder,
                                  "%2$d",
                                  StringUtils.formatNumber(savingsPercent),
                                  new ForegroundColorSpan(ContextCompat.getColor(context,
                                                                                 Colors.plan_discount)),
                                  new TextAppearanceSpan(context, Styles.discount_text));
                    // Adds the discount colour and style to the one character at the index found
                    // in the finished text, which may come from the format string rather than from
                    // a placeholder. A negative index skips this step.
                    int percentIndex = com.opera.max.util.TextUtil.indexOfPercent(spannableBuilder.toString());
                    if (percentIndex >= 0) {
                        ForegroundColorSpan spanForeground = new ForegroundColorSpan(ContextCompat.getColor(context,
                                                                                                             Colors.plan_discount));
                        spannableBuilder.setSpan(spanForeground,
                                                 percentIndex,
                                                 percentIndex + 1,
                                                 Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        TextAppearanceSpan spanTextAppearance = new TextAppearanceSpan(context,
                                                                                       Styles.discount_text);
                        spannableBuilder.setSpan(spanTextAppearance,
                                                 percentIndex,
                                                 percentIndex + 1,
                                                 Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    savingsText = spannableBuilder;
                }
            }
        addRow(plansLayoutContainer,
               priceText,
               savingsText,
               Colors.plan_savings,
               Drawables.ic_plan_select,
               Drawables.bg_plan_option,
               action);
    }

    /**
     * Inflates one sku_row without attaching it, then sets title and subtitle and tints only the
     * subtitle with priceColor. It sets the button's image and background and appends the row.
     * Only the button, not the whole row, runs the action when clicked.
     */
    private static void addRow(LinearLayout container, String str1, CharSequence str2, int priceColor,
                               int button_res, int backgroundRes, Runnable action) {
        Context context = container.getContext();
        View rowView = LayoutInflater.from(context).inflate(Layouts.sku_row, container, false);
        TextView priceView = rowView.findViewById(Ids.title);
        priceView.setText(str1);
        TextView savingsView = rowView.findViewById(Ids.subtitle);
        savingsView.setText(str2);
        savingsView.setTextColor(ContextCompat.getColor(context, priceColor));
        AppCompatImageView buttonView = rowView.findViewById(Ids.select_button);
        buttonView.setImageResource(button_res);
        buttonView.setBackgroundResource(backgroundRes);
        buttonView.setOnClickListener(new RunnableClickListener(action));
        container.addView(rowView);
    }

    /**
     * Does nothing when no fragment has the tag or the fragment found is not a DialogFragment.
     */
    static void dismissIfShown(FragmentActivity activity) {
        Fragment dialogFragment =
                activity.getSupportFragmentManager().findFragmentByTag(
                        "VpnSkuSelectionDialog");
        if (dialogFragment instanceof DialogFragment)
            ((DialogFragment) dialogFragment).dismiss();
    }

    /**
     * The held SKU is passed on only when the held product matches this plan; otherwise null is
     * passed. The result is copied into a new ArrayList, so sorting never touches the list that
     * getVisibleSubscriptions returned. The copy is sorted by DURATION_ORDER only when
     * AdTiming.sortByDuration() is true; otherwise the returned order is kept.
     */
    private static List sortedPlans(SeldeVo plan) {
        PaymentsManager.PlanState planState = PlanManager.instance().getPlan();
        String sku = null;
        if (planState != null && plan.matches(planState.getProduct()))
            sku = planState.getSku();
        List list = new ArrayList(plan.getVisibleSubscriptions(sku));
        if (com.opera.max.util.AdTiming.sortByDuration()) {
            Collections.sort(list, SubscriptionProduct.DURATION_ORDER);
        }
        return list;
    }

    /**
     * The choice is forwarded only when the host activity implements PlanSelectListener and
     * findItemBySku finds an item. The dialog is dismissed in every case.
     */
    private void applySelection(String planId, String sku) {
        FragmentActivity parentActivity = getActivity();
        if (parentActivity instanceof PlanUtils.PlanSelectListener) {
            // The item is looked up by planId, not by sku; the sku is only passed on to
            // onPlanSelected.
            PlanUtils.PlanItem planItem = PlanUtils.findItemBySku(parentActivity, planId);
            if (planItem != null) {
                ((PlanUtils.PlanSelectListener) parentActivity).onPlanSelected(planItem, sku);
            }
        }
        dismiss();
    }

    private static void runClick(Runnable action, View view) {
        action.run();
    }

    /**
     * Each failed bind schedules another attempt 10 ms later. Retries stop once a bind succeeds or
     * getView() returns null.
     */
    private void refreshPlansLater() {
        View root = getView();
        if (root != null && !this.bindPlans(root)) {
            root.postDelayed(new RefreshRunnable(this), 10L);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        // Outside touches are set not to cancel the dialog, and the window gets a fixed gravity
        // and the dialog_animation style. Each step is skipped when the dialog or its window is
        // null.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(false);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setGravity(0x50);
                window.setWindowAnimations(Styles.dialog_animation);
            }
        }

        View view = inflater.inflate(Layouts.sku_selection_dialog, viewGroup, false);
        View btn = view.findViewById(Ids.close_button);
        btn.setOnClickListener(new ClickForwarder(this));
        // The listener is added only when this first bind succeeds. On failure, a RefreshRunnable
        // is posted on the new view to run after 10 ms.
        if (this.bindPlans(view)) {
            PaymentsManager.getInstance().addPlanListener(subscriptionListener);
        } else {
            view.postDelayed(new RefreshRunnable(this), 10L);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removal runs even when the listener was never added because the first bind failed.
        PaymentsManager.getInstance().removePlanListener(subscriptionListener);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The style must be set before the dialog is created, which is why this call is made in
        // onCreate and not in onCreateView.
        this.setStyle(DialogFragment.STYLE_NO_FRAME, Styles.dialog_theme);
    }
}
