/*
 * Shows a dialog-style popup that advertises a VPN discount offer and keeps its views in step with
 * the current plan offer. showPopupIfEligible checks a stored settings flag and discount
 * availability, sets the flag, and commits the fragment under the "VpnDiscountPopup" tag that
 * dismissPopupIfShown also looks up. onCreateView builds the views, wires the close and upgrade
 * buttons, and calls bindOffer. If that succeeds it registers three listeners that all lead to
 * refreshPopup; otherwise it polls refreshPopup every 10 ms until binding succeeds. onDestroyView
 * reports popupState to analytics and removes the listeners.
 */
package com.opera.max.ui.dashboard;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Outline;
import android.os.Bundle;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import analytics.TrackedAction;
import app.dialogs.BaseDialogFragment;
import app.ui.listeners.ActivityHooks;
import res.Dimens;
import res.Ids;
import res.Layouts;
import res.Strings;
import resources.Styles;
import app.ui.ActivityUtils;
import com.opera.max.util.FeatureFlags;
import app.ui.StringUtils;
import app.ui.TintUtils;
import app.seldevo.PaymentsManager;
import app.seldevo.PlanUtils;
import app.seldevo.VpnManager;

import com.opera.max.ui.v2.cards.VpnDiscountCard;

public class VpnDiscountPopupFragment extends BaseDialogFragment {

    /**
     * This listener and the two below each just call refreshPopup. They are registered in
     * onCreateView only when the first bind succeeds, and are removed in onDestroyView.
     */
    private final PaymentsManager.PlanListener offerListener = new PaymentsManager.PlanListener() {
        @Override
        public void onChanged() {
            refreshPopup();
        }
    };

    private final VpnManager.PlanListener popupListener = new VpnManager.PlanListener() {
        @Override
        public void onPlanChanged() {
            refreshPopup();
        }
    };

    private final PromoStateStore.Callback eventListener = new PromoStateStore.Callback() {
        @Override
        public void run() {
            refreshPopup();
        }
    };

    /**
     * Tied to the VpnDiscount promo. bind and unbind attach and detach eventListener, so promo
     * state changes repaint the popup.
     */
    private final PromoStateStore.PromoTrigger promoTracker =
            PromoStateStore.PromoTrigger.of(PromoStateStore.Promo.VpnDiscount);

    /**
     * Read from the fragment arguments in onCreateView. In bindOffer it decides whether a default
     * offer is used when no offer is pending.
     */
    private boolean isPremiumUser;
    /**
     * The offer last painted into the views. bindOffer compares against it to skip repainting when
     * the offer is unchanged.
     */
    private PlanUtils.PlanOffer shownOffer;

    /**
     * The action onDestroyView reports. It stays PopupClosed for the close button or any other
     * dismissal; only onPopupClicked changes it.
     */
    private TrackedAction popupState = TrackedAction.PopupClosed;

    /**
     * Close-button handler. It leaves popupState unchanged, so the analytics event records a
     * close.
     */
    private void dismiss(View v) {
        dismiss();
    }

    private void onPopupClicked(View v) {
        // This must be set before dismiss() so that onDestroyView() tracks the click rather than the default
        // PopupClosed.
        popupState = TrackedAction.PopupClicked;
        dismiss();
        // The context comes from the clicked view, which is still held here after dismiss().
        PremiumActivity.start(v.getContext());
    }

    /**
     * Both conditions must hold. bindOffer also uses this for non-premium users, so if the promo
     * stops being new, their bind fails and polling goes on.
     */
    private static boolean isVpnDiscountAvailable() {
        return PromoStateStore.Promo.VpnDiscount.isNew() && VpnDiscountCard.isDiscountAvailable();
    }

    static void dismissPopupIfShown(FragmentActivity activity) {
        // Uses the same tag as showPopup. If no fragment is found, or it is not a DialogFragment,
        // nothing happens.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("VpnDiscountPopup");
        if (fragment instanceof DialogFragment)
            ((DialogFragment)fragment).dismiss();
    }

