/*
 * Shows up to three ad cards side by side in a horizontally scrolling row, and defines two card
 * sources that decide when that row appears. The readiness of each CarouselAd drives
 * updateVisibility, which shows or hides cards, sizes them to the screen and schedules scrollTask
 * to bring one part of the row into view. onResume moves that target on after a long enough idle
 * period. Layout transitions count themselves in pendingChanges so that scrolling waits for them.
 * HomeCarouselRule and ResultCarouselProvider each hold three AdManagers, check Wi-Fi and manager
 * state, and hand the managers to the view through bindAds.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.annotation.Keep;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;
import androidx.transition.TransitionManager;

import com.opera.max.ads.AdManager;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.util.LooperTask;
import com.opera.max.web.ConnectivityMonitor;

import app.resources.DimenRes;
import res.LayoutIds;
import res.ViewIds;
import app.ui.ActivityUtils;

public class AdCardCarousel extends FrameLayout implements CardHost {
    /**
     * Delay of an automatic scroll that onResume schedules after an idle period;
     * INITIAL_SCROLL_DELAY is used instead right after the set of visible cards changes.
     */
    private static final long SCROLL_DELAY = 700;
    private static final long INITIAL_SCROLL_DELAY = 350;
    /**
     * How often scrollTask checks again while a layout transition is still running.
     */
    private static final long UPDATE_INTERVAL = 100;
    /**
     * Minimum milliseconds since the last scroll or interaction before onResume moves the row to
     * its next position.
     */
    private static final long IDLE_DELAY = 2500;
    /**
     * Each card gets this fraction of the row width left after paddings and gaps: SIDE_WIDTH when
     * three cards show, SIDE_WIDTH_REALTIME when two show. Either way the cards together are wider
     * than the screen, so the row must scroll.
     */
    private static final float SIDE_WIDTH = 0.8f;
    private static final float SIDE_WIDTH_REALTIME = 0.82f;
    private HorizontalScrollView scrollView;
    private ViewGroup container;

    /**
     * resultCarouselProvider is built with addTime false, so it serves only results whose format
     * is neither AddTime nor AddTimeAnimate.
     */
    public static CardRegistry.CardItem homeCarouselItem = new HomeCarouselRule();
    public static CardFactory.CardProvider resultCarouselProvider = new ResultCarouselProvider(false);

    /**
     * Exactly three slots, filled from the inflated layout in init; every loop below assumes all
     * three are non-null.
     */
    private final CarouselAd[] ads = new CarouselAd[3];
    /**
     * One AutoTransition shared by every visibility change, so providerListener sees the start and
     * end of each run.
     */
    private final Transition selectedProvider = new AutoTransition();
    private boolean resumed;
    // Counts layout changes still running; the scroll task waits until none remain.
    private int pendingChanges;

    /**
     * A transition's start raises pendingChanges and its end lowers it. The two must pair up, or
     * the scroll task keeps re-posting itself every 100 ms.
     */
    private final Transition.TransitionListener providerListener = new TransitionListenerAdapter() {
        @Override
        public void onTransitionStart(Transition provider) {
            pendingChanges++;
        }

        @Override
        public void onTransitionEnd(Transition provider) {
            pendingChanges--;
        }
    };

    private CardListener listener;
    private int edgePadding;
    private int cardGap;
    private int screenWidth;
    // Which part of the row the scroll task brings into view.
    private int alignment;
    // Time of the last scroll or interaction; 0 after a layout change, -1 while an automatic scroll is scheduled.
    private long lastScrollTime;

    private static long getNow() {
        return SystemClock.elapsedRealtime();
    }

    private int getNumVisible() {
        int count = 0;
        for (CarouselAd ad : ads) {
            if (ad.getVisibility() == VISIBLE) {
                count++;
            }
        }
        return count;
    }

    /**
     * Card width in pixels. One card fills the screen minus both edge paddings; two or three take
     * a fraction of what is left after paddings and gaps. Example with screenWidth 1080,
     * edgePadding 40 and cardGap 30: one card gives 1000, two give (1080-80-30)*0.82 = 795, three
     * give (1080-80-60)*0.8 = 752. Zero would fall into the three-card branch, but callers pass
     * only one or more.
     */
    private int computeCardWidth(int numVisible) {
        int width;
        if (numVisible == 1) {
            width = screenWidth - (edgePadding * 2);
        } else if (numVisible == 2) {
            width = (int)((screenWidth - (edgePadding * 2) - cardGap) * SIDE_WIDTH_REALTIME);
        } else {
            width = (int)((screenWidth - (edgePadding * 2) - (cardGap * 2)) * SIDE_WIDTH);
        }
        return width;
    }

    /**
     * Scrolls the row to the part that alignment names, but first waits in 100 ms steps while any
     * transition runs, so container widths are read only after layout settles. With three cards, 0
     * is the start, 2 the end and any other value the middle. With two cards, 1 is the end and any
     * other value the start. With zero or one card it does nothing and leaves lastScrollTime
     * unchanged.
     */
    private final LooperTask scrollTask = new LooperTask() {
        @Override
        protected void runTask() {
            if (pendingChanges > 0) {
                schedule(UPDATE_INTERVAL);
                return;
            }
            int numVisible = getNumVisible();
            if (numVisible == 3) {
                int scrollX;
                if (alignment == 0) {
                    scrollX = 0;
                } else if (alignment == 2) {
                    // Largest scroll offset: a 2400 px row in a 1080 px view gives 1320, and the
                    // middle case uses half of that, 660.
                    scrollX = container.getWidth() - scrollView.getWidth();
                } else {
                    scrollX = (container.getWidth() - scrollView.getWidth()) / 2;
                }
                scrollView.smoothScrollTo(scrollX, 0);
                // Recording the time ends the -1 "scheduled" state, so onResume measures idle time
                // from this scroll.
                lastScrollTime = getNow();
            } else if (numVisible == 2) {
                int scrollX = 0;
                if (alignment == 1) {
                    scrollX = container.getWidth() - scrollView.getWidth();
                }
                scrollView.smoothScrollTo(scrollX, 0);
                lastScrollTime = getNow();
            }
        }
    };

    @Keep
    public AdCardCarousel(Context context) {
        this(context, null);
    }

    public AdCardCarousel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdCardCarousel(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public AdCardCarousel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Inflates the row into this view and caches its parts. screenWidth is read only here, so card
     * widths follow the display width at construction.
     */
    private void init() {
        Context context = getContext();
        LayoutInflater.from(context).inflate(LayoutIds.adCarouselLayout, this, true);
        scrollView = (HorizontalScrollView)findViewById(ViewIds.scrollView);
        container = (ViewGroup)findViewById(ViewIds.container);
        ads[0] = (CarouselAd)findViewById(ViewIds.carouselAd1);
        ads[1] = (CarouselAd)findViewById(ViewIds.carouselAd2);
        ads[2] = (CarouselAd)findViewById(ViewIds.carouselAd3);

        edgePadding = context.getResources().getDimensionPixelOffset(DimenRes.carouselPadding);
        cardGap = ActivityUtils.dpToPx(context, 10.0F);
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        selectedProvider.addListener(providerListener);
    }

    /**
     * Binds slot i to managers[i]; the array must hold at least three managers.
     */
    void bindAds(AdManager[] managers) {
        ads[0].bind(managers[0]);
        ads[1].bind(managers[1]);
        ads[2].bind(managers[2]);
    }

    private boolean anyAdReady() {
        return ads[0].isReady() || ads[1].isReady() || ads[2].isReady();
    }

    @Override
    public void setHost(Object host) {
        if (host instanceof CardListener) {
            listener = (CardListener)host;
        }
        for (CarouselAd ad : ads) {
            ad.setHost(host);
        }
        if (anyAdReady()) {
            updateVisibility();
            for (CarouselAd ad : ads) {
                ad.setCallback(new CarouselAd.Callback() {
                    @Override
                    public void onInteraction() {
                        // An interaction restarts the idle measurement. It also replaces a pending
                        // -1, so onPause will no longer cancel that scheduled scroll and onResume
                        // will not reschedule it.
                        lastScrollTime = getNow();
                    }

                    @Override
                    public void onChanged(boolean ready) {
                        // While any card is still ready the row is laid out again; once none is, a
                        // TaskQueue is posted instead.
                        if (anyAdReady()) {
                            updateVisibility();
                        } else {
                            scheduleUpdate();
                        }
                    }
                });
            }
        } else {
            scheduleUpdate();
        }
    }

    private void requestRemoval() {
        if (listener != null) {
            listener.requestCardRemoval(this);
        }
    }

    private void scheduleUpdate() {
        // Posts only while a host listener is set, so nothing is posted after onDestroy.
        if (listener != null) {
            post(new TaskQueue(this));
        }
    }

    /**
     * Lays out the row again when at least one card's visibility no longer matches its readiness;
     * when all match, it does nothing. The outer loop only finds the first mismatch, the inner
     * loop then fixes every card, and the break ends the pass, so one call starts at most one
     * transition.
     */
    private void updateVisibility() {
        for (CarouselAd ad : ads) {
            int visibility = ad.isReady() ? VISIBLE : GONE;
            if (ad.getVisibility() == visibility) {
                continue;
            }
            // The change is animated only while resumed; a paused carousel changes at once.
            if (resumed) {
                TransitionManager.beginDelayedTransition(container, selectedProvider);
            }
            int numVisible = 0;
            for (CarouselAd ad2 : ads) {
                ad2.setVisibility(ad2.isReady() ? VISIBLE : GONE);
                if (ad2.getVisibility() == VISIBLE) {
                    numVisible++;
                }
            }
            if (numVisible > 0) {
                int cardWidth = computeCardWidth(numVisible);
                int index = 0;
                for (CarouselAd ad2 : ads) {
                    if (ad2.getVisibility() == VISIBLE) {
                        index++;
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cardWidth, LayoutParams.WRAP_CONTENT);
                        // Every visible card except the last gets a trailing gap: with two
                        // visible, the first has cardGap and the second 0.
                        lp.setMarginEnd(index < numVisible ? cardGap : 0);
                        ad2.setLayoutParams(lp);
                    }
                }
            }
            // Three cards start centred (alignment 1). Two keep the nearer side: with card width
            // 795, a scroll of 397 or more picks the end (1). Setting lastScrollTime to 0 keeps
            // onResume from moving the row before this first scroll has run.
            if (numVisible == 3) {
                alignment = 1;
                lastScrollTime = 0;
                scrollTask.schedule(INITIAL_SCROLL_DELAY);
            } else if (numVisible == 2) {
                alignment = scrollView.getScrollX() >= (computeCardWidth(numVisible) / 2) ? 1 : 0;
                lastScrollTime = 0;
                scrollTask.schedule(INITIAL_SCROLL_DELAY);
            } else {
                // With one card or none there is nothing to scroll, so any pending scroll is
                // dropped.
                scrollView.scrollTo(0, 0);
                scrollTask.cancel();
            }
            break;
        }
    }

    @Override
    public void onDestroy() {
        listener = null;
        scrollTask.cancel();
        TransitionManager.endTransitions(container);
        for (CarouselAd ad : ads) {
            ad.onDestroy();
        }
    }

    @Override
    public void onPause() {
        // A scroll that is scheduled but has not run yet (-1) is cancelled here. lastScrollTime
        // stays -1, so onResume schedules it again.
        resumed = false;
        for (CarouselAd ad : ads) {
            ad.onPause();
        }
        if (lastScrollTime == -1) {
            scrollTask.cancel();
        }
    }

    @Override
    public void onResume() {
        // After at least 2500 ms idle, moves alignment to the next position and schedules a scroll
        // in 700 ms. Example: three cards at alignment 2 go to (2+1)%3 = 0, the start; two cards
        // at 1 go to 0. This check runs only here, so the row advances at most one step per
        // resume.
        resumed = true;
        for (CarouselAd ad : ads) {
            ad.onResume();
        }
        if (lastScrollTime > 0 && (getNow() - lastScrollTime) >= IDLE_DELAY) {
            int numVisible = getNumVisible();
            if (numVisible == 3) {
                alignment = (alignment + 1) % 3;
                lastScrollTime = -1;
                scrollTask.schedule(SCROLL_DELAY);
            } else if (numVisible == 2) {
                alignment = (alignment + 1) % 2;
                lastScrollTime = -1;
                scrollTask.schedule(SCROLL_DELAY);
            }
        } else if (lastScrollTime == -1) {
            scrollTask.schedule(SCROLL_DELAY);
        }
    }

    /**
     * Forwards to requestRemoval, which does nothing when no host listener is set.
     */
    public static void removeCarousel(AdCardCarousel carousel) {
        carousel.requestRemoval();
    }

    /**
     * Home-screen rule over the three HomeScreenCarousel managers. It gives priority 0 only when
     * an ad view is already ready. Otherwise it may start a CarouselLoader, which reports back
     * later through the card context.
     */
    private static class HomeCarouselRule extends CardRegistry.CardRuleBase {
        private final AdManager[] managers = new AdManager[3];

        /**
         * Waits for the managers that need a refresh and reports the outcome once. It reports true
         * as soon as one finishes with an ad view, and false when every awaited manager finishes
         * without one or when 45 seconds pass first. Slots are nulled when a listener fires or is
         * cleared, so the success, failure and timeout paths do not report twice.
         */
        private static class CarouselLoader {
            private final CardRegistry.CardItem cardItem;
            private final CardRegistry.CardContext cardContext;
            private final AdManager[] managers;
            private final AdManager.AdListener[] listeners;

            CarouselLoader(CardRegistry.CardItem cardItem, CardRegistry.CardContext cardContext, AdManager[] managers) {
                this.cardItem = cardItem;
                this.cardContext = cardContext;
                this.managers = managers;
                this.listeners = new AdManager.AdListener[managers.length];
            }

            private void attachListener(final int index) {
                final AdManager manager = managers[index];
                AdManager.AdListener listener = new AdManager.AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // Unregisters itself before reporting, so a later load on this manager is
                        // not counted again.
                        manager.removeListener(this);
                        listeners[index] = null;
                        // A non-null getAdView(0) counts as success. The other listeners are
                        // cleared, so their later loads and the timeout report nothing.
                        if (manager.getAdView(0) != null) {
                            clearListeners();
                            cardContext.onCardChanged(cardItem, true);
                        } else if (!hasPendingListeners()) {
                            cardContext.onCardChanged(cardItem, false);
                        }
                    }
                };
                listeners[index] = listener;
                manager.addListener(listener);
            }

            private boolean hasPendingListeners() {
                for (AdManager.AdListener listener : listeners) {
                    if (listener != null) {
                        return true;
                    }
                }
                return false;
            }

            /**
             * Removes every listener still attached and returns whether there was any; the timeout
             * uses this to decide whether an outcome is still owed.
             */
            private boolean clearListeners() {
                boolean cleared = false;
                for (int i = 0; i < listeners.length; i++) {
                    AdManager.AdListener listener = listeners[i];
                    if (listener != null) {
                        managers[i].removeListener(listener);
                        listeners[i] = null;
                        cleared = true;
                    }
                }
                return cleared;
            }

            /**
             * Attaches listeners only to managers whose needsRefresh is true. If at least one is
             * loading, it arms the 45 s timeout and reports the card removed for now; if none is
             * loading, it does nothing.
             */
            void start() {
                boolean loading = false;
                for (int i = 0; i < managers.length; i++) {
                    if (managers[i].needsRefresh()) {
                        loading = true;
                        attachListener(i);
                    }
                }
                if (loading) {
                    final LooperTask timeoutTask = new LooperTask() {
                        @Override
                        protected void runTask() {
                            if (clearListeners()) {
                                cardContext.onCardChanged(cardItem, false);
                            }
                        }
                    };
                    timeoutTask.schedule(45000L);
                    cardContext.onCardRemoved(cardItem);
                }
            }
        }

        HomeCarouselRule() {
            super(AdCardCarousel.class);
            managers[0] = AdManager.getInstance(AdManager.AdSource.HomeScreenCarousel1);
            managers[1] = AdManager.getInstance(AdManager.AdSource.HomeScreenCarousel2);
            managers[2] = AdManager.getInstance(AdManager.AdSource.HomeScreenCarousel3);
        }

        private int preloadCount() {
            return 1;
        }

        private boolean hasReadyAd() {
            for (AdManager manager : managers) {
                if (manager.isLoaded() && manager.isAvailable() && manager.getAdView(0) != null) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Asks every manager to preload one ad.
         */
        private void preloadAll() {
            for (AdManager manager : managers) {
                manager.setPreloadCount(preloadCount());
            }
        }

        /**
         * Loading is allowed only on Wi-Fi and only when at least one manager is loaded and
         * available.
         */
        private boolean canLoad(Context context) {
            if (!ConnectivityMonitor.getInstance(context).isWifiConnected()) {
                return false;
            }
            for (AdManager manager : managers) {
                if (manager.isLoaded() && manager.isAvailable()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int getPriority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            if (canLoad(context)) {
                preloadAll();
                if (hasReadyAd()) {
                    return 0;
                } else if (cardContext != null) {
                    new CarouselLoader(this, cardContext, managers).start();
                }
            }
            return -1;
        }

        @Override
        public boolean isAvailable(Context context, CardRegistry.CardState cardState) {
            if (canLoad(context)) {
                preloadAll();
                boolean needsAd = false;
                for (AdManager manager : managers) {
                    if (manager.isLoaded() && manager.isAvailable()) {
                        if (manager.getAdView(0) != null) {
                            return false;
                        }
                        if (manager.needsRefresh()) {
                            needsAd = true;
                        }
                    }
                }
                return needsAd;
            }
            return false;
        }

        @Override
        public void bind(View view, CardRegistry.CardState cardState) {
            ((AdCardCarousel)view).bindAds(managers);
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.Ad;
        }
    }

    /**
     * Report-screen provider over three result managers. The flag picks the AddTimeResultCarousel
     * or ResultScreenCarousel sources, and it must match the report's format before the card is
     * weighted or prepared.
     */
    private static class ResultCarouselProvider extends CardFactory.BaseCardProvider {
        private final AdManager[] managers = new AdManager[3];
        private final boolean addTimeResult;

        ResultCarouselProvider(boolean addTime) {
            super(AdCardCarousel.class);
            addTimeResult = addTime;
            if (addTime) {
                managers[0] = AdManager.getInstance(AdManager.AdSource.AddTimeResultCarousel1);
                managers[1] = AdManager.getInstance(AdManager.AdSource.AddTimeResultCarousel2);
                managers[2] = AdManager.getInstance(AdManager.AdSource.AddTimeResultCarousel3);
            } else {
                managers[0] = AdManager.getInstance(AdManager.AdSource.ResultScreenCarousel1);
                managers[1] = AdManager.getInstance(AdManager.AdSource.ResultScreenCarousel2);
                managers[2] = AdManager.getInstance(AdManager.AdSource.ResultScreenCarousel3);
            }
        }

        private int preloadCount() {
            return 1;
        }

        /**
         * Returns the report's ad position only when the report's add-time status (AddTime or
         * AddTimeAnimate) equals this provider's flag. For example, the static instance (false)
         * gets null for an AddTimeAnimate report.
         */
        private ReportActivity.AdPosition getAdPosition(ReportActivity.ReportParams reportParams) {
            ReportActivity.ResultFormat format = reportParams.format;
            boolean addTime = format == ReportActivity.ResultFormat.AddTime || format == ReportActivity.ResultFormat.AddTimeAnimate;
            return addTimeResult == addTime ? reportParams.adPosition : null;
        }

        private boolean hasReadyAd() {
            for (AdManager manager : managers) {
                if (manager.isLoaded() && manager.isAvailable() && manager.getAdView(0) != null) {
                    return true;
                }
            }
            return false;
        }

        private void preloadAll() {
            for (AdManager manager : managers) {
                manager.setPreloadCount(preloadCount());
            }
        }

        private boolean canLoad(Context context) {
            if (!ConnectivityMonitor.getInstance(context).isWifiConnected()) {
                return false;
            }
            for (AdManager manager : managers) {
                if (manager.isLoaded() && manager.isAvailable()) {
                    return true;
                }
            }
            return false;
        }

        void loadIfAvailable(Context context) {
            if (canLoad(context)) {
                preloadAll();
            }
        }

        @Override
        public float getWeight(Context context, ReportActivity.ReportParams reportParams) {
            ReportActivity.AdPosition position = getAdPosition(reportParams);
            if (position != null && canLoad(context) && hasReadyAd()) {
                if (position == ReportActivity.AdPosition.Top) {
                    return 3.0F;
                } else {
                    return 0.75F;
                }
            }
            return 0.0F;
        }

        @Override
        public void bindView(View view, ReportActivity.ReportParams reportParams) {
            ((AdCardCarousel)view).bindAds(managers);
        }

        @Override
        public void prepare(Context context, ReportActivity.ReportParams reportParams) {
            if (getAdPosition(reportParams) != null) {
                loadIfAvailable(context);
            }
        }
    }
}
