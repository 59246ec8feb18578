/*
 * Feeds a lockscreen RecyclerView with a fixed three-row header, an optional prompt row, and then
 * the notification rows. Row 0 is a SunsetChip, row 2 is a more-count row, and row 1 shows one of
 * three ad layouts or the sunset card, chosen by the current display mode. The display mode comes
 * from the notification list and the Wi-Fi state, passed through AdGroupController. That
 * controller watches five AdManager sources, drives their loading and falls back to a group that
 * already has ads. Header holders are created once and kept in fields; onResume, onPause and
 * onDestroy push lifecycle changes into them and into the controller.
 */
package com.opera.max.ui.lockscreen;

import app.resources.ColorRes;
import app.resources.DimenRes;
import resources.DrawableRes;
import resources.IdRes;
import resources.LayoutRes;
import resources.StringRes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.transition.AutoTransition;
import android.transition.Transition;
import android.transition.TransitionListenerAdapter;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LockscreenLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.ActivityUtils;
import app.ui.BitUtils;
import app.ui.StringUtils;
import app.ui.TintUtils;
import analytics.Analytics;
import analytics.AnalyticsEvent;
import listeners.ConnectivityChangeListener;
import listeners.MoreCountClickListener;
import listeners.PlanChangeCallback;

import com.opera.max.ads.AdManager;
import com.opera.max.ui.SunsetChip;
import com.opera.max.ui.v2.cards.SubscriptionTextUtils;
import com.opera.max.ui.v2.cards.SunsetCard;
import com.opera.max.util.Clock;
import com.opera.max.util.DrawableHelper;
import com.opera.max.util.LooperTask;
import com.opera.max.util.TextUtil;
import com.opera.max.web.BoostNotificationManager;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.NotificationListenerManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Positions 0 to 2 are always present. getItemCount, getItemViewType, getItemId and toItemIndex
 * all rely on that count of three, so changing the header size means changing each of them
 * together.
 */
public class LockscreenAdapter extends RecyclerView.Adapter {
    /**
     * Ad view types 0 to 2 are also AdGroupController group indexes and display modes, which lets
     * getItemViewType return displayMode directly for row 1. Display mode 3 lands on the sunset
     * card type.
     */
    private static final int ITEM_TYPE_AD = 0;
    private static final int ITEM_TYPE_CAROUSEL_AD = 1;
    private static final int ITEM_TYPE_AD_ACTION = 2;
    private static final int ITEM_TYPE_SUNSET_CARD = 3;
    private static final int ITEM_TYPE_SUNSET_CHIP = 4;
    private static final int ITEM_TYPE_MORE_COUNT = 5;
    private static final int ITEM_TYPE_NOTIFICATION = 6;
    private static final int ITEM_TYPE_NOTIFICATION_ICONS = 7;
    /**
     * Value 8 has no constant here. It is the enable-notifications type returned by
     * getExtraItemType, and onCreateViewHolder builds it in its default branch.
     */
    private static final int ITEM_TYPE_AD_CHOICES = 9;
    /**
     * Header rows before any prompt or notification. toItemIndex and getItemId use the same count
     * of 3 as a literal.
     */
    private static final int DEFAULT_HEADER_COUNT = 3;

    /**
     * Implemented by the host. onItemRemoved fires after a row has left items, and
     * onAdVisibilityChanged mirrors the loaded-ad state that AdViewRecycler reports.
     */
    interface AdapterCallback {
        void onActionClicked();
        void onItemRemoved(NotificationInfo item);
        void onAdVisibilityChanged(boolean visible);
    }

    /**
     * Holds one ad row of either kind. Type 1 wraps three LockscreenAd views in a horizontally
     * scrolling carousel; every other type wraps a single LockscreenAd. Scroll state lives in
     * scrollAlignment and lastScrollTime and is driven by layoutAds, resumeAds and scrollRunnable.
     */
    static class AdViewRecycler extends RecyclerView.ViewHolder {
        /**
         * Minimum time since the last carousel scroll before a resume may advance it one step.
         */
        private static final int SCROLL_DELAY_MILLIS = 2500;
        /**
         * Delay before the first scroll after the set of visible carousel ads changes.
         */
        private static final int SCROLL_INTERVAL_MILLIS = 350;
        /**
         * Delay before the scroll that a resume triggers.
         */
        private static final int SCROLL_ANIM_MILLIS = 700;
        /**
         * Share of the usable width given to each ad when three are shown; DOUBLE_SIZE_RATIO plays
         * the same role for two. See computeAdWidth.
         */
        private static final float FULL_SIZE_RATIO = 0.8f;
        private static final float DOUBLE_SIZE_RATIO = 0.82f;

        private final LockscreenLayoutManager layoutManager;
        private final int adType;
        private final ViewGroup carouselContainer;
        /**
         * Holds three slots for the carousel type and is null otherwise; singleAd follows the
         * reverse rule.
         */
        private final LockscreenAd[] carouselAds;
        private final LockscreenAd singleAd;
        private final int adMargin;
        private final int spacing;
        /**
         * Screen width minus the side padding on both sides. It is read once at construction, so
         * later size changes are not reflected.
         */
        private final int availableWidth;
        /**
         * Passed to carousel delayed transitions so that visibilityListener can count them.
         */
        private final Transition visibilityTracker = new AutoTransition();
        /**
         * activeTransitions goes up on start and down on end, and the scroll task reads it.
         */
        private final Transition.TransitionListener visibilityListener = new TransitionListenerAdapter() {
            @Override
            public void onTransitionStart(Transition transition) {
                activeTransitions++;
            }

            @Override
            public void onTransitionEnd(Transition transition) {
                activeTransitions--;
            }
        };
        /**
         * Scrolls the carousel to the slot chosen by scrollAlignment. With three visible ads, slot
         * 0 is the left edge, 1 the centre and 2 the right edge; with two ads, 0 is left and 1 is
         * right. Example: a 2382 px container inside a 1000 px view gives centre (2382-1000)/2 =
         * 691 and right edge 1382. Any other ad count leaves the position unchanged.
         */
        private final LooperTask scrollRunnable = new LooperTask() {
            @Override
            protected void execute() {
                if (activeTransitions > 0) {
                    // Retry once the running transitions are done
                    schedule(100L);
                } else {
                    int count = countVisibleAds();
                    if (count == 3) {
                        int targetX = 0;
                        if (scrollAlignment == 1) {
                            targetX = (carouselContainer.getWidth() - itemView.getWidth()) / 2;
                        } else if (scrollAlignment == 2) {
                            targetX = carouselContainer.getWidth() - itemView.getWidth();
                        }
                        ((HorizontalScrollView) itemView).smoothScrollTo(targetX, 0);
                        // Stamping the time lets resumeAds wait SCROLL_DELAY_MILLIS before the
                        // next step.
                        lastScrollTime = elapsedTime();
                    } else if (count == 2) {
                        int targetX = 0;
                        if (scrollAlignment == 1) {
                            targetX = carouselContainer.getWidth() - itemView.getWidth();
                        }
                        ((HorizontalScrollView) itemView).smoothScrollTo(targetX, 0);
                        lastScrollTime = elapsedTime();
                    }
                }
            }
        };
        /**
         * Cleared by destroyAds; after that, visibility changes are no longer reported.
         */
        private AdapterCallback callback;
        private boolean visible;
        private boolean attached;
        /**
         * Current carousel slot: 0 to 2 with three ads, 0 to 1 with two.
         */
        private int scrollAlignment;
        private int activeTransitions;
        /**
         * Set to 0 right after layoutAds rebuilds the carousel and to -1 while a resume-triggered
         * scroll is pending. Otherwise it holds the elapsed-realtime time of the last scroll.
         */
        private long lastScrollTime;

