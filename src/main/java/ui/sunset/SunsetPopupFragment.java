/*
 * Shows the sunset notice as a dialog fragment under the tag "SunsetPopup". show and
 * showFromSettings both go through showPopup, which adds the fragment only when none with that tag
 * exists; the settings route also fills the arguments that onCreateView reads into showUpgrade.
 * onCreateView sets up the dialog window, fills the link and message texts, wires the close button
 * and, when the web feature flag is on, registers a plan listener so the message is rebuilt on
 * each plan change. onDestroyView removes that listener and notifies a host activity that
 * implements OnPopupDismissListener.
 */
package ui.sunset;

import app.dialogs.BaseDialogFragment;
import app.resources.Raw;
import app.resources.ResourceIds;
import app.resources.ResourceIds3;
import app.resources.ResourceIds4;
import app.ui.ActivityUtils;
import app.ui.listeners.ActivityHooks;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.opera.max.ui.dashboard.PromoStateStore;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.ui.v2.cards.SubscriptionTextUtils;
import com.opera.max.util.FeatureFlags;
import com.opera.max.web.BoostManager;
import com.opera.max.web.PlanManager;

public class SunsetPopupFragment extends BaseDialogFragment {
    /**
     * One instance per fragment, so the same object that was added is the one removed in
     * onDestroyView.
     */
    private final PlanManager.PlanListener listener = new SunsetPopupCallback(this);
    /**
     * True only on the settings route; it changes the title text, the close behaviour and whether
     * the promo is marked as shown.
     */
    private boolean showUpgrade;

    /**
     * A host activity that implements this is told when the popup's view goes away, and also gets
     * the popup shown over the lock screen.
     */
    public interface OnPopupDismissListener {
        void onDismissed();
    }

    /**
     * Looks up the popup by the same tag showPopup uses; does nothing if none is showing.
     */
    public static void dismissPopup(FragmentActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("SunsetPopup");
        if (fragment instanceof androidx.fragment.app.DialogFragment) {
            ((androidx.fragment.app.DialogFragment)fragment).dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Touches outside the dialog do not cancel it.
            dialog.setCanceledOnTouchOutside(false);
            Window window = dialog.getWindow();
            if (window != null) {
                if (getActivity() instanceof OnPopupDismissListener) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                }
                window.setWindowAnimations(Raw.windowAnimations);
            }
        }

        // Only the settings route sets arguments, so a plain show leaves showUpgrade false.
        showUpgrade = ActivityHooks.canRestore(getArguments());

        View view = inflater.inflate(ResourceIds4.sunsetPopupLayout, container, false);
        // When not in portrait, the top and bottom spacers are made visible.
        if (!UiUtils.isPortrait(view.getResources().getConfiguration())) {
            view.findViewById(ResourceIds3.sunsetPopupSpaceTop).setVisibility(View.VISIBLE);
            view.findViewById(ResourceIds3.sunsetPopupSpaceBottom).setVisibility(View.VISIBLE);
        }

        View cardItem = view.findViewById(ResourceIds3.sunsetPopupCard);
        // The card's content is clipped to the shape of its background.
        cardItem.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        cardItem.setClipToOutline(true);
        TextView textView = (TextView)view.findViewById(ResourceIds3.sunsetPopupLink);
        SpannableStringBuilder linkText = buildLinkText(view.getContext());
        textView.setText(linkText);

        textView = (TextView)view.findViewById(ResourceIds3.sunsetPopupMessage);
        // The message gets LinkMovementMethod so the Play link that buildTitle may append can be
        // tapped.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        view.findViewById(ResourceIds3.sunsetPopupClose).setOnClickListener(new SunsetPopupClickListener(this));

        bindText(view);

        // Registration depends on the same flag that onDestroyView checks before removing the
        // listener.
        if (FeatureFlags.isWebFeatureEnabled()) {
            PlanManager mgr = PlanManager.getInstance();
            mgr.addPlanListener(listener);
        }

        // Opening the popup from settings does not count as a promo display.
        if (!showUpgrade) {
            PromoStateStore.Promo.MaxSunset.markDisplayed();
        }

