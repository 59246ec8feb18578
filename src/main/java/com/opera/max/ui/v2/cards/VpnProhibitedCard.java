/*
 * A warning card shown while VpnMonitor reports VPN as prohibited. Its rules give priority 1000 or
 * weight 2 in that state, and -1 or 0 otherwise. On each resume it checks the prohibition: if the
 * prohibition has lifted it posts a removal runnable through the host, and otherwise it listens to
 * VpnMonitor until paused. checkProhibition lets callers rerun the same check.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;

import androidx.annotation.Keep;

import app.resources.ColorRes;
import resources.DrawableRes;
import resources.StringRes;
import com.opera.max.ui.dashboard.ReportActivity.ReportParams;
import com.opera.max.ui.v2.cards.CardRegistry.CardCategory;
import com.opera.max.ui.v2.cards.CardRegistry.CardContext;
import com.opera.max.ui.v2.cards.CardRegistry.CardItem;
import com.opera.max.ui.v2.cards.CardRegistry.CardRuleBase;
import com.opera.max.ui.v2.cards.CardRegistry.CardState;
import com.opera.max.ui.v2.cards.CardFactory.BaseCardProvider;
import com.opera.max.ui.v2.cards.CardFactory.CardProvider;
import com.opera.max.web.VpnMonitor;

/**
 * Shown while VPN is prohibited - displays a small warning
 */
public class VpnProhibitedCard
        extends BaseCard
        implements CardHost {

    public static CardItem visibilityRule = new CardRuleBase(VpnProhibitedCard.class){
        @Override
        public CardCategory getCategory() {
            return CardCategory.AlwaysVisible;
        }

        @Override
        public int getPriority(Context context, CardState cardState, CardContext cardContext) {
            VpnMonitor monitor = VpnMonitor.getInstance(context);
            if (monitor.isProhibited()) {
                return 1000;
            }

            return -1;
        }

    };

    public static CardProvider priorityRule = new BaseCardProvider(VpnProhibitedCard.class) {
        @Override
        public float getWeight(Context context, ReportParams reportParams) {
            VpnMonitor monitor = VpnMonitor.getInstance(context);
            return monitor.isProhibited() ? 2 : 0;
        }
    };

    /**
     * True only between the addListener call in onResume and the matching removal in onPause, so
     * onPause never removes a listener that was not added.
     */
    private boolean listening;

    private VpnMonitor prohibitionManager;
    private CardListener cardHost;

    @Keep
    public VpnProhibitedCard(Context context) {
        super(context);
    }

    public static void onRequestRemoval(VpnProhibitedCard card) {
        card.requestRemoval();
    }

    public static boolean checkProhibition(VpnProhibitedCard card) {
        return card.checkAndRemove();
    }

    @Override
    protected void initViews() {
        super.initViews();
        // onResume and checkAndRemove use this field, so it must be set before either of them
        // runs.
        this.prohibitionManager = VpnMonitor.getInstance(getContext());
        iconView.setImageResource(DrawableRes.prohibitedIcon);
        setIconTint(ColorRes.prohibitedTint);
        titleView.setText(StringRes.vpnProhibitedTitle);
        messageView.setText(StringRes.vpnProhibitedMessage);
    }

    /**
     * Final, so the instance added in onResume is the one removed in onPause.
     */
    private final VpnMonitor.ProhibitionListener prohibitionListener = new VpnProhibitedCardCallback(this);

    @Override
    public void setHost(Object host) {
        if (host instanceof CardListener) {
            cardHost = (CardListener) host;
        }
    }

    @Override
    public void onResume() {
        // When the prohibition has already lifted, removal is posted and no listener is added.
        if (!checkAndRemove()) {
            prohibitionManager.addListener(prohibitionListener);
            listening = true;
        }
    }

    @Override
    public void onPause() {
        if (listening) {
            prohibitionManager.removeListener(prohibitionListener);
            listening = false;
        }
    }

    @Override
    public void onDestroy() {
        cardHost = null;
    }

    private void requestRemoval() {
        CardListener host = this.cardHost;
        if (host != null) {
            host.requestCardRemoval(this);
        }
    }

    /**
     * Returns true whenever the prohibition has lifted, even when no host is attached and
     * postRemoval posts nothing.
     */
    private boolean checkAndRemove() {
        if (!prohibitionManager.isProhibited()) {
            postRemoval();
            return true;
        }
        return false;
    }

    private void postRemoval() {
        // Skips posting when no host is attached, for example after onDestroy.
        if (this.cardHost != null) {
            post(new VpnProhibitedCardRunnable(this));
        }
    }
}