        /**
         * attached comes from the adapter's resumed flag, and visible from whether this type is
         * the current display mode. Ads are set up only when visible and resumed only when both
         * flags hold.
         */
        AdViewRecycler(View view, int type,
                               LockscreenLayoutManager layoutManager,
                               AdapterCallback callback, boolean attached, boolean visible) {
            super(view);
            Context context = view.getContext();
            // A 7 dp gap and a 5 dp per-side margin, used by computeAdWidth and layoutAds.
            this.spacing = ActivityUtils.dpToPx(context, 7f);
            this.adMargin = ActivityUtils.dpToPx(context, 5f);
            this.availableWidth = context.getResources().getDisplayMetrics().widthPixels
                    - context.getResources().getDimensionPixelOffset(DimenRes.lockscreen_side_padding) * 2;
            this.visibilityTracker.addListener(this.visibilityListener);
            this.adType = type;
            this.layoutManager = layoutManager;
            this.callback = callback;
            if (type == 1) {
                this.singleAd = null;
                this.carouselContainer = (ViewGroup) view.findViewById(IdRes.ad_container);
                this.carouselAds = new LockscreenAd[3];
                this.carouselAds[0] = (LockscreenAd) view.findViewById(IdRes.ad_first);
                this.carouselAds[1] = (LockscreenAd) view.findViewById(IdRes.ad_second);
                this.carouselAds[2] = (LockscreenAd) view.findViewById(IdRes.ad_third);
            } else {
                this.carouselContainer = null;
                this.carouselAds = null;
                this.singleAd = (LockscreenAd) view.findViewById(IdRes.ad);
            }
            this.visible = visible;
            this.attached = attached;
            // Each ad gets the row view as its owner before any change listener is installed.
            setAdHost(view);
            if (visible) {
                setupAds();
            }
            if (visible && attached) {
                resumeAds();
            }
        }

        /**
         * Reports whether any ad is loaded, lays the ads out to match, then installs a
         * CarouselAdChangeListener on every ad, including the single ad.
         */
        private void setupAds() {
            updateVisible(hasLoadedAd());
            layoutAds();
            if (isCarousel()) {
                for (LockscreenAd ad : this.carouselAds) {
                    ad.setAdChangeCallback(new CarouselAdChangeListener(this));
                }
            } else {
                this.singleAd.setAdChangeCallback(new CarouselAdChangeListener(this));
            }
        }

        /**
         * Undoes setupAds. It reports no ad, stops any pending carousel scroll and running
         * transitions, hides every ad and detaches its listener, so a hidden holder no longer
         * reacts to ad changes.
         */
        private void teardownAds() {
            updateVisible(false);
            if (isCarousel()) {
                this.scrollRunnable.cancel();
                TransitionManager.endTransitions(this.carouselContainer);
                for (LockscreenAd ad : this.carouselAds) {
                    ad.setVisibility(View.GONE);
                    ad.setAdChangeCallback(null);
                }
            } else {
                TransitionManager.endTransitions((ViewGroup) itemView);
                this.singleAd.setVisibility(View.GONE);
                this.singleAd.setAdChangeCallback(null);
            }
        }

        /**
         * Example with availableWidth 1000 px at density 1 (spacing 7, margin 5): one ad gives
         * 1000-14-10 = 976; two give (1000-7-15)*0.82 = 801; three give (1000-20)*0.8 = 784. Side
         * margins are added on top, so two or more ads overflow the view and the carousel scrolls.
         */
        private int computeAdWidth(int adCount) {
            if (adCount == 1) {
                return this.availableWidth - this.spacing * 2 - this.adMargin * 2;
            }
            if (adCount == 2) {
                return (int) ((this.availableWidth - this.spacing - this.adMargin * 3)
                        * DOUBLE_SIZE_RATIO);
            }
            return (int) ((this.availableWidth - this.adMargin * 4) * FULL_SIZE_RATIO);
        }

        /**
         * Counts by view visibility, which layoutAds set from hasAd() at the last layout, not by
         * the live ad state.
         */
        private int countVisibleAds() {
            if (isCarousel()) {
                int count = 0;
                for (LockscreenAd ad : this.carouselAds) {
                    if (ad.getVisibility() == View.VISIBLE) {
                        count++;
                    }
                }
                return count;
            }
            return this.singleAd.getVisibility() == View.VISIBLE ? 1 : 0;
        }

        private boolean hasLoadedAd() {
            if (isCarousel()) {
                return this.carouselAds[0].hasAd() || this.carouselAds[1].hasAd()
                        || this.carouselAds[2].hasAd();
            }
            return this.singleAd.hasAd();
        }

        private boolean isCarousel() {
            return this.adType == 1;
        }

        /**
         * Static entry point forwarding to onAdShown.
         */
        public static void notifyAdShown(AdViewRecycler recycler, boolean hint) {
            recycler.onAdShown(hint);
        }

        /**
         * Re-lays out the ads against their current hasAd() state, then reports whether any is
         * still loaded. onAdHidden does the same, so both events converge on the live ad state.
         */
        private void onAdShown(boolean hint) {
            layoutAds();
            updateVisible(hasLoadedAd());
        }

        /**
         * Static entry point forwarding to onAdHidden.
         */
        public static void notifyAdHidden(AdViewRecycler recycler, boolean hint) {
            recycler.onAdHidden(hint);
        }

        private void onAdHidden(boolean hint) {
            layoutAds();
            updateVisible(hasLoadedAd());
        }

        private void setAdHost(Object host) {
            if (isCarousel()) {
                for (LockscreenAd ad : this.carouselAds) {
                    ad.setOwner(host);
                }
            } else {
                this.singleAd.setOwner(host);
            }
        }

        /**
         * Pauses every ad. For the carousel, only a resume-triggered scroll (lastScrollTime -1) is
         * cancelled, and resumeAds reschedules it from the same marker.
         */
        private void pauseAds() {
            if (isCarousel()) {
                for (LockscreenAd ad : this.carouselAds) {
                    ad.onPause();
                }
                if (this.lastScrollTime == -1L) {
                    this.scrollRunnable.cancel();
                }
            } else {
                this.singleAd.onPause();
            }
        }

        /**
         * Advances the carousel one step per resume once 2500 ms have passed since the last
         * scroll. Example: three ads at slot 1, last scrolled 3000 ms ago, move to slot 2;
         * lastScrollTime becomes -1, and the scroll to the right edge runs after 700 ms. Slots
         * wrap 1, 2, 0, 1. A lastScrollTime of 0 does nothing here, because layoutAds already
         * scheduled its own scroll.
         */
        private void resumeAds() {
            if (isCarousel()) {
                for (LockscreenAd ad : this.carouselAds) {
                    ad.onResume();
                }
                if (this.lastScrollTime > 0L
                        && elapsedTime() - this.lastScrollTime >= SCROLL_DELAY_MILLIS) {
                    int count = countVisibleAds();
                    if (count == 3) {
                        this.scrollAlignment = (this.scrollAlignment + 1) % 3;
                        this.lastScrollTime = -1L;
                        this.scrollRunnable.schedule(SCROLL_ANIM_MILLIS);
                    } else if (count == 2) {
                        this.scrollAlignment = (this.scrollAlignment + 1) % 2;
                        this.lastScrollTime = -1L;
                        this.scrollRunnable.schedule(SCROLL_ANIM_MILLIS);
                    }
                } else if (this.lastScrollTime == -1L) {
                    this.scrollRunnable.schedule(SCROLL_ANIM_MILLIS);
                }
            } else {
                this.singleAd.onResume();
            }
        }

        /**
         * Tells the layout manager and the host callback the same loaded state; the callback is
         * skipped after destroyAds.
         */
        private void updateVisible(boolean visible) {
            this.layoutManager.setUserUnlocked(visible);
            if (this.callback != null) {
                this.callback.onAdVisibilityChanged(visible);
            }
        }