        return view;
    }

    /**
     * Static bridges used by the listener classes to reach private instance methods.
     */
    public static void handleDismissClick(SunsetPopupFragment popup, View view) {
        popup.onCloseClicked(view);
    }

    public static void refreshPopup(SunsetPopupFragment popup) {
        popup.refreshText();
    }

    @Override
    public void onDestroyView() {
        // Cleanup runs after the base class has torn down the view, so refreshText called later
        // finds no view.
        super.onDestroyView();
        if (FeatureFlags.isWebFeatureEnabled()) {
            PlanManager mgr = PlanManager.getInstance();
            mgr.removePlanListener(listener);
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof OnPopupDismissListener) {
            ((OnPopupDismissListener)activity).onDismissed();
        }
    }

    /**
     * Picks the active or default message depending on BoostManager, appends the date in bold,
     * and, when the web feature is on and this is the settings route or the plan is premium or
     * above, adds a premium note and a Play link.
     */
    private static SpannableStringBuilder buildTitle(Context context, boolean showUpgrade) {
        SpannableStringBuilder builder = new SpannableStringBuilder();

        int resId = BoostManager.isActive()
                ? ResourceIds.sunsetMessageActive
                : ResourceIds.sunsetMessageDefault;
        builder.append(context.getString(resId));

        SubscriptionTextUtils.appendFormattedDate(builder,
                "%s",
                new StyleSpan(Typeface.BOLD));

        if (FeatureFlags.isWebFeatureEnabled()) {
            if (showUpgrade || PlanManager.getInstance().isPremiumOrAbove()) {
                builder.append(" ")
                        .append(context.getString(ResourceIds.sunsetPremiumNote));
                SubscriptionTextUtils.appendGooglePlayLink(builder, "%s", true);
            }
        }

        return builder;
    }

    /**
     * Link line text followed by the date in bold and underlined.
     */
    private static SpannableStringBuilder buildLinkText(Context context) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(context.getString(ResourceIds.sunsetLinkText));

        SubscriptionTextUtils.appendFormattedDate(builder,
                "%s",
                new StyleSpan(Typeface.BOLD),
                new UnderlineSpan());

        return builder;
    }

    private void onCloseClicked(View view) {
        // On the plain route with no active plan, the sunset card is shown before the popup
        // closes.
        if (!showUpgrade && !SubscriptionTextUtils.isPlanActive()) {
            SubscriptionTextUtils.showSunsetCard();
        }

        dismiss();
    }

    public static void show(FragmentActivity activity) {
        showPopup(activity, false);
    }

    public static void showFromSettings(FragmentActivity activity) {
        showPopup(activity, true);
    }

    private static void showPopup(FragmentActivity activity, boolean showUpgrade) {
        String tag = "SunsetPopup";

        // A popup that is already present is left alone, so repeated calls never stack dialogs.
        if (activity.getSupportFragmentManager().findFragmentByTag(tag) == null) {
            Fragment fragment = new SunsetPopupFragment();
            if (showUpgrade) {
                Bundle arg = new Bundle();
                // Marks the arguments so that onCreateView sets showUpgrade from them.
                ActivityHooks.onRestore(arg);
                fragment.setArguments(arg);
            }
            // The commit is left to ActivityUtils.commitFragmentIfAllowed, which decides whether
            // the transaction goes ahead.
            ActivityUtils.commitFragmentIfAllowed(activity.getSupportFragmentManager(), fragment, tag);
        }
    }

    private void refreshText() {
        // getView is null once the view is destroyed, so a late plan change has nothing to update.
        View view = getView();
        if (view != null) {
            bindText(view);
        }
    }

    /**
     * Shared by onCreateView and refreshText so the first draw and each refresh build the message
     * the same way.
     */
    private void bindText(View view) {
        ((TextView)view.findViewById(ResourceIds3.sunsetPopupMessage))
                .setText(buildTitle(view.getContext(), showUpgrade));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The style is set in onCreate because DialogFragment applies it when it creates the
        // dialog, which happens later.
        super.onCreate(savedInstanceState);
        // 2 is the no-frame dialog style
        setStyle(2, Raw.dialogStyle);
    }
}
