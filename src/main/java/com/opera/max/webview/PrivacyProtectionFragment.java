/*
 * Fills the privacy panel of a FeatureInfoFragment with request counters and an enabled-state
 * icon. onCreateView sets up the action button with a PrivacyClickListener and inflates the stats
 * layout whose views the refreshes later write to. refreshCounts reads a TrafficStats2 from the
 * adapter and writes tracker, HTTP, TLS and total rows, using one set of counters and strings when
 * the feature is enabled and another when it is not. refreshIcon sets the date text and tints the
 * icon. Both refreshes use fields set in onCreateView, so that must run first.
 */
package com.opera.max.webview;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.ui.ActivityUtils;
import app.ui.StringUtils;
import stats.TrafficStats2;
import res.Colors;
import res.Drawables;
import res.Layouts;
import attrs.PrivacyClickListener;
import attrs.QuantityStrings;
import res.Strings;
import res.ViewIds;

public class PrivacyProtectionFragment extends FeatureInfoFragment {
    /**
     * Icon tints resolved once in onCreateView, for the enabled and disabled states.
     */
    private int activeIconColor;
    /**
     * Root for the stats row lookups; because inflate attaches to the stats frame, it holds that
     * frame itself.
     */
    private View statsContainer;
    private TextView statsText;
    private AppCompatImageView iconView2;
    private int inactiveIconColor;

    public static void onPrivacyClick(View clickedView, View anchor) {
        openPrivacyProtection(clickedView, anchor);
    }

    /**
     * Builds the OpenPrivacyProtection command intent for WebViewActivity and starts it with an
     * enter transition from the clicked view's context.
     */
    private static void openPrivacyProtection(View clickedView, View anchor) {
        Context context = clickedView.getContext();
        ActivityUtils.startActivityWithEnterTransition(context,
                WebViewActivity.WebViewCommand.OpenPrivacyProtection.createIntent(context));
    }

    public static Fragment newInstance() {
        return new PrivacyProtectionFragment();
    }

    private void setQuantityStats(
            int resId,
            int quantityRes,
            int textColorRes,
            long count,
            String placeholder,
            int colorRes
    ) {
        // Plural selection needs an int, so counts above Integer.MAX_VALUE are clamped:
        // 3,000,000,000 selects the form for 2,147,483,647, while the number shown still comes
        // from the full long.
        int intCount = (int) (count > Integer.MAX_VALUE ? Integer.MAX_VALUE : count);
        String formatString = getResources().getQuantityString(quantityRes, intCount);
        SpannableStringBuilder result = new SpannableStringBuilder();
        result.append(formatString);
        // The placeholder is replaced by the formatted count, coloured with colorRes, while the
        // rest of the row takes textColorRes.
        StringUtils.replacePlaceholder(result, placeholder,
                StringUtils.formatCount(count),
                new ForegroundColorSpan(ContextCompat.getColor(statsContainer.getContext(), colorRes)));
        TextView textView = (TextView) statsContainer.findViewById(resId);
        textView.setText(result);
        textView.setTextColor(ContextCompat.getColor(statsContainer.getContext(), textColorRes));
    }

    private void setPluralStats(int resId, int quantityRes, int textColorRes, long count, int colorRes) {
        setQuantityStats(resId, quantityRes, textColorRes, count, "%1$s", colorRes);
    }

    private void setStringStats(
            int resId,
            int singularStringRes,
            int pluralStringRes,
            int textColorRes,
            long count,
            int colorRes
    ) {
        // Only a count of exactly 1 picks the singular string; 0 and every larger count use the
        // plural one.
        String formatString = getResources().getString((count == 1) ? singularStringRes : pluralStringRes);
        SpannableStringBuilder result = new SpannableStringBuilder();
        result.append(formatString);
        StringUtils.replacePlaceholder(result, "%d",
                StringUtils.formatCount(count),
                new ForegroundColorSpan(ContextCompat.getColor(statsContainer.getContext(), colorRes)));
        TextView textView = (TextView) statsContainer.findViewById(resId);
        textView.setText(result);
        textView.setTextColor(ContextCompat.getColor(statsContainer.getContext(), textColorRes));
    }