        /**
         * For a single ad, visibility flips with an animation only when hasAd() disagrees with the
         * view. For the carousel, the first mismatching ad triggers one delayed transition and a
         * full pass that resets every ad's visibility, resizes every visible ad and restarts
         * scrolling from a fixed slot. The method then returns, because all ads now match.
         */
        private void layoutAds() {
            if (!isCarousel()) {
                int visibility = this.singleAd.hasAd() ? View.VISIBLE : View.GONE;
                if (this.singleAd.getVisibility() != visibility) {
                    try {
                        // A failing beginDelayedTransition is swallowed, so the visibility change
                        // below still happens, only without animation.
                        TransitionManager.beginDelayedTransition((ViewGroup) itemView);
                    } catch (Throwable ignored) {
                    }
                    this.singleAd.setVisibility(visibility);
                }
            } else {
                for (LockscreenAd ad : this.carouselAds) {
                    int visibility = ad.hasAd() ? View.VISIBLE : View.GONE;
                    if (ad.getVisibility() != visibility) {
                        try {
                            TransitionManager.beginDelayedTransition(this.carouselContainer, this.visibilityTracker);
                        } catch (Throwable ignored) {
                        }
                        int count = 0;
                        for (LockscreenAd item : this.carouselAds) {
                            item.setVisibility(item.hasAd() ? View.VISIBLE : View.GONE);
                            if (item.getVisibility() == View.VISIBLE) {
                                count++;
                            }
                        }
                        // Widths depend on how many ads are visible, so every visible ad gets new
                        // layout params, not only the one that changed.
                        if (count > 0) {
                            int width = computeAdWidth(count);
                            for (LockscreenAd item : this.carouselAds) {
                                if (item.getVisibility() == View.VISIBLE) {
                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                            width, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    params.leftMargin = this.adMargin;
                                    params.rightMargin = this.adMargin;
                                    item.setLayoutParams(params);
                                }
                            }
                        }
                        // Three ads start centred (slot 1) and two start left-aligned (slot 0).
                        // With one or no ad, the view snaps back to the start and scrolling stops.
                        if (count == 3) {
                            this.scrollAlignment = 1;
                            this.lastScrollTime = 0L;
                            this.scrollRunnable.schedule(SCROLL_INTERVAL_MILLIS);
                        } else if (count == 2) {
                            this.scrollAlignment = 0;
                            this.lastScrollTime = 0L;
                            this.scrollRunnable.schedule(SCROLL_INTERVAL_MILLIS);
                        } else {
                            itemView.scrollTo(0, 0);
                            this.scrollRunnable.cancel();
                        }
                        return;
                    }
                }
            }
        }

        /**
         * Ends scrolling and transitions before destroying the ads, then drops the callback so
         * later calls cannot reach the host.
         */
        void destroyAds() {
            if (isCarousel()) {
                this.scrollRunnable.cancel();
                TransitionManager.endTransitions(this.carouselContainer);
                for (LockscreenAd ad : this.carouselAds) {
                    ad.onDestroy();
                }
            } else {
                TransitionManager.endTransitions((ViewGroup) itemView);
                this.singleAd.onDestroy();
            }
            this.callback = null;
        }

        /**
         * Idempotent: only the change from attached to detached pauses anything, and only while
         * the ads are set up.
         */
        void pauseIfAttached() {
            if (this.attached) {
                this.attached = false;
                if (this.visible) {
                    pauseAds();
                }
            }
        }

        /**
         * Idempotent counterpart of pauseIfAttached; ads resume only if this holder is also
         * visible.
         */
        void resumeIfAttached() {
            if (!this.attached) {
                this.attached = true;
                if (this.visible) {
                    resumeAds();
                }
            }
        }

        /**
         * Calls with the current value do nothing. Order matters: when hiding, ads are paused
         * before teardownAds detaches them; when showing, setupAds installs listeners before
         * resumeAds runs.
         */
        void setVisibleState(boolean visible) {
            if (this.visible != visible) {
                this.visible = visible;
                if (!visible && this.attached) {
                    pauseAds();
                }
                if (visible) {
                    setupAds();
                } else {
                    teardownAds();
                }
                if (visible && this.attached) {
                    resumeAds();
                }
            }
        }
    }

    /**
     * Owns at most one SunsetCard, created on demand inside the row's FrameLayout and destroyed
     * when hidden. resumed tracks the adapter lifecycle apart from the card, so a card created
     * while resumed is resumed at once.
     */
    private static class SunsetCardHolder extends RecyclerView.ViewHolder {
        private final LockscreenLayoutManager layoutManager;
        private SunsetCard card;
        private boolean resumed;

        SunsetCardHolder(View view, LockscreenLayoutManager layoutManager) {
            super(view);
            this.layoutManager = layoutManager;
        }

        private void attachCard() {
            if (this.card == null) {
                Context context = itemView.getContext();
                this.card = new SunsetCard(context);
                this.card.setHost(this);
                if (this.resumed) {
                    this.card.onResume();
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                ((FrameLayout) itemView).addView(this.card, params);
                // Showing the card reports the same unlocked state to the layout manager that a
                // loaded ad reports in AdViewRecycler.
                this.layoutManager.setUserUnlocked(true);
            }
        }

        /**
         * Pauses the card only if it was resumed, then destroys it and removes it from the row
         * before reporting the locked state.
         */
        private void detachCard() {
            SunsetCard current = this.card;
            if (current != null) {
                if (this.resumed) {
                    current.onPause();
                }
                current.onDestroy();
                ((FrameLayout) itemView).removeView(current);
                this.card = null;
                this.layoutManager.setUserUnlocked(false);
            }
        }

        /**
         * Also clears resumed, so a later resumeCard on this holder counts as a fresh resume.
         */
        void destroyCard() {
            detachCard();
            this.resumed = false;
        }

        void pauseCard() {
            if (this.resumed) {
                this.resumed = false;
                if (this.card != null) {
                    this.card.onPause();
                }
            }
        }

        void resumeCard() {
            if (!this.resumed) {
                this.resumed = true;
                if (this.card != null) {
                    this.card.onResume();
                }
            }
        }

        void setCardVisible(boolean visible) {
            if (visible) {
                attachCard();
            } else {
                detachCard();
            }
        }
    }

    private static class SunsetChipHolder extends RecyclerView.ViewHolder {
        private final SunsetChip chip;

        SunsetChipHolder(View view) {
            super(view);
            this.chip = (SunsetChip) view.findViewById(IdRes.sunset_chip);
        }

        /**
         * The chip is forced visible only while the sunset card is not shown. A layout without the
         * chip view is tolerated.
         */
        void setSunsetCardShown(boolean cardShown) {
            if (this.chip != null) {
                this.chip.setForceVisible(!cardShown);
            }
        }
    }

    /**
     * Non-static because performAction removes rows through the enclosing adapter. item is set by
     * bind and read when the row is clicked.
     */
    class NotificationViewHolder extends RecyclerView.ViewHolder {
        NotificationInfo item;
        LockscreenNotificationItemView notificationView;

        NotificationViewHolder(View view) {
            super(view);
            this.notificationView = (LockscreenNotificationItemView) view;
            view.setOnClickListener(new NotificationClickListener(this));
        }

        public static void onViewClick(NotificationViewHolder holder, View view) {
            holder.handleClick(view);
        }

        /**
         * Rows without a content intent ignore clicks. Otherwise the action runs 250 ms later
         * through NotificationClickRunnable rather than inline.
         */
        private void handleClick(View view) {
            if (this.item != null && this.item.contentIntent != null) {
                view.postDelayed(new NotificationClickRunnable(this), 250L);
            }
        }

        public static void onItemAction(NotificationViewHolder holder) {
            holder.performAction();
        }

        /**
         * The position is read first; -1 means the row is no longer bound, so nothing is sent.
         * Otherwise the lockscreen is dismissed (or a plain activity finished) before the content
         * intent is sent. The row is then removed when its flags carry the value-16 bit. Any
         * exception ends the action silently.
         */
        private void performAction() {
            try {
                int position = getBindingAdapterPosition();
                if (position == -1) {
                    return;
                }
                Activity activity = ActivityUtils.getActivity(this.notificationView.getContext());
                if (activity != null) {
                    if (activity instanceof LockscreenActivity) {
                        ((LockscreenActivity) activity).dismissLockscreen(true);
                    } else {
                        activity.finish();
                    }
                }
                BitUtils.send(this.item.contentIntent, true);
                if (isRemovable()) {
                    LockscreenAdapter.this.removeItem(position);
                }
            } catch (Throwable ignored) {
            }
        }

        /**
         * Tests the value-16 bit of the notification flags; performAction removes the row when it
         * is set.
         */
        boolean isRemovable() {
            return BitUtils.hasFlag(this.item.flags, 16);
        }

        /**
         * True for ongoing notifications.
         */
        boolean hasAction() {
            return this.item.isOngoing();
        }

        /**
         * Keeps the info for click handling and pushes it into the row view.
         */
        void bind(NotificationInfo info) {
            this.item = info;
            this.notificationView.setNotification(info);
        }
    }

