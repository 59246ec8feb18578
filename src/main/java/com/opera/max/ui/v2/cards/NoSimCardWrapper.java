/*
 * Frame that shows a NoSimCard while TrafficPolicy reports no SIM and empties itself otherwise,
 * only when FeatureFlags.isSamsungGo is set. The constructors sync the state once. onResume
 * registers the TrafficPolicy listener and re-syncs, because changes made while paused are not
 * delivered, and onPause unregisters it.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.Keep;

import app.resources.DimenRes;

import com.opera.max.util.FeatureFlags;
import com.opera.max.web.TrafficPolicy;

public class NoSimCardWrapper extends FrameLayout implements CardHost {

    private final TrafficPolicy.NoSimCardCallback noSimListener;
    /**
     * Starts false, so when a SIM is present at construction nothing is added.
     */
    private boolean noSimShown;
    private NoSimCard noSimCard;

    @Keep
    public NoSimCardWrapper(Context context) {
        super(context);
        this.noSimListener = new NoSimCardReadyListener(this);
        this.checkFeatureAndUpdate();
    }

    public NoSimCardWrapper(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.noSimListener = new NoSimCardReadyListener(this);
        this.checkFeatureAndUpdate();
    }

    public static void refresh(NoSimCardWrapper cardWrapper) {
        cardWrapper.updateCard();
    }

    private void checkFeatureAndUpdate() {
        if (FeatureFlags.isSamsungGo) {
            this.updateCard();
        }
    }

    /**
     * Acts only when the no-SIM state differs from what is shown. The card is created once and
     * reused on later additions.
     */
    private void updateCard() {
        boolean noSim = TrafficPolicy.isNoSim();
        if (this.noSimShown != noSim) {
            this.noSimShown = noSim;
            if (this.noSimShown) {
                if (this.noSimCard == null) {
                    this.noSimCard = new NoSimCard(this.getContext());
                    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, natural height,
                    // with the card top margin above.
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -2);
                    layoutParams.setMargins(0, this.getResources().getDimensionPixelOffset(DimenRes.card_top_margin), 0, 0);
                    this.noSimCard.setLayoutParams(layoutParams);
                }
                this.addView(this.noSimCard);
            } else {
                // Removes every child of the frame, not just the card.
                this.removeAllViews();
            }
        }
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onPause() {
        if (FeatureFlags.isSamsungGo) {
            TrafficPolicy.getInstance().removeListener(this.noSimListener);
        }
    }

    @Override
    public void onResume() {
        if (FeatureFlags.isSamsungGo) {
            TrafficPolicy.getInstance().addListener(this.noSimListener);
            this.updateCard();
        }
    }

    @Override
    public void setHost(Object host) {
    }
}