    private static void showPopup(FragmentActivity activity, boolean animate) {
        Fragment fragment;
        // Looking up the tag first keeps a second instance from being added while one is already
        // attached.
        if ((fragment = activity.getSupportFragmentManager().findFragmentByTag("VpnDiscountPopup")) == null) {
            fragment = new VpnDiscountPopupFragment();
            if (animate) {
                // The arguments written here by ActivityHooks.onRestore are read back in
                // onCreateView by ActivityHooks.canRestore to set isPremiumUser.
                Bundle bundle = new Bundle();
                ActivityHooks.onRestore(bundle);
                fragment.setArguments(bundle);
            }
            ActivityUtils.commitFragmentIfAllowed(activity.getSupportFragmentManager(), fragment, "VpnDiscountPopup");
        }
    }

    static boolean showPopupIfEligible(FragmentActivity activity) {
        // The flag is set before showPopup runs, so this returns true at most once per stored flag
        // even if the commit does not go through.
        if (!SettingsFacade.getSettings().vpnDiscountPopupShown.getValue() && isVpnDiscountAvailable()) {
            SettingsFacade.getSettings().vpnDiscountPopupShown.setValue(true);
            showPopup(activity, false);
            return true;
        }
        return false;
    }

    private void refreshPopup() {
        View view = getView();
        // getView() is null once the view is destroyed, which ends any pending polling chain.
        if (view != null) {
            if (!bindOffer(view))
                view.postDelayed(new Runnable() { // poll until the offer can be bound
                    @Override
                    public void run() {
                        refreshPopup();
                    }
                }, 10L);
        }
    }

    private boolean bindOffer(View view) {
        PlanUtils.PlanOffer planOffer;
        // Non-premium users need the discount to be available and an offer to be pending. Premium
        // users fall back to PlanOffer.createDefault(), so binding never fails for them.
        if (!isPremiumUser) {
            if (!isVpnDiscountAvailable())
                return false;
            planOffer = PlanUtils.getPendingOffer(); // can be null
        } else {
            planOffer = PlanUtils.getPendingOffer();
            if (planOffer == null) {
                planOffer = PlanUtils.PlanOffer.createDefault();
            }
        }

        // Only the non-premium branch can reach this with a null offer.
        if (planOffer == null)
            return false;

        // Views are repainted only when the offer differs from shownOffer, so repeated listener
        // calls with the same offer cost nothing.
        if (!PlanUtils.PlanOffer.areEqual(shownOffer, planOffer)) {
            shownOffer = planOffer;
            Context context = view.getContext();
            AppCompatImageView logoImage = (AppCompatImageView) view.findViewById(Ids.logo);
            AppCompatImageView iconImage = (AppCompatImageView) view.findViewById(Ids.icon);
            TextView titleText = (TextView) view.findViewById(Ids.title);
            TextView disclaimerText = (TextView) view.findViewById(Ids.disclaimer);
            View separatorView = view.findViewById(Ids.separator);
            TextView textText = (TextView) view.findViewById(Ids.text);
            TextView priceText = (TextView) view.findViewById(Ids.price);
            TextView getPlanText = (TextView) view.findViewById(Ids.get_plan);
            AppCompatImageView closeImage = (AppCompatImageView) view.findViewById(Ids.close);

            PlanUtils.PlanIcon planIcon = planOffer.getIcon();
            // The primary colour tints the logo-side elements, title, disclaimer, separator and
            // button; the secondary colour is used for the body text and price.
            int primaryColor = PlanUtils.PlanIcon.primaryColorOf(planIcon);
            int secondaryColor = PlanUtils.PlanIcon.secondaryColorOf(planIcon);

            PlanUtils.PlanIcon.applyTo(logoImage, planIcon);
            TintUtils.setImageTintColor(iconImage, primaryColor);
            titleText.setTextColor(primaryColor);
            disclaimerText.setTextColor(primaryColor);
            separatorView.setBackgroundColor(primaryColor);
            textText.setTextColor(secondaryColor);
            priceText.setTextColor(secondaryColor);
            TintUtils.setBackgroundTintColor(getPlanText, primaryColor);
            getPlanText.setTextColor(primaryColor);
            TintUtils.setImageTintColor(closeImage, primaryColor);

            // The title and the fallback disclaimer format opposite signs of max. For example,
            // with max 30 the title shows formatDiscount(-30), while Strings.discount_title
            // receives formatDiscount(30).
            String str = StringUtils.formatDiscount(-planOffer.max);
            titleText.setText(str);

            str = planOffer.getTitle();
            if (!StringUtils.isEmpty(str)) {
                disclaimerText.setText(str);
            } else {
                disclaimerText.setText(context.getString(Strings.discount_title, StringUtils.formatDiscount(planOffer.max)));
            }

            str = planOffer.getDescription();
            if (!StringUtils.isEmpty(str)) {
                textText.setText(str);
            } else {
                textText.setText(Strings.discount_text);
            }

            // The price row is hidden entirely when getHighlightedPrice returns null.
            CharSequence cs = PlanUtils.getHighlightedPrice(context, new TextAppearanceSpan(context, Styles.highlight_text_appearance));
            if (cs != null) {
                priceText.setVisibility(View.VISIBLE);
                priceText.setText(cs);
            } else {
                priceText.setVisibility(View.GONE);
            }
        }
        // Returns true even when the offer is unchanged, so callers treat the popup as bound and
        // stop polling.
        return true;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Touches outside the dialog do not dismiss it; only the buttons close it.
            dialog.setCanceledOnTouchOutside(false);
            Window window = dialog.getWindow();
            if (window != null)
                window.setWindowAnimations(Styles.popup_animation);
        }

