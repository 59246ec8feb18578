/*
 * Container that shows a private DNS warning card only while the system DNS monitor reports a
 * pause, creating the card on first need and afterwards only toggling its visibility. It listens
 * for DNS changes between onResume and onPause, and re-reads the paused state on each resume and
 * through the static refreshWrapper hook.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Keep;

import com.opera.max.global.R;
import com.opera.max.vpn.SystemDnsMonitor;

public class PrivateDnsPausedWarningCardWrapper extends FrameLayout implements CardHost {
    private PrivateDnsPausedWarningCard warningCard;
    private final SystemDnsMonitor.DnsChangeListener dnsListener =
            new PrivateDnsPausedWrapperMonitorCallback(this);

    @Keep
    public PrivateDnsPausedWarningCardWrapper(Context context) {
        super(context);
    }

    public PrivateDnsPausedWarningCardWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setHost(Object hostObject) {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onPause() {
        // Unregisters on pause so DNS callbacks reach the wrapper only while it is resumed.
        SystemDnsMonitor.getInstance().removeListener(dnsListener);
    }

    @Override
    public void onResume() {
        SystemDnsMonitor.getInstance().addListener(dnsListener);
        // Re-reads the state on resume, because changes made while the listener was removed were
        // never delivered.
        refreshWarningVisibility();
    }

    public static void refreshWrapper(PrivateDnsPausedWarningCardWrapper wrapper) {
        wrapper.refreshWarningVisibility();
    }

    /**
     * Creates the card lazily, full width with a top margin, and reuses it afterwards. Hiding only
     * sets GONE, so the card stays attached for the next pause.
     */
    private void setWarningShown(boolean show) {
        if (show) {
            if (warningCard == null) {
                warningCard = new PrivateDnsPausedWarningCard(getContext());

                LayoutParams layoutParams = new LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                int dimension = getResources().getDimensionPixelOffset(R.dimen.v_global_warning_margin_top);
                layoutParams.setMargins(0, dimension, 0, 0);

                warningCard.setLayoutParams(layoutParams);

                addView(warningCard);
            }
            warningCard.setVisibility(VISIBLE);
        } else if (warningCard != null) {
            warningCard.setVisibility(GONE);
        }
    }

    private void refreshWarningVisibility() {
        boolean dnsPaused = SystemDnsMonitor.getInstance().isPaused();
        setWarningShown(dnsPaused);
    }
}