    private static class MoreCountViewHolder extends RecyclerView.ViewHolder
            implements LockscreenLayoutManager.PositionBinder {
        TextView countView;

        MoreCountViewHolder(View view, View.OnClickListener listener) {
            super(view);
            view.setOnClickListener(listener);
            this.countView = (TextView) view.findViewById(IdRes.more_count);
        }

        @Override
        public void bind(int visibleStart, int currentPosition) {
            int remaining = currentPosition - visibleStart;
            String text = remaining > 0 ? this.countView.getContext().getString(
                    StringRes.more_notifications, remaining) : "";
            Context context = this.countView.getContext();
            Drawable arrow = ContextCompat.getDrawable(context, DrawableRes.ic_more);
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(text);
            if (arrow != null) {
                arrow.setBounds(0, 0, arrow.getIntrinsicWidth(), arrow.getIntrinsicHeight());
                // A non-breaking space is appended as the character the image span covers, so the
                // arrow sits at the end of the text.
                builder.append('\u00a0');
                builder.setSpan(
                        new TextUtil.TintedImageSpan(context, arrow, 0),
                        builder.length() - 1,
                        builder.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            this.countView.setText(builder);
        }
    }

    /**
     * Summary row used in single-item mode. It draws the notification icons in a row, with a +N
     * label when some are left out.
     */
    static class NotificationIconsViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout container;
        private final TextView countLabel;
        private final int iconSize;
        private final int iconMargin;

        NotificationIconsViewHolder(View view) {
            super(view);
            TintUtils.setBackgroundTintResource(view.findViewById(IdRes.icons_background),
                    ColorRes.lockscreen_icons_background);
            this.container = (LinearLayout) view.findViewById(IdRes.icons);
            this.countLabel = (TextView) view.findViewById(IdRes.icons_more);
            Context context = view.getContext();
            this.iconSize = context.getResources().getDimensionPixelSize(DimenRes.notification_icon_size);
            this.iconMargin = context.getResources().getDimensionPixelSize(DimenRes.notification_icon_margin);
        }

        public static void onContainerClick(View view) {
            expandFromView(view);
        }

        /**
         * Uses reflection on the statusbar system service to call
         * StatusBarManager.expandNotificationsPanel. Any failure, such as a missing method or a
         * refused call, is swallowed and the click does nothing.
         */
        private static void expandNotificationsPanel(Context context) {
            try {
                Object statusBarService = context.getSystemService("statusbar");
                if (statusBarService != null) {
                    Class<?> managerClass = Class.forName("android.app.StatusBarManager");
                    Method expandMethod = managerClass.getMethod("expandNotificationsPanel");
                    expandMethod.invoke(statusBarService);
                }
            } catch (Throwable ignored) {
            }
        }

        private static void expandFromView(View view) {
            Context context = view.getContext();
            expandNotificationsPanel(context);
        }

        /**
         * Rebuilds the icon row from scratch on each bind. With more than four items, only three
         * icons are drawn and the label shows the rest: 6 items give 3 icons and +3. Exactly four
         * items show all four and hide the label, so it never reads +1. An item with neither its
         * own icon nor the default drawable is skipped but still counted.
         */
        void bindIcons(ArrayList items) {
            this.container.removeAllViews();
            if (items != null && !items.isEmpty()) {
                this.container.setVisibility(View.VISIBLE);
                this.container.setOnClickListener(new ExpandNotificationsListener());
                Context context = this.container.getContext();
                boolean truncated = items.size() > 4;
                int visibleCount = truncated ? 3 : items.size();
                for (int i = 0; i < visibleCount; i++) {
                    NotificationInfo item = (NotificationInfo) items.get(i);
                    Drawable icon = item.icon;
                    if (icon == null) {
                        icon = DrawableHelper.getDrawable(context, DrawableRes.ic_notification_default);
                    }
                    if (icon != null) {
                        ImageView view = new AppCompatImageView(context);
                        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        view.setImageDrawable(icon);
                        int size = this.iconSize;
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                        params.setMarginStart(this.iconMargin);
                        params.setMarginEnd(this.iconMargin);
                        this.container.addView(view, params);
                    }
                }
                if (truncated) {
                    this.countLabel.setText("+" + StringUtils.formatNumber(items.size() - visibleCount));
                }
                this.countLabel.setVisibility(truncated ? View.VISIBLE : View.GONE);
            } else {
                this.container.setVisibility(View.GONE);
                this.countLabel.setVisibility(View.GONE);
            }
        }
    }

    static class AdConsentViewHolder extends RecyclerView.ViewHolder {
        /**
         * Title and description line limits are lifted so the whole prompt text shows. The prompt
         * is bound once here and again by onBindViewHolder.
         */
        AdConsentViewHolder(View view, AdManager.ConsentPrompt ad) {
            super(view);
            TextView title = (TextView) view.findViewById(IdRes.title);
            if (title != null) {
                title.setMaxLines(Integer.MAX_VALUE);
            }
            TextView descText = (TextView) view.findViewById(IdRes.description);
            if (descText != null) {
                descText.setMaxLines(Integer.MAX_VALUE);
            }
            bindAd(ad);
        }

        public static void onSettingsClick(Context context) {
            openBoostNotifications(context);
        }

        /**
         * Logs the click before starting the BoostNotificationManager activity.
         */
        private static void openBoostNotifications(Context context) {
            Analytics.logEvent(AnalyticsEvent.LOCKSCREEN_AD_CONSENT_CLICKED);
            context.startActivity(BoostNotificationManager.getActionIntent66(context));
        }

        /**
         * A null prompt leaves the view as it was. Otherwise the row shows the prompt's title and
         * message, with an OpenSettingsAction as its action.
         */
        void bindAd(AdManager.ConsentPrompt ad) {
            if (ad != null) {
                Context context = itemView.getContext();
                NotificationItemData data = new NotificationItemData.Builder()
                        .setIcon(DrawableRes.ic_lockscreen_item)
                        .setHeader(StringRes.lockscreen_item_header)
                        .setTitle(ad.getTitle(context))
                        .setText(ad.getMessage(context))
                        .setActionText(StringRes.ad_consent_action)
                        .setAction(new OpenSettingsAction(context))
                        .build();
                ((LockscreenNotificationItemView) itemView).setItemData(data);
            }
        }
    }

    /**
     * The extra row shown when there are no notifications and listener access is supported but not
     * granted (see setItems). Its content is fixed, so it is bound only at creation.
     */
    static class EnableNotificationsViewHolder extends RecyclerView.ViewHolder {
        EnableNotificationsViewHolder(View view) {
            super(view);
            Context context = view.getContext();
            NotificationItemData data = new NotificationItemData.Builder()
                    .setIcon(DrawableRes.ic_lockscreen_item)
                    .setHeader(StringRes.lockscreen_item_header)
                    .setTitle(context.getString(StringRes.enable_notifications_title))
                    .setText(context.getString(StringRes.enable_notifications_message))
                    .setActionText(StringRes.enable_notifications_action)
                    .setAction(new EnableNotificationsAction(view))
                    .build();
            ((LockscreenNotificationItemView) view).setItemData(data);
        }

        public static void onOverlayClick(Activity activity, View view) {
            openOverlaySettings(activity, view);
        }

        public static void onEnableClick(View view) {
            requestNotificationAccess(view);
        }

        /**
         * Starts EnableNotificationsOverlayActivity from the given activity.
         */
        private static void openOverlaySettings(Activity activity, View view) {
            Intent intent = new Intent(view.getContext(), EnableNotificationsOverlayActivity.class);
            activity.startActivity(intent);
        }

        /**
         * Dismisses the lockscreen (or finishes the host activity) before opening the listener
         * settings, and below SDK 30 it also posts OverlayPermissionRunnable 500 ms later. Nothing
         * happens when the context has no activity.
         */
        private static void requestNotificationAccess(View view) {
            Analytics.logEvent(AnalyticsEvent.LOCKSCREEN_ENABLE_NOTIFICATIONS_CLICKED);
            Context context = view.getContext();
            Activity activity = ActivityUtils.getActivity(context);
            if (activity != null) {
                if (activity instanceof LockscreenActivity) {
                    ((LockscreenActivity) activity).dismissLockscreen(true);
                } else {
                    activity.finish();
                }
                Intent intent = NotificationListenerManager.createSettingsIntent();
                ActivityUtils.startActivitySafely(activity, intent);
                if (Build.VERSION.SDK_INT < 30) {
                    Runnable runnable = new OverlayPermissionRunnable(activity, view);
                    view.postDelayed(runnable, 500L);
                }
            }
        }
    }

    /**
     * Chooses which of three ad groups fills row 1. lastGroup is the group the display mode
     * requested, selectedGroup the one actually shown, groupActive a snapshot of which groups have
     * loaded ads, and activeLayout the group whose loading is currently being driven. A 45 s timer
     * retries loading while running, and the static timeout methods move loading along a fallback
     * chain.
     */
    static class AdGroupController implements AdManager.AdListener {
        /**
         * Maps a group index to its layout; fromIndex returns null for an index outside 0 to 2.
         */
        private enum AdLayout {
            Carousel(1),
            Dwarf(0),
            Skinny(2);
            final int index;

            AdLayout(int groupIndex) {
                this.index = groupIndex;
            }

            static AdLayout fromIndex(int groupIndex) {
                for (AdLayout layout : values()) {
                    if (layout.index == groupIndex) {
                        return layout;
                    }
                }
                return null;
            }
        }

        private static final int GROUP_DWARF = 0;
        private static final int GROUP_CAROUSEL = 1;
        private static final int GROUP_SKINNY = 2;
        private static final int GROUP_COUNT = 3;
        /**
         * Period of the retry timer while running.
         */
        private static final int RETENTION_MS = 45000;

        private final LockscreenAdapter adapter;
        private final boolean[] groupActive = new boolean[GROUP_COUNT];
        /**
         * Stays -1 until the first updateSelection; selectActiveGroup and onAdsChanged leave the
         * groups alone until it is set.
         */
        private int lastGroup = -1;
        /**
         * Starts at 0, the dwarf group, before the first selection.
         */
        private int selectedGroup;
        private AdLayout activeLayout;
        private boolean running;

        /**
         * Reschedules itself on each run while running. Only when no group has loaded ads and none
         * is loading does it restart loading for the requested group.
         */
        private final LooperTask timer = new LooperTask() {
            @Override
            protected void execute() {
                if (running) {
                    schedule(RETENTION_MS);
                    if (!hasAnyActive() && !anyGroupReady()) {
                        selectActiveGroup();
                    }
                }
            }
        };

        private final AdManager.AdCallback carouselListener = new CarouselListener(this);
        private final AdManager.AdCallback dwarfListener = new DwarfListener(this);
        private final AdManager.AdCallback skinnyListener = new SkinnyListener(this);

        AdGroupController(LockscreenAdapter adapter) {
            this.adapter = adapter;
        }

        /**
         * Re-snapshots the loaded state, and losing the last loaded group restarts loading. Once a
         * group has been requested, a change of best group makes refreshDisplay rebuild the list
         * so row 1 switches layout.
         */
        @Override
        public void onAdsChanged() {
            boolean wasActive = hasAnyActive();
            refreshGroupStates();
            if (wasActive && !hasAnyActive()) {
                selectActiveGroup();
            }
            if (this.lastGroup >= 0) {
                if (selectBestGroup()) {
                    this.adapter.refreshDisplay();
                }
            }
        }

        private void refreshGroupStates() {
            for (int group = 0; group < GROUP_COUNT; group++) {
                this.groupActive[group] = hasAdsLoaded(group);
            }
        }

        public static void timeoutDwarf(AdGroupController controller) {
            controller.updateDwarf();
        }

        public static void timeoutSkinny(AdGroupController controller) {
            controller.updateSkinny();
        }

        public static void timeoutCarousel(AdGroupController controller) {
            controller.updateCarousel();
        }

        /**
         * True while any of the five managers is loading.
         */
        private static boolean anyGroupReady() {
            return hasAdsReady(GROUP_CAROUSEL) || hasAdsReady(GROUP_DWARF)
                    || hasAdsReady(GROUP_SKINNY);
        }

        /**
         * Checks isLoading, not the loaded count: true while any manager of the group is still
         * loading.
         */
        private static boolean hasAdsReady(int group) {
            for (AdManager adManager : getGroupAds(group)) {
                if (adManager.isLoading()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * True when any manager of the group has at least one loaded ad.
         */
        private static boolean hasAdsLoaded(int group) {
            for (AdManager adManager : getGroupAds(group)) {
                if (adManager.getLoadedCount() > 0) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Asks every manager of the group to load.
         */
        private static void refreshGroup(int group) {
            for (AdManager adManager : getGroupAds(group)) {
                adManager.load();
            }
        }

        /**
         * True when any manager of the group reports busy; while the shown group is busy, the
         * selection is left as it is.
         */
        private static boolean isGroupBusy(int group) {
            for (AdManager adManager : getGroupAds(group)) {
                if (adManager.isBusy()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Dwarf maps to the ChargeScreen source, skinny to LockScreen_Skinny, and carousel to the
         * three carousel sources. Any other index yields an empty array, so the helpers above
         * return false or do nothing. A new array is built on each call.
         */
        private static AdManager[] getGroupAds(int group) {
            if (group == GROUP_DWARF) {
                return new AdManager[]{AdManager.getInstance(AdManager.AdSource.ChargeScreen)};
            }
            if (group == GROUP_SKINNY) {
                return new AdManager[]{AdManager.getInstance(AdManager.AdSource.LockScreen_Skinny)};
            }
            if (group == GROUP_CAROUSEL) {
                return new AdManager[]{
                        AdManager.getInstance(AdManager.AdSource.LockScreen_Carousel1),
                        AdManager.getInstance(AdManager.AdSource.LockScreen_Carousel2),
                        AdManager.getInstance(AdManager.AdSource.LockScreen_Carousel3),
                };
            }
            return new AdManager[0];
        }

        /**
         * Reads the groupActive snapshot, not the live managers.
         */
        private boolean hasAnyActive() {
            for (int group = 0; group < GROUP_COUNT; group++) {
                if (isActive(group)) {
                    return true;
                }
            }
            return false;
        }

        private boolean isActive(int group) {
            return this.groupActive[group];
        }

        /**
         * Acts only while carousel is the layout being loaded. If carousel or dwarf already has
         * ads, or the controller has stopped, loading counts as finished. If carousel has stopped
         * loading without a result, loading moves to dwarf, which becomes the active layout so
         * updateDwarf can continue the chain.
         */
        private void updateCarousel() {
            if (this.activeLayout == AdLayout.Carousel) {
                if (hasAdsLoaded(GROUP_CAROUSEL) || hasAdsLoaded(GROUP_DWARF)
                        || !this.running) {
                    this.activeLayout = null;
                } else if (!hasAdsReady(GROUP_CAROUSEL)) {
                    this.activeLayout = AdLayout.Dwarf;
                    refreshGroup(GROUP_DWARF);
                }
            }
        }

        /**
         * Same pattern for dwarf. Falling through loads the skinny group but clears activeLayout,
         * so updateSkinny does not act on that load.
         */
        private void updateDwarf() {
            if (this.activeLayout == AdLayout.Dwarf) {
                if (hasAdsLoaded(GROUP_DWARF) || hasAdsLoaded(GROUP_SKINNY)
                        || !this.running) {
                    this.activeLayout = null;
                } else if (!hasAdsReady(GROUP_DWARF)) {
                    this.activeLayout = null;
                    refreshGroup(GROUP_SKINNY);
                }
            }
        }

        /**
         * Skinny falls back to loading dwarf, again with activeLayout cleared.
         */
        private void updateSkinny() {
            if (this.activeLayout == AdLayout.Skinny) {
                if (hasAdsLoaded(GROUP_SKINNY) || hasAdsLoaded(GROUP_DWARF)
                        || !this.running) {
                    this.activeLayout = null;
                } else if (!hasAdsReady(GROUP_SKINNY)) {
                    this.activeLayout = null;
                    refreshGroup(GROUP_DWARF);
                }
            }
        }

        /**
         * Starts loading the requested group unless the controller is stopped, no group has been
         * requested, or the shown group is busy. When the requested group already has ads,
         * activeLayout is cleared and nothing loads.
         */
        private void selectActiveGroup() {
            if (!this.running || this.lastGroup < 0) {
                return;
            }
            if (isGroupBusy(this.selectedGroup)) {
                return;
            }
            AdLayout layout = hasAdsLoaded(this.lastGroup)
                    ? null
                    : AdLayout.fromIndex(this.lastGroup);
            this.activeLayout = layout;
            if (layout != null) {
                refreshGroup(layout.index);
            }
        }

        /**
         * Keeps the current choice while its managers are busy. Fallback orders are dwarf to
         * skinny then carousel, carousel to dwarf then skinny, and skinny to dwarf then carousel;
         * with none loaded, the requested group is kept. Example: carousel requested with only
         * skinny loaded selects skinny, and the method returns true if that differs from before.
         */
        private boolean selectBestGroup() {
            if (isGroupBusy(this.selectedGroup)) {
                return false;
            }
            // Prefer the requested group, otherwise fall back to another group with loaded ads
            int best;
            if (isActive(this.lastGroup)) {
                best = this.lastGroup;
            } else if (this.lastGroup == GROUP_DWARF) {
                if (isActive(GROUP_SKINNY)) {
                    best = GROUP_SKINNY;
                } else if (isActive(GROUP_CAROUSEL)) {
                    best = GROUP_CAROUSEL;
                } else {
                    best = GROUP_DWARF;
                }
            } else if (this.lastGroup == GROUP_CAROUSEL) {
                if (isActive(GROUP_DWARF)) {
                    best = GROUP_DWARF;
                } else if (isActive(GROUP_SKINNY)) {
                    best = GROUP_SKINNY;
                } else {
                    best = GROUP_CAROUSEL;
                }
            } else if (this.lastGroup == GROUP_SKINNY) {
                if (isActive(GROUP_DWARF)) {
                    best = GROUP_DWARF;
                } else if (isActive(GROUP_CAROUSEL)) {
                    best = GROUP_CAROUSEL;
                } else {
                    best = GROUP_SKINNY;
                }
            } else {
                // A requested index outside 0 to 2 is taken as it is.
                best = this.lastGroup;
            }
            if (best != this.selectedGroup) {
                this.selectedGroup = best;
                return true;
            }
            return false;
        }

        /**
         * displayMode here is the requested group, 0 to 2, from updateDisplayMode. A new request,
         * or the loss of every loaded group, restarts loading. The best available group is then
         * chosen and returned, and that is what row 1 displays.
         */
        int updateSelection(int displayMode) {
            boolean changed = false;
            if (this.lastGroup != displayMode) {
                this.lastGroup = displayMode;
                changed = true;
            }
            boolean wasActive = hasAnyActive();
            refreshGroupStates();
            if (changed || wasActive && !hasAnyActive()) {
                selectActiveGroup();
            }
            selectBestGroup();
            return this.selectedGroup;
        }

        /**
         * Registers this controller as listener on all five sources, plus the per-group callbacks.
         * unregisterListeners mirrors it call for call; the one carouselListener is shared by
         * three sources.
         */
        void registerListeners() {
            AdManager.getInstance(AdManager.AdSource.ChargeScreen).addListener(this);
            AdManager.getInstance(AdManager.AdSource.LockScreen_Skinny).addListener(this);
            AdManager.getInstance(AdManager.AdSource.LockScreen_Carousel1).addListener(this);
            AdManager.getInstance(AdManager.AdSource.LockScreen_Carousel2).addListener(this);
            AdManager.getInstance(AdManager.AdSource.LockScreen_Carousel3).addListener(this);
            AdManager.getInstance(AdManager.AdSource.ChargeScreen)
                    .addCallback(this.dwarfListener);
            AdManager.getInstance(AdManager.AdSource.LockScreen_Skinny)
                    .addCallback(this.skinnyListener);
            AdManager.getInstance(AdManager.AdSource.LockScreen_Carousel1)
                    .addCallback(this.carouselListener);
            AdManager.getInstance(AdManager.AdSource.LockScreen_Carousel2)
                    .addCallback(this.carouselListener);
            AdManager.getInstance(AdManager.AdSource.LockScreen_Carousel3)
                    .addCallback(this.carouselListener);
        }

        void unregisterListeners() {
            AdManager.getInstance(AdManager.AdSource.ChargeScreen).removeListener(this);
            AdManager.getInstance(AdManager.AdSource.LockScreen_Skinny).removeListener(this);
            AdManager.getInstance(AdManager.AdSource.LockScreen_Carousel1).removeListener(this);
            AdManager.getInstance(AdManager.AdSource.LockScreen_Carousel2).removeListener(this);
            AdManager.getInstance(AdManager.AdSource.LockScreen_Carousel3).removeListener(this);
            AdManager.getInstance(AdManager.AdSource.ChargeScreen)
                    .removeCallback(this.dwarfListener);
            AdManager.getInstance(AdManager.AdSource.LockScreen_Skinny)
                    .removeCallback(this.skinnyListener);
            AdManager.getInstance(AdManager.AdSource.LockScreen_Carousel1)
                    .removeCallback(this.carouselListener);
            AdManager.getInstance(AdManager.AdSource.LockScreen_Carousel2)
                    .removeCallback(this.carouselListener);
            AdManager.getInstance(AdManager.AdSource.LockScreen_Carousel3)
                    .removeCallback(this.carouselListener);
        }

        /**
         * Stops the timer and forgets the layout being loaded, so timeouts that arrive while
         * paused do nothing.
         */
        void pause() {
            this.running = false;
            this.activeLayout = null;
            this.timer.cancel();
        }

        /**
         * running is set before selectActiveGroup, which otherwise returns early.
         */
        void resume() {
            this.running = true;
            this.timer.schedule(RETENTION_MS);
            selectActiveGroup();
        }
    }

    private final Context context;
    private final AdapterCallback callback;
    /**
     * One cached ad holder per display-mode index. onCreateViewHolder fills slots 0 to 2; slot 3
     * (sunset mode) stays empty, so updateDisplayMode skips it.
     */
    private final AdViewRecycler[] adHolders = new AdViewRecycler[4];
    /**
     * Raw list of NotificationInfo, empty whenever a consent prompt is shown.
     */
    private final ArrayList items = new ArrayList();
    /**
     * When set, all notifications collapse into one icons row.
     */
    private final boolean singleItemMode;
    private final AdGroupController adGroupController;
    /**
     * Watches plan changes through a PlanChangeCallback on this adapter; it is started in onResume
     * and stopped in onPause.
     */
    private final SubscriptionTextUtils.PlanChangeWatcher sunsetCardTracker =
            new SubscriptionTextUtils.PlanChangeWatcher(new PlanChangeCallback(this));
    private final ConnectivityMonitor.NetworkListener connectivityListener =
            new ConnectivityChangeListener(this);
    /**
     * removeItem posts this to run refreshDisplay; onDestroy cancels it.
     */
    private final LooperTask updateThrottle = new LooperTask() {
        @Override
        protected void execute() {
            refreshDisplay();
        }
    };

    // Rotates across adapter instances so the sunset card shows on every third one
    private static int rotationCounter = new Random().nextInt(3);

    /**
     * Values 0 to 2 select an ad group and 3 the sunset card. It starts at 0 before the
     * constructor's first update.
     */
    private int displayMode;
    /**
     * Consent prompt chosen by the last setItems, or null.
     */
    private AdManager.ConsentPrompt activeAd;
    private SunsetCardHolder sunsetCardHolder;
    private SunsetChipHolder chipHolder;
    private boolean resumed;
    /**
     * Once set, it forces display mode 3 until clearPendingSunset finds an active plan.
     */
    private boolean sunsetPending;
    /**
     * True only when items is empty and listener access is supported but not granted.
     */
    private boolean showEnablePrompt;

    /**
     * setHasStableIds requires getItemId to keep one id per row across changes. The controller
     * must exist and be registered before updateDisplayMode, which calls into it. Example: with
     * rotationCounter at 4, 4 % 3 is 1, so there is no sunset card and the counter becomes 5.
     */
    LockscreenAdapter(Context context, AdapterCallback callback, boolean singleItemMode) {
        this.context = context;
        this.callback = callback;
        this.singleItemMode = singleItemMode;
        setHasStableIds(true);
        setAdsEnabled(true);
        this.adGroupController = new AdGroupController(this);
        this.adGroupController.registerListeners();
        if (!SubscriptionTextUtils.isPlanActive()) {
            this.sunsetPending = rotationCounter++ % 3 == 0;
        }
        updateDisplayMode();
    }

    /**
     * Makes the row's bottom margin clear the footer. Example: current margin 10, footer height 60
     * and offset 20 give max(10, 60) - 20 = 40. When Clock asks for a bottom inset, the height is
     * first raised to at least 48 dp. The result is never negative.
     */
    private static int computeBottomMargin(Context context, int currentBottom) {
        View ruler = LayoutInflater.from(context).inflate(LayoutRes.lockscreen_footer, null, false);
        // Mode 0 is UNSPECIFIED, so the footer measures at its natural size.
        int spec = View.MeasureSpec.makeMeasureSpec(0, 0);
        ruler.measure(spec, spec);
        int height = Math.max(currentBottom, ruler.getMeasuredHeight());
        if (Clock.needsBottomInset(context, true)) {
            height = Math.max(height, ActivityUtils.dpToPx(context, 48f));
        }
        return Math.max(0, height - context.getResources().getDimensionPixelOffset(
                DimenRes.lockscreen_bottom_offset));
    }

    /**
     * Returns the first consent prompt that is enabled and should show for the current trigger, or
     * null.
     */
    static AdManager.ConsentPrompt findAvailableAd(Activity activity) {
        for (AdManager.ConsentPrompt ad : (List<AdManager.ConsentPrompt>) AdManager.getConsentPrompts()) {
            if (ad.isEnabled()
                    && ad.shouldShow(activity, AdManager.ConsentPrompt.Trigger.current())) {
                return ad;
            }
        }
        return null;
    }

    private static long elapsedTime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Keyed notifications use the hash of their key; otherwise package, tag and id are hashed
     * together. The int is widened to long by getItemId.
     */
    private int computeItemId(NotificationInfo info) {
        String key = info.key;
        if (key != null) {
            return key.hashCode();
        }
        return Arrays.hashCode(
                new Object[]{info.packageName, info.tag, Integer.valueOf(info.notificationId)});
    }

    /**
     * Maps an adapter position to an index in items. Example: position 4 gives 1 without an extra
     * row and 0 with one.
     */
    private int toItemIndex(int position) {
        return position - 3 - (hasExtraItem() ? 1 : 0);
    }

    /**
     * The consent prompt takes priority over the enable prompt; -1 means there is no extra row.
     */
    private int getExtraItemType() {
        if (this.activeAd != null) {
            return 9;
        }
        return this.showEnablePrompt ? 8 : -1;
    }

    private boolean hasExtraItem() {
        return getExtraItemType() != -1;
    }

    /**
     * Acts only when a card is pending and a plan has become active. It hides the card, un-forces
     * the chip and refreshes, which moves row 1 back to an ad group.
     */
    private void clearPendingSunset() {
        if (this.sunsetPending && SubscriptionTextUtils.isPlanActive()) {
            this.sunsetPending = false;
            if (this.sunsetCardHolder != null) {
                this.sunsetCardHolder.setCardVisible(false);
            }
            if (this.chipHolder != null) {
                this.chipHolder.setSunsetCardShown(false);
            }
            refreshDisplay();
        }
    }

    /**
     * Static entry point to clearPendingSunset.
     */
    public static void handleSunsetReady(LockscreenAdapter adapter) {
        adapter.clearPendingSunset();
    }

    /**
     * Wi-Fi state feeds the requested group in updateDisplayMode, so a connectivity change can
     * switch row 1.
     */
    private void onConnectivityChanged(NetworkInfo info) {
        refreshDisplay();
    }

    /**
     * Static entry point to onConnectivityChanged.
     */
    public static void dispatchConnectivityChanged(LockscreenAdapter adapter, NetworkInfo info) {
        adapter.onConnectivityChanged(info);
    }

    /**
     * Forwards an action click to the host callback.
     */
    private void notifyActionClicked(View view) {
        this.callback.onActionClicked();
    }

    /**
     * Static entry point to notifyActionClicked.
     */
    public static void onActionClick(LockscreenAdapter adapter, View view) {
        adapter.notifyActionClicked(view);
    }

    /**
     * Looks only at the first three items. It is true when at least three exist and two or more of
     * those are not ongoing. Example: ongoing, normal, normal gives true; two items always give
     * false. Single-item mode always gives false.
     */
    private boolean hasUnseenNotifications() {
        if (this.singleItemMode) {
            return false;
        }
        int visible = Math.min(this.items.size(), 3);
        int unseenCount = 0;
        for (int i = 0; i < visible; i++) {
            if (!((NotificationInfo) this.items.get(i)).isOngoing()) {
                unseenCount++;
            }
        }
        return visible == 3 && unseenCount >= 2;
    }

    /**
     * Request priority is skinny (2) when hasUnseenNotifications holds, else carousel (1) on
     * Wi-Fi, else dwarf (0); the controller may answer with a fallback group. A pending sunset
     * card skips the controller entirely. On a change, the old holder is hidden before the new one
     * is shown, so only one ad holder is set up at a time. Returns true when the mode changed.
     */
    private boolean updateDisplayMode() {
        boolean wifiConnected =
                ConnectivityMonitor.getInstance(this.context).isWifiConnected();
        int mode;
        if (this.sunsetPending) {
            mode = 3;
        } else {
            int payload = hasUnseenNotifications() ? 2 : wifiConnected ? 1 : 0;
            mode = this.adGroupController.updateSelection(payload);
        }
        if (mode != this.displayMode) {
            if (this.adHolders[this.displayMode] != null) {
                this.adHolders[this.displayMode].setVisibleState(false);
            }
            if (this.adHolders[mode] != null) {
                this.adHolders[mode].setVisibleState(true);
            }
            this.displayMode = mode;
            return true;
        }
        return false;
    }

    /**
     * A full data-set change is used because row 1's view type changes with the mode.
     */
    private void refreshDisplay() {
        if (updateDisplayMode()) {
            notifyDataSetChanged();
        }
    }

    /**
     * Header holders are created once and returned again on later calls, so row 1 keeps its ads,
     * card and scroll state across rebinds. Notification and prompt rows get fresh holders.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case ITEM_TYPE_AD:
            case ITEM_TYPE_CAROUSEL_AD:
            case ITEM_TYPE_AD_ACTION:
                if (this.adHolders[viewType] == null) {
                    Context vcontext = parent.getContext();
                    LayoutInflater inflater = LayoutInflater.from(vcontext);
                    View itemView;
                    if (viewType == 1) {
                        itemView = inflater.inflate(LayoutRes.lockscreen_ad_carousel, parent, false);
                    } else if (viewType == 2) {
                        itemView = inflater.inflate(LayoutRes.lockscreen_ad_skinny, parent, false);
                    } else {
                        itemView = inflater.inflate(LayoutRes.lockscreen_ad_dwarf, parent, false);
                    }
                    // Ad rows get a bottom margin tall enough to clear the footer; see
                    // computeBottomMargin.
                    ViewGroup.LayoutParams layoutParams3 = itemView.getLayoutParams();
                    if (layoutParams3 instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams marginParams =
                                (ViewGroup.MarginLayoutParams) layoutParams3;
                        marginParams.bottomMargin = computeBottomMargin(vcontext, marginParams.bottomMargin);
                    }
                    // The parent must be a RecyclerView using LockscreenLayoutManager, or the cast
                    // fails.
                    LockscreenLayoutManager layoutManager =
                            (LockscreenLayoutManager) ((RecyclerView) parent).getLayoutManager();
                    // attached follows the adapter's resumed flag, and visible is true only for
                    // the current display mode.
                    this.adHolders[viewType] =
                            new AdViewRecycler(itemView, viewType, layoutManager, this.callback,
                                    this.resumed, this.displayMode == viewType);
                }
                return this.adHolders[viewType];
            case ITEM_TYPE_SUNSET_CARD:
                if (this.sunsetCardHolder == null) {
                    Context vcontext = parent.getContext();
                    LayoutInflater inflater = LayoutInflater.from(vcontext);
                    View itemView = inflater.inflate(LayoutRes.lockscreen_sunset_card, parent, false);
                    ViewGroup.LayoutParams layoutParams2 = itemView.getLayoutParams();
                    if (layoutParams2 instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams marginParams =
                                (ViewGroup.MarginLayoutParams) layoutParams2;
                        marginParams.bottomMargin = computeBottomMargin(vcontext, marginParams.bottomMargin);
                    }
                    LockscreenLayoutManager layoutManager2 =
                            (LockscreenLayoutManager) ((RecyclerView) parent).getLayoutManager();
                    this.sunsetCardHolder = new SunsetCardHolder(itemView, layoutManager2);
                    // Shows the card only if this adapter drew the sunset slot, and resumes it
                    // when the adapter is already resumed.
                    this.sunsetCardHolder.setCardVisible(this.sunsetPending);
                    if (this.resumed) {
                        this.sunsetCardHolder.resumeCard();
                    }
                }
                return this.sunsetCardHolder;
            case ITEM_TYPE_SUNSET_CHIP:
                if (this.chipHolder == null) {
                    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                    View itemView = inflater.inflate(LayoutRes.lockscreen_sunset_chip, parent, false);
                    this.chipHolder = new SunsetChipHolder(itemView);
                    // The chip is forced visible only when no sunset card is pending.
                    this.chipHolder.setSunsetCardShown(this.sunsetPending);
                }
                return this.chipHolder;
            case ITEM_TYPE_MORE_COUNT: {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View itemView = inflater.inflate(LayoutRes.lockscreen_more_count, parent, false);
                return new MoreCountViewHolder(itemView, new MoreCountClickListener(this));
            }
            case ITEM_TYPE_NOTIFICATION: {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View itemView = inflater.inflate(LayoutRes.lockscreen_notification, parent, false);
                return new NotificationViewHolder(itemView);
            }
            case ITEM_TYPE_NOTIFICATION_ICONS: {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View itemView = inflater.inflate(LayoutRes.lockscreen_notification_icons, parent, false);
                return new NotificationIconsViewHolder(itemView);
            }
            case ITEM_TYPE_AD_CHOICES: {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View itemView = inflater.inflate(LayoutRes.lockscreen_notification, parent, false);
                return new AdConsentViewHolder(itemView, this.activeAd);
            }
            default: {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View itemView = inflater.inflate(LayoutRes.lockscreen_notification, parent, false);
                return new EnableNotificationsViewHolder(itemView);
            }
        }
    }

    /**
     * Only rows whose content depends on data are bound here; header holders keep their own state.
     * Example: position 5 with no extra row binds items[2].
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case ITEM_TYPE_NOTIFICATION:
                int itemIndex = toItemIndex(position);
                NotificationInfo info = (NotificationInfo) this.items.get(itemIndex);
                ((NotificationViewHolder) holder).bind(info);
                break;
            case ITEM_TYPE_NOTIFICATION_ICONS:
                ((NotificationIconsViewHolder) holder).bindIcons(this.items);
                break;
            case ITEM_TYPE_AD_CHOICES:
                ((AdConsentViewHolder) holder).bindAd(this.activeAd);
                break;
        }
    }

    /**
     * Header positions use their index as id. Position 3 uses 3 when it is the extra row or the
     * single icons row. Notification rows use computeItemId, so a notification keeps its id as
     * rows move.
     */
    @Override
    public long getItemId(int position) {
        if (position < 3) {
            return position;
        }
        if (hasExtraItem() || this.singleItemMode) {
            if (position == 3) {
                return position;
            }
        }
        int itemIndex = toItemIndex(position);
        NotificationInfo info = (NotificationInfo) this.items.get(itemIndex);
        return computeItemId(info);
    }

    /**
     * Switches all five ad sources together; the constructor enables them.
     */
    void setAdsEnabled(boolean enabled) {
        AdManager.getInstance(AdManager.AdSource.LockScreen_Carousel1)
                .setEnabled(enabled);
        AdManager.getInstance(AdManager.AdSource.LockScreen_Carousel2)
                .setEnabled(enabled);
        AdManager.getInstance(AdManager.AdSource.LockScreen_Carousel3)
                .setEnabled(enabled);
        AdManager.getInstance(AdManager.AdSource.ChargeScreen).setEnabled(enabled);
        AdManager.getInstance(AdManager.AdSource.LockScreen_Skinny).setEnabled(enabled);
    }

    /**
     * A showable consent prompt replaces the notifications entirely. The enable prompt needs an
     * empty list, so an extra row always means items is empty; when both prompts qualify, the
     * consent prompt wins. The display mode is recomputed before the full refresh so row 1 matches
     * the new list.
     */
    public void setItems(List items, Activity activity) {
        this.items.clear();
        this.activeAd = findAvailableAd(activity);
        if (this.activeAd == null) {
            this.items.addAll(items);
        }
        this.showEnablePrompt = this.items.isEmpty()
                && NotificationListenerManager.isSupported()
                && !NotificationListenerManager.isAccessGranted(this.context);
        updateDisplayMode();
        notifyDataSetChanged();
    }

    /**
     * The position is converted with toItemIndex, and out-of-range results are ignored. The host
     * is told before the removal animation is requested. The mode is recomputed later through
     * updateThrottle, since fewer items can change hasUnseenNotifications.
     */
    void removeItem(int position) {
        int index = toItemIndex(position);
        if (index >= 0 && index < this.items.size()) {
            NotificationInfo removed = (NotificationInfo) this.items.remove(index);
            this.callback.onItemRemoved(removed);
            notifyItemRemoved(position);
            this.updateThrottle.post();
        }
    }

    /**
     * Example: five notifications and no extra row give 3 + 5 = 8 rows; in single-item mode the
     * same list gives 3 + 1 = 4.
     */
    @Override
    public int getItemCount() {
        int count = this.singleItemMode ? (this.items.isEmpty() ? 0 : 1) : this.items.size();
        return DEFAULT_HEADER_COUNT + count + (hasExtraItem() ? 1 : 0);
    }

    /**
     * Row 0 is the chip, row 1 the display mode, row 2 the more count. Row 3 is the extra row if
     * there is one, otherwise the icons row in single-item mode or a notification; later rows are
     * notifications. The ITEM_TYPE_SUNSET_CARD label is used here only for its value 3, as a
     * position.
     */
    @Override
    public int getItemViewType(int position) {
        switch (position) {
            case 0:
                return 4;
            case 1:
                return this.displayMode;
            case 2:
                return 5;
            case ITEM_TYPE_SUNSET_CARD:
                if (hasExtraItem()) {
                    return getExtraItemType();
                }
                return this.singleItemMode ? 7 : 6;
            default:
                return 6;
        }
    }

    /**
     * Each ad holder is hidden before destroyAds, so its listeners are removed and the host hears
     * that no ad shows; the holder is then dropped. The controller unregisters last.
     */
    public void onDestroy() {
        this.updateThrottle.cancel();
        if (this.sunsetCardHolder != null) {
            this.sunsetCardHolder.destroyCard();
            this.sunsetCardHolder = null;
        }
        for (int i = 0; i < this.adHolders.length; i++) {
            if (this.adHolders[i] != null) {
                this.adHolders[i].setVisibleState(false);
                this.adHolders[i].destroyAds();
                this.adHolders[i] = null;
            }
        }
        this.adGroupController.unregisterListeners();
    }

    /**
     * Clears resumed first, so holders created meanwhile start detached. It then pauses the
     * controller, tracker, card and ad holders, and finally removes the connectivity listener.
     */
    public void onPause() {
        this.resumed = false;
        this.adGroupController.pause();
        this.sunsetCardTracker.stopWatching();
        if (this.sunsetCardHolder != null) {
            this.sunsetCardHolder.pauseCard();
        }
        for (AdViewRecycler holder : this.adHolders) {
            if (holder != null) {
                holder.pauseIfAttached();
            }
        }
        ConnectivityMonitor.getInstance(this.context).removeListener(this.connectivityListener);
    }

    /**
     * The controller resumes and the mode refreshes before resumed is set and the holders resume.
     * A mode switch caused by the refresh is therefore applied while holders are still detached,
     * and resumeIfAttached then resumes the newly visible one. The sunset tracker starts last.
     */
    public void onResume() {
        ConnectivityMonitor.getInstance(this.context).addListener(this.connectivityListener);
        this.adGroupController.resume();
        refreshDisplay();
        this.resumed = true;
        for (AdViewRecycler holder : this.adHolders) {
            if (holder != null) {
                holder.resumeIfAttached();
            }
        }
        if (this.sunsetCardHolder != null) {
            this.sunsetCardHolder.resumeCard();
        }
        this.sunsetCardTracker.startWatching();
    }

}