        View view = inflater.inflate(Layouts.vpn_discount_popup, container, false);
        final View popup = view.findViewById(Ids.popup);
        final float cornerRadius = getResources().getDimension(Dimens.popup_corner_radius);
        // The outline is a rounded rectangle the size of the view, and clipToOutline clips the
        // popup's content to those corners.
        popup.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
            }
        });
        popup.setClipToOutline(true);

        view.findViewById(Ids.close).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss(v);
                    }
                });

        View upgradeView;
        // The feature flag picks which button starts the upgrade. The older upgrade view is made
        // visible explicitly, and both paths go to onPopupClicked.
        if (FeatureFlags.newLayoutEnabled) {
            upgradeView = view.findViewById(Ids.get_plan);
        } else {
            upgradeView = view.findViewById(Ids.upgrade);
            upgradeView.setVisibility(View.VISIBLE);
        }

        upgradeView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onPopupClicked(v);
                    }
                });

        // Bind the popup
        isPremiumUser = ActivityHooks.canRestore(getArguments());
        // Clearing shownOffer here means the first bind for this view is not skipped by a
        // comparison with an offer painted into an earlier view.
        shownOffer = null;
        if (bindOffer(view)) {
            PaymentsManager.getInstance().addPlanListener(offerListener);
            VpnManager.getInstance().addPlanListener(popupListener);
            promoTracker.bind(eventListener);
        } else {
            view.postDelayed(new Runnable() { // poll until the offer can be bound
                @Override
                public void run() {
                    refreshPopup();
                }
            }, 10L);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Sends one event per view destruction, carrying PopupClicked or the default PopupClosed.
        Analytics.track(AnalyticsEvent.VPN_DISCOUNT, popupState);
        shownOffer = null;

        promoTracker.unbind();
        VpnManager.getInstance().removePlanListener(popupListener);
        PaymentsManager.getInstance().removePlanListener(offerListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate so that the style and the popup_dialog theme apply before the dialog is
        // created.
        setStyle(2, Styles.popup_dialog);
    }
}
