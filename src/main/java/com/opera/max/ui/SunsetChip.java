/*
 * A small banner view shows the end date from SunsetDate and opens SunsetPopupFragment when
 * tapped. The banner is visible only while SubscriptionTextUtils reports an active plan, unless
 * setForceVisible overrides that. A PlanChangeWatcher is started when the view is attached and
 * stopped when it is detached, so watching is tied to the window lifetime. Outside listener
 * classes reach the private logic through the static onChipClick and refreshVisibility.
 */
package com.opera.max.ui;

import res.Layouts;
import res.SunsetDate;
import res.ViewIds;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.fragment.app.FragmentActivity;

import app.ui.ActivityUtils;

import com.opera.max.ui.v2.cards.SubscriptionTextUtils;

import ui.sunset.SunsetChipClickListener;
import ui.sunset.SunsetChipCloseListener;
import ui.sunset.SunsetPopupFragment;

import java.text.DateFormat;

public class SunsetChip extends FrameLayout {
    private final SubscriptionTextUtils.PlanChangeWatcher vpnStateListener
            = new SubscriptionTextUtils.PlanChangeWatcher(
            new SunsetChipCloseListener(this));
    private TextView dateView;

    private boolean forceVisible;

    @Keep
    public SunsetChip(Context context) {
        super(context);
        init();
    }

    public SunsetChip(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        final LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        layoutInflater.inflate(Layouts.sunset_chip_layout, this, true);

        findViewById(ViewIds.sunset_chip_container)
                .setOnClickListener(new SunsetChipClickListener());
        // The date is formatted once, in the LONG style for the default locale. It is not
        // refreshed if the locale changes while the view exists.
        final String date = DateFormat.getDateInstance(DateFormat.LONG)
                .format(SunsetDate.get().getTime());
        dateView = (TextView) findViewById(ViewIds.sunset_date_text);
        dateView.setText(date);
    }

    private static void showVpnPreparation(View v) {
        final Activity activity = ActivityUtils.getActivity(v.getContext());
        // The popup is a fragment, so it is shown only when the host activity is a
        // FragmentActivity; any other host makes the tap do nothing.
        if (activity instanceof FragmentActivity) {
            SunsetPopupFragment.show((FragmentActivity) activity);
        }
    }

    private void updateVisibility() {
        // GONE rather than INVISIBLE, so a hidden chip takes up no layout space.
        setVisibility((forceVisible || SubscriptionTextUtils.isPlanActive())
                ? View.VISIBLE
                : View.GONE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        vpnStateListener.startWatching();
        updateVisibility();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stopping the watcher here keeps it from holding onto a detached view.
        vpnStateListener.stopWatching();
    }

    public void setForceVisible(boolean forceVisible) {
        if (this.forceVisible != forceVisible) {
            this.forceVisible = forceVisible;
            // While the view is detached only the flag is stored, because onAttachedToWindow
            // recomputes visibility anyway.
            if (isAttachedToWindow()) {
                updateVisibility();
            }
        }
    }

    public void setTextScalingEnabled(boolean textScalingEnabled) {
        // SP makes the 13-unit size follow the user's font scale, while DIP keeps it fixed.
        // dateView is always set, since both constructors call init().
        final int textScalingType = textScalingEnabled
                ? TypedValue.COMPLEX_UNIT_SP
                : TypedValue.COMPLEX_UNIT_DIP;
        dateView.setTextSize(textScalingType, 13);
    }

    public static void onChipClick(View v) {
        showVpnPreparation(v);
    }

    public static void refreshVisibility(SunsetChip chip) {
        chip.updateVisibility();
    }
}
