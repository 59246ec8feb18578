/*
 * Frame that holds an AndroidPrivateDnsCard and shows it only while the system DNS monitor reports
 * private DNS enabled and the web connection manager reports the current connection active.
 * onResume registers a DNS listener and a web state listener and then recomputes visibility, and
 * onPause unregisters both. The card is created on the first show and added once. After that it is
 * only switched between visible and gone, never removed.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Keep;

import com.opera.max.vpn.SystemDnsMonitor;
import com.opera.max.web.WebConnectionManager;

import res.Dimens;

public class AndroidPrivateDnsCardWrapper extends FrameLayout implements CardHost {
    private AndroidPrivateDnsCard card;
    /**
     * Registered only between onResume and onPause, so changes while paused are missed until the
     * next resume recomputes.
     */
    private final SystemDnsMonitor.DnsChangeListener dnsListener = new AndroidPrivateDnsCardListener(this);
    /**
     * Recomputes visibility whenever the web connection manager reports an active-state change.
     */
    private final WebConnectionManager.StateListener webListener = new WebConnectionManager.StateAdapter() {
        @Override
        public void onActiveChanged(boolean active) {
            AndroidPrivateDnsCardWrapper.this.updateVisibility();
        }
    };

    @Override
    public void setHost(Object host) {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onPause() {
        WebConnectionManager.ensureInstance(getContext()).removeListener(this.webListener);
        SystemDnsMonitor.getInstance().removeListener(this.dnsListener);
    }

    @Override
    public void onResume() {
        SystemDnsMonitor.getInstance().addListener(this.dnsListener);
        WebConnectionManager.ensureInstance(getContext()).addListener(this.webListener);
        // Called after registering, so a DNS or connection change that happened while paused is
        // still reflected at once.
        updateVisibility();
    }

    @Keep
    public AndroidPrivateDnsCardWrapper(Context context) {
        super(context);
    }

    public AndroidPrivateDnsCardWrapper(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Static hook that forces a visibility recompute on the given wrapper.
     */
    public static void requestUpdate(AndroidPrivateDnsCardWrapper wrapper) {
        wrapper.updateVisibility();
    }

    private void setCardVisible(boolean visible) {
        if (visible) {
            // Lazy creation: the card is built and added only the first time it must be visible,
            // so a wrapper that never shows never inflates it.
            if (this.card == null) {
                AndroidPrivateDnsCard newCard = new AndroidPrivateDnsCard(getContext());
                this.card = newCard;
                // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height; the top margin
                // separates the card from what sits above it.
                ViewGroup.MarginLayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -2);
                layoutParams.setMargins(0, getResources().getDimensionPixelOffset(Dimens.card_top_margin), 0, 0);
                newCard.setLayoutParams(layoutParams);
                addView(this.card);
            }
            // 0 is View.VISIBLE and is set on every call, which also undoes an earlier GONE.
            this.card.setVisibility(0);
        } else {
            AndroidPrivateDnsCard currentCard = this.card;
            if (currentCard != null) {
                // Hiding before the card exists does nothing; it is not created just to be hidden.
                currentCard.setVisibility(8);
            }
        }
    }

    private void updateVisibility() {
        // Both conditions must hold; for example, private DNS on but the connection inactive hides
        // the card.
        setCardVisible(SystemDnsMonitor.getInstance().isPrivateDnsEnabled() && WebConnectionManager.ensureInstance(getContext()).isCurrentActive());
    }
}
