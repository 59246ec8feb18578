package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Keep;

import com.opera.max.ads.AdManager;
import com.opera.max.ads.NativeAd;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.web.ConnectivityMonitor;

/**
 * A card with one native ad, big or skinny, on the home screen and on the report screens. It is
 * offered only on Wi-Fi while its source has an ad ready, and asks its host to remove it when the
 * ad is gone.
 */
public class AdCard extends NativeAdFrame implements CardHost {
    /** The ad's layout type: 1 big, 2 skinny. */
    private static final int TYPE_BIG = 1;
    private static final int TYPE_SKINNY = 2;

    public static CardRegistry.CardItem factory = new HomeRule(TYPE_BIG, CardRegistry.CardCategory.Ad);
    public static CardRegistry.CardItem skinnyFactory = new HomeRule(TYPE_SKINNY, CardRegistry.CardCategory.AdSkinny);
    public static CardFactory.CardProvider adBigProvider = new ReportProvider(TYPE_BIG, false);
    public static CardFactory.CardProvider adSkinnyProvider = new ReportProvider(TYPE_SKINNY, false);
    public static CardFactory.CardProvider addTimeAdBigProvider = new ReportProvider(TYPE_BIG, true);
    public static CardFactory.CardProvider addTimeAdSkinnyProvider = new ReportProvider(TYPE_SKINNY, true);

    private AdManager manager;
    private int type = TYPE_BIG;
    private CardListener host;

    @Keep
    public AdCard(Context context) {
        super(context);
    }

    public AdCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Takes the next ad of the manager at once, in the given layout type.
     */
    void bind(AdManager manager, int type) {
        this.manager = manager;
        this.type = type;
        dropAd();
        NativeAd next = manager.takeAd(0);
        if (next != null) {
            showAd(next, type, null);
        }
    }

    @Override
    public void setHost(Object host) {
        this.host = host instanceof CardListener ? (CardListener) host : null;
    }

    /**
     * An expired ad is replaced by the next one; with none left the card asks to be removed.
     */
    @Override
    public void onResume() {
        if (manager != null && (getAd() == null || getAd().isExpired())) {
            bind(manager, type);
            if (getAd() == null && host != null) {
                host.requestCardRemoval(this);
            }
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
        dropAd();
        host = null;
    }

    /**
     * While a rewarded ad shows, readies the ad of the add-time report that follows it, as that
     * report's provider prepares it: skinny when the report puts the skinny card on top, else big.
     */
    public static void show(Context context, boolean skinny) {
        hasReadyAd(context, ((ReportProvider) (skinny ? addTimeAdSkinnyProvider : addTimeAdBigProvider)).getManager());
    }

    /**
     * On Wi-Fi, with the source loaded and available, keeps one ad preloaded; true when one is
     * ready.
     */
    private static boolean hasReadyAd(Context context, AdManager manager) {
        if (!ConnectivityMonitor.getInstance(context).isWifiConnected() || !manager.isLoaded() || !manager.isAvailable()) {
            return false;
        }
        manager.setPreloadCount(1);
        return manager.getAdView(0) != null;
    }

    /**
     * Home-screen rule: priority 0 while an ad is ready, else hidden.
     */
    private static class HomeRule extends CardRegistry.CardRuleBase {
        private final int type;
        private final CardRegistry.CardCategory category;

        HomeRule(int type, CardRegistry.CardCategory category) {
            super(AdCard.class);
            this.type = type;
            this.category = category;
        }

        private AdManager getManager() {
            return AdManager.getInstance(AdManager.AdSource.HomeScreenCarousel1);
        }

        @Override
        public int getPriority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            return hasReadyAd(context, getManager()) ? 0 : -1;
        }

        @Override
        public boolean isAvailable(Context context, CardRegistry.CardState cardState) {
            return hasReadyAd(context, getManager());
        }

        @Override
        public void bind(View view, CardRegistry.CardState cardState) {
            ((AdCard) view).bind(getManager(), type);
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return category;
        }
    }

    /**
     * Report-screen provider for the boost result or, with addTime, the add-time result. Like the
     * carousel, the top position weighs 3.0 and the normal one 0.75; the report's skinny position
     * places the skinny card.
     */
    private static class ReportProvider extends CardFactory.BaseCardProvider {
        private final int type;
        private final boolean addTimeResult;

        ReportProvider(int type, boolean addTime) {
            super(AdCard.class);
            this.type = type;
            this.addTimeResult = addTime;
        }

        private AdManager getManager() {
            return AdManager.getInstance(addTimeResult ? AdManager.AdSource.AddTimeResultCarousel1 : AdManager.AdSource.BoostResult);
        }

        /**
         * Null when the report is of the other format, so this provider does not serve it.
         */
        private ReportActivity.AdPosition getAdPosition(ReportActivity.ReportParams params) {
            boolean addTime = params.format == ReportActivity.ResultFormat.AddTime || params.format == ReportActivity.ResultFormat.AddTimeAnimate;
            if (addTime != addTimeResult) {
                return null;
            }
            return type == TYPE_SKINNY ? params.skinnyAdPosition : params.adPosition;
        }

        @Override
        public float getWeight(Context context, ReportActivity.ReportParams params) {
            ReportActivity.AdPosition position = getAdPosition(params);
            if (position != null && hasReadyAd(context, getManager())) {
                return position == ReportActivity.AdPosition.Top ? 3.0F : 0.75F;
            }
            return 0.0F;
        }

        @Override
        public void bindView(View view, ReportActivity.ReportParams params) {
            ((AdCard) view).bind(getManager(), type);
        }

        @Override
        public void prepare(Context context, ReportActivity.ReportParams params) {
            if (getAdPosition(params) != null) {
                hasReadyAd(context, getManager());
            }
        }
    }
}