    private void refreshCounts() {
        // With no stats yet, every row keeps its previous text.
        TrafficStats2 stats = this.adapter.getTrafficStats();
        int headerColor = Colors.HIGHLIGHT_COLOR;
        int textColor = Colors.TEXT_COLOR;
        if (stats != null) {
            // The enabled and disabled states read different counters
            if (this.featureSettings.isFeatureEnabled(getFeatureType())) {
                // Example for the enabled state: counters 5=2, 1=4, 3=10 and 11=7 make the rows
                // show 6, 10 and 7, and the total 23.
                long trackers = stats.getCount(5) + stats.getCount(1);
                setPluralStats(ViewIds.STATS_TRACKERS, QuantityStrings.TRACKERS_FIRST, textColor, trackers, headerColor);
                long httpCount = stats.getCount(3);
                setPluralStats(ViewIds.STATS_HTTP, QuantityStrings.HTTP_FIRST, textColor, httpCount, headerColor);
                long tlsCount = stats.getCount(11);
                setPluralStats(ViewIds.STATS_TLS, QuantityStrings.TLS_FIRST, textColor, tlsCount, headerColor);
                // The total re-reads the same four counters, so it always equals the sum of the
                // three rows above.
                int[] totals = new int[]{5, 1, 3, 11};
                long total = 0L;
                for (int total_action : totals) {
                    total += stats.getCount(total_action);
                }
                setPluralStats(ViewIds.STATS_TOTAL, QuantityStrings.TOTAL, Colors.HIGHLIGHT_COLOR, total, headerColor);
            } else {
                // The disabled state reads counters 6, 2, 4 and 12 with the second set of quantity
                // strings, and its total again sums exactly those four.
                long trackers = stats.getCount(6) + stats.getCount(2);
                setPluralStats(ViewIds.STATS_TRACKERS, QuantityStrings.TRACKERS_SECOND, textColor, trackers, headerColor);
                long httpCount = stats.getCount(4);
                setPluralStats(ViewIds.STATS_HTTP, QuantityStrings.HTTP_SECOND, textColor, httpCount, headerColor);
                long tlsCount = stats.getCount(12);
                setPluralStats(ViewIds.STATS_TLS, QuantityStrings.TLS_SECOND, textColor, tlsCount, headerColor);
                int[] totals = new int[]{6, 2, 4, 12};
                long total = 0L;
                for (int total_action : totals) {
                    total += stats.getCount(total_action);
                }
                // Here the total uses a singular and plural string pair instead of a quantity
                // string, so it follows the exactly-one rule of setStringStats.
                setStringStats(ViewIds.STATS_TOTAL, Strings.TOTAL_SINGULAR, Strings.TOTAL_PLURAL, Colors.HIGHLIGHT_COLOR, total, headerColor);
            }
        }
    }

    /**
     * Relies on statsText, iconView2 and the two tints set in onCreateView; both the icon image
     * and its tint follow isFeatureEnabled for this fragment's type.
     */
    private void refreshIcon() {
        long counterTime = this.adapter.getLastUpdateTime();
        FeatureInfoFragment.setDateText(r(), this.statsText, counterTime);
        boolean enabled = this.featureSettings.isFeatureEnabled(getFeatureType());
        this.iconView2.setImageResource(enabled ? Drawables.ACTIVE_ICON : Drawables.INACTIVE_ICON);
        int colorState = enabled ? this.activeIconColor : this.inactiveIconColor;
        this.iconView2.setColorFilter(colorState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            TextView action = (TextView) view.findViewById(ViewIds.ACTION_BUTTON);
            action.setText(Strings.PRIVACY_BUTTON_TEXT);
            action.setVisibility(View.VISIBLE);
            action.setOnClickListener(new PrivacyClickListener(view));
            TextView description = (TextView) view.findViewById(ViewIds.DESCRIPTION);
            description.setText(Strings.PRIVACY_SUBTITLE);
            ViewGroup statsFrame = (ViewGroup) this.contentContainer.findViewById(ViewIds.STATS_CONTAINER);
            // With attachToRoot true, inflate returns statsFrame, so statsContainer and the later
            // lookups all search that frame.
            this.statsContainer = this.getLayoutInflater().inflate(Layouts.STATS_LAYOUT, statsFrame, true);
            this.statsText = (TextView) statsFrame.findViewById(ViewIds.STATS_TEXT);
            this.activeIconColor = ContextCompat.getColor(action.getContext(), Colors.ACTIVE_ICON);
            this.inactiveIconColor = ContextCompat.getColor(action.getContext(), Colors.INACTIVE_ICON);
            this.iconView2 = (AppCompatImageView) statsFrame.findViewById(ViewIds.ICON);
            return view;
        } else {
            // Every view this class refreshes is looked up inside the base view, so a null one is
            // fatal.
            throw new AssertionError("Base fragment view cannot be null");
        }
    }

    @Override
    protected boolean isAvailable() {
        return false;
    }

    @Override
    public byte getFeatureType() {
        return 2;
    }

    @Override
    protected void refreshCount() {
        refreshCounts();
    }

    @Override
    protected void refreshTotal() {
        refreshIcon();
    }

    /**
     * Runs the base refresh first, then both of this class's refreshes.
     */
    @Override
    protected void refreshAll() {
        super.refreshAll();
        refreshIcon();
        refreshCounts();
    }

    @Override
    public void q0(Bundle savedInstanceState) {
        super.q0(savedInstanceState);
        refreshCounts();
        refreshIcon();
    }
}
