/*
 * Fills the savings panel of a FeatureInfoFragment with a toggle whose label follows
 * BlockingHelper.isActive, the bytes saved from the adapter's UsageSummary, and the counter date
 * text. q0 adds the header icon from blockingStats and shows a settings footer only when blocking
 * is on, the mode has settings and a package name is known. Clicks on the toggle and footer arrive
 * through the static entry points and go to BlockingHelper.
 */
package com.opera.max.webview;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import app.ui.ChartFormatter;
import app.ui.StringUtils;
import stats.UsageSummary;
import res.Layouts;
import attrs.SettingsClickListener;
import res.Strings;
import attrs.ToggleClickListener;
import res.ViewIds;

public class SavingsFragment extends FeatureInfoFragment {
    private TextView savedTextView;
    private TextView requestsTextView;

    /**
     * Entry points the click listeners use to reach the private handlers.
     */
    public static void onSettingsClick(SavingsFragment savingsFragment, View clickedView) {
        savingsFragment.openSettings(clickedView);
    }

    public static void onToggleClick(SavingsFragment savingsFragment, boolean enabled, View view) {
        savingsFragment.toggleEnabled(enabled, view);
    }

    /**
     * Opens settings for the mode's package through BlockingHelper, using the footer's context.
     */
    private void openSettings(View clickedView) {
        BlockingHelper.openSettings(this.footerView.getContext(), this.blockingStats,
                this.modeInfo.packageName);
    }

    /**
     * Passes the new state and blockingStats to BlockingHelper with the clicked view's context.
     */
    private void toggleEnabled(boolean enabled, View anchor) {
        BlockingHelper.setEnabled(anchor.getContext(), this.blockingStats, enabled);
    }

    public static Fragment newInstance() {
        return new SavingsFragment();
    }

    private void refreshRequests() {
        long counterTime = this.adapter.getLastUpdateTime();
        FeatureInfoFragment.setDateText(r(), this.requestsTextView, counterTime);
    }

    private void refreshSavings() {
        UsageSummary summary = this.adapter.getUsageSummary();
        // Without a summary the saved text is left as it was.
        if (summary != null) {
            long saved = summary.getSavedBytes();
            String savedString = getResources().getString(Strings.SAVED_FORMAT);
            SpannableStringBuilder valueString = new SpannableStringBuilder(savedString);
            // The %1$s placeholder is replaced by the saved bytes converted with toDisplayValue
            // and styled by ChartFormatter.
            StringUtils.replacePlaceholder(valueString, "%1$s",
                    ChartFormatter.formatValue(null, ChartFormatter.toDisplayValue(saved), false,
                            ChartFormatter.createStyle(0.9F, 0.8F)));
            this.savedTextView.setText(valueString);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            TextView action = (TextView) view.findViewById(ViewIds.ACTION_BUTTON);
            // The label and the flag given to ToggleClickListener both come from the active state
            // read when the view is created.
            boolean enabled = BlockingHelper.isActive(action.getContext());
            action.setText(enabled ? Strings.VPN_ON_TEXT : Strings.VPN_OFF_TEXT);
            action.setVisibility(View.VISIBLE);
            action.setOnClickListener(new ToggleClickListener(this, enabled));
            TextView description = (TextView) view.findViewById(ViewIds.DESCRIPTION);
            description.setText(Strings.REQUESTS_SUBTITLE);
            ViewGroup statsFrame = (ViewGroup) this.contentContainer.findViewById(ViewIds.STATS_CONTAINER);
            this.getLayoutInflater().inflate(Layouts.SAVINGS_LAYOUT, statsFrame, true);
            this.savedTextView = (TextView) statsFrame.findViewById(ViewIds.SAVED_TEXT);
            this.savedTextView.setVisibility(View.VISIBLE);
            this.requestsTextView = (TextView) statsFrame.findViewById(ViewIds.STATS_TEXT);
            return view;
        } else {
            throw new AssertionError("Base fragment view cannot be null");
        }
    }

    @Override
    public byte getFeatureType() {
        return 1;
    }

    @Override
    protected void onModesChanged() {
        refreshSavings();
    }

    @Override
    protected void refreshTotal() {
        refreshRequests();
    }

    @Override
    public void q0(Bundle savedInstanceState) {
        super.q0(savedInstanceState);
        AppCompatImageView iconView = (AppCompatImageView) this.contentContainer.findViewById(ViewIds.HEADER_ICON);
        Drawable iconDrawable = this.blockingStats.getIcon(r());
        iconView.setImageDrawable(iconDrawable);
        // Content and footer keep their base visibility unless blocking is on and the mode has
        // settings; the footer also needs a non-empty package name, because openSettings passes it
        // to BlockingHelper.
        boolean canOpenSettings = this.blockingStats.isBlocking() && this.modeInfo.hasSettings;
        if (canOpenSettings) {
            this.contentView.setVisibility(View.VISIBLE);
            if (!StringUtils.isEmpty(this.modeInfo.packageName)) {
                this.footerView.setVisibility(View.VISIBLE);
                this.footerView.setOnClickListener(new SettingsClickListener(this));
            }
        }
        // Both refreshes run after the header setup.
        refreshSavings();
        refreshRequests();
    }
}
