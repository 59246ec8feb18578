/*
 * Shows the dashboard's cards in a scroll view with pull-to-refresh. Fixed cards made in
 * onCreateView sit at the top, and the views CardRegistry.buildList returns for the current
 * CardState, filter and activity card set follow them. Events from network, VPN, settings, plan,
 * timer and no-SIM listeners, and from the card filter, go to refreshCards. refreshCards compares
 * a fresh CardState with the one from the last build and, when the shown cards would differ, turns
 * the spinner on. After 730 ms refreshDelayer stops the spinner and rebuilds the whole list. Card
 * views implementing CardHost get pause, resume and destroy calls that follow the fragment's
 * resumed flag.
 */
package com.opera.max.ui.dashboard;

import android.graphics.Rect;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.resources.ColorRes;
import app.resources.DimenRes;
import resources.IdRes;
import resources.LayoutRes;
import app.ui.ActivityUtils;
import app.ui.BitUtils;
import app.ui.listeners.ConnectivityBoostListener;
import app.ui.listeners.CardsFragmentNetworkListener;
import app.ui.listeners.ConnectivityStateListener;
import app.ui.listeners.ReleaseCallback;
import app.ui.listeners.StopCallback;
import app.ui.listeners.SwipeRefreshRefreshListener;
import com.opera.max.ui.v2.cards.CardLifecycle;
import com.opera.max.boost.BaseTimer;
import com.opera.max.boost.BoostTimerManager;
import com.opera.max.ui.v2.cards.CardHost;
import com.opera.max.ui.v2.cards.CardListener;
import com.opera.max.ui.v2.cards.CardRegistry;
import com.opera.max.ui.v2.cards.CardScreen;
import com.opera.max.ui.v2.cards.NoSimCard;
import com.opera.max.ui.v2.cards.ResultCallback;
import com.opera.max.ui.v2.cards.SubscriptionTextUtils;
import com.opera.max.ui.v2.cards.SunsetCardBig;
import com.opera.max.ui.grace.PrivacyAddTimeNarrowCard;
import com.opera.max.ui.grace.PrivacySwitchCardProxy;
import com.opera.max.ui.grace.SavingsSwitchCard;
import com.opera.max.util.FeatureFlags;
import com.opera.max.util.LooperTask;
import com.opera.max.web.AppManager;
import com.opera.max.web.BoostManager;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.PlanManager;
import com.opera.max.web.SettingsObserver;
import com.opera.max.web.TrafficPolicy;
import com.opera.max.web.VpnStateController;
import com.opera.max.web.WebConnectionManager;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CardsFragment extends Fragment implements CardListener, CardRegistry.CardContext, ResultCallback {

    /**
     * Called from onCreate and onDestroy only when newInstance was given a host; a fragment built
     * by the no-arg constructor has a null cardsHost and notifies nobody.
     */
    public interface CardsHost {
        void onAttachCards(CardsFragment cardsFragment);
        void onDetachCards(CardsFragment cardsFragment);
    }


    /**
     * Upper limit passed to CardRegistry.buildList; it is read once, when the class loads.
     */
    private static final int MAX_CARDS = FeatureFlags.getEdition().isCompact() ? 7 : 10;

    /**
     * startRefresh and a swipe schedule this for 730 ms; stopRefresh cancels it. When it runs it
     * acts only if the spinner is still on, so a refresh already stopped does nothing.
     */
    private final LooperTask refreshDelayer = new LooperTask() {
        @Override
        protected void execute() {
            if (isRefreshing()) {
                CardsFragment cardsHost = CardsFragment.this;
                // Stopping first makes isRefreshing false during the rebuild, so ad cards reported
                // through onCardChanged can be added directly again.
                cardsHost.stopRefresh();
                cardsHost.rebuildCards();
            }
        }
    };

    /**
     * Turns the scroll view's over-scroll effect on as soon as the list leaves the top, and back
     * off 500 ms after it returns to scrollY 0, unless it leaves the top again within that time.
     */
    static class OverScrollController {

        private final View view;
        /**
         * Starts false, matching a list that has not been scrolled.
         */
        private boolean overScrollEnabled;
        /**
         * True while resetTask is posted and not yet run or cancelled.
         */
        private boolean pendingReset;
        private final Runnable resetTask;

        OverScrollController(View view) {
            this.view = view;
            this.resetTask = new OverScrollResetTask(this, view);
        }

        /**
         * Static bridge for OverScrollResetTask, a separate top-level class that cannot reach the
         * private resetOverScrollMode.
         */
        public static void resetOverScroll(OverScrollController controller, View view) {
            controller.resetOverScrollMode(view);
        }

        /**
         * Acts only when the allowed state changes, so a stream of scroll events on the same side
         * of zero posts at most one reset. Example: scrolling 0→40 enables over-scroll at once,
         * returning to 0 posts the reset, and moving to 10 within 500 ms cancels it.
         */
        private void setOverScrollAllowed(boolean allowed) {
            if (allowed != overScrollEnabled) {
                overScrollEnabled = allowed;
                if (allowed) {
                    if (pendingReset) {
                        pendingReset = false;
                        view.removeCallbacks(resetTask);
                    }
                    view.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
                } else {
                    pendingReset = true;
                    view.postDelayed(resetTask, 500L);
                }
            }
        }

        private void resetOverScrollMode(View view) {
            // A reset that is no longer pending, because setOverScrollAllowed(true) cleared the
            // flag, leaves over-scroll enabled.
            if (pendingReset) {
                pendingReset = false;
                view.setOverScrollMode(View.OVER_SCROLL_NEVER);
            }
        }
    }


    /**
     * Forwards card callbacks to the fragment while a delegate is set. onDestroyView clears it, so
     * late callbacks are dropped. addCardView and the footer click also treat a null delegate as
     * "not live".
     */
    private static class CardListenerDelegate implements CardRegistry.CardContext {
        /**
         * Set to the fragment in onCreateView and cleared in onDestroyView. buildList and
         * getPriority receive this wrapper, not the fragment itself.
         */
        private CardRegistry.CardContext delegate;

        @Override
        public void onCardChanged(CardRegistry.CardItem cardItem, boolean show) {
            // Read once into a local, so the null check and the call use the same value.
            CardRegistry.CardContext cards = delegate;
            if (cards != null) {
                cards.onCardChanged(cardItem, show);
            }
        }

        void setDelegate(CardRegistry.CardContext cardContext) {
            this.delegate = cardContext;
        }

        @Override
        public void onCardRemoved(CardRegistry.CardItem cardItem) {
            CardRegistry.CardContext cards = delegate;
            if (cards != null) {
                cards.onCardRemoved(cardItem);
            }
        }
    }

    /**
     * Collects card types reported through onCardRemoved into both sets. Each onCardChanged drops
     * its type from visibleCards. changed turns true when a type already recorded asks to be shown
     * while no card of its category is on screen. rebuildCards calls reset, and clearChanged runs
     * when a refresh starts.
     */
    private static class CardChangeTracker {

        private final Set addedCards = new HashSet();
        private final Set visibleCards = new HashSet();
        private boolean changed;

        void trackAdded(CardRegistry.CardType cardType) {
            this.addedCards.add(cardType);
            this.visibleCards.add(cardType);
        }

        void reset() {
            this.addedCards.clear();
            this.visibleCards.clear();
            this.changed = false;
        }

        void onCardChanged(CardRegistry.CardType cardType, boolean show) {
            // The type leaves visibleCards whatever show is. Example: after trackAdded(X),
            // onCardChanged(X, true) sets changed, while onCardChanged(Y, true) for a type not
            // recorded does not.
            this.visibleCards.remove(cardType);
            if (show && this.addedCards.contains(cardType)) {
                this.changed = true;
            }
        }

        void clearChanged() {
            this.changed = false;
        }
    }

    // Entry points used by the listener classes in the listeners package.
    public static void handleChange(CardsFragment fragment) {
        // handleChange, handleUpdate and handleEvent all end in refreshCards, which shows the
        // spinner only when the card state really changed.
        fragment.refreshCards();
    }

    public static void handleUpdate(CardsFragment fragment) {
        fragment.refreshCards();
    }

    public static void handleEvent(CardsFragment fragment) {
        fragment.refreshCards();
    }

    public static void handleScroll(CardsFragment fragment, OverScrollController overScrollController,
            NestedScrollView nestedScrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        fragment.onScrolled(overScrollController, nestedScrollView, scrollX, scrollY, oldScrollX, oldScrollY);
    }

    public static void handleBoostChange(CardsFragment fragment, BaseTimer baseTimer) {
        fragment.onBoostEvent(baseTimer);
    }

    /**
     * Reached from the SwipeRefreshLayout listener. The layout has already turned refreshing on by
     * then, which onRefreshTriggered requires.
     */
    public static void handleRefresh(CardsFragment fragment) {
        fragment.onRefreshTriggered();
    }

    public static void handleNetworkChange(CardsFragment fragment, NetworkInfo networkInfo) {
        fragment.onNetworkChanged(networkInfo);
    }

    private void onScrolled(
            OverScrollController overScrollController,
            NestedScrollView nestedScrollView,
            int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

        // Pull-to-refresh is enabled only while scrollY is zero. Over-scroll follows the opposite
        // rule.
        refreshLayout.setEnabled(scrollY == 0);
        // Example: at scrollY 120 the swipe is disabled and over-scroll turns on. Back at 0 the
        // swipe is enabled again and over-scroll turns off 500 ms later.
        overScrollController.setOverScrollAllowed(scrollY != 0);
    }

    /**
     * Root for TransitionManager in onResult and onDestroyView; null until onCreateView runs.
     */
    private ViewGroup transitionContainer;
    private LinearLayout cardsLayout;
    private NestedScrollView scrollView;
    private SwipeRefreshLayout refreshLayout;
    private View footerView;

    /**
     * Two instances of the same card class; the second is marked alternative in onCreateView.
     * rebuildCards puts one or both at the top, depending on savingsAvailable and the edition.
     */
    private SavingsSwitchCard savingsCard;
    private SavingsSwitchCard altSavingsCard;
    /**
     * The two privacy cards exist only if BoostManager.isRestricted was false when the view was
     * created. sunsetCard exists only if no plan was active then. noSimCard is created on the
     * first rebuild that sees no SIM.
     */
    private PrivacySwitchCardProxy privacySwitchCard;
    private PrivacyAddTimeNarrowCard privacyAddTimeCard;
    private SunsetCardBig sunsetCard;
    private NoSimCard noSimCard;
    /**
     * State used by the last rebuild; null until the first rebuildCards, and refreshCards does
     * nothing while it is null.
     */
    private CardRegistry.CardState cardState;

    /**
     * True between onResume and onPause. It decides whether cards added or rebuilt now receive
     * onResume at once.
     */
    private boolean resumed;

    /**
     * Count of fixed cards above the registry cards after the last rebuild; cards with priority
     * 2000 are inserted at this index.
     */
    private int insertIndex;

    private CardsHost cardsHost;
    private CardRegistry.CardFilter cardFilter;
    /**
     * Card category last read from MainActivity.getCardSet and passed to buildList.
     * removeActivityCard clears both it and the activity's value.
     */
    private CardRegistry.CardCategory pendingCardSet;
    /**
     * Copy of SettingsFacade.isFirstRunShown. While it is false, onCreateView builds no cards.
     */
    private boolean savingsEnabled;

    /**
     * Returns true only when the host is a MainActivity whose card set differs from
     * pendingCardSet, storing the new value. Any other activity leaves pendingCardSet as it is.
     */
    private boolean updateActivityCard() {
        boolean changed;
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            CardRegistry.CardCategory activityCard = ((MainActivity) activity).getCardSet();
            if (activityCard != pendingCardSet) {
                pendingCardSet = activityCard;
                changed = true;
            } else {
                changed = false;
            }
        } else {
            changed = false;
        }
        return changed;
    }

    /**
     * Stores the current first-run flag and returns true only when it changed to true. Example:
     * false→true returns true; true→false is stored but returns false.
     */
    private boolean updateSavingsState() {
        boolean firstRunShown = SettingsFacade.isFirstRunShown();
        if (savingsEnabled != firstRunShown) {
            this.savingsEnabled = firstRunShown;
            return firstRunShown;
        }
        return false;
    }

    /**
     * Scans the children in order and returns the first whose tagged CardType's factory has the
     * given category. Children without a tag are skipped. A null category, or a layout not yet
     * created, gives null.
     */
    private View findCardView(CardRegistry.CardCategory category) {
        if (category != null && cardsLayout != null) {
            int childCount = cardsLayout.getChildCount();
            int i = 0;
            while (i < childCount) {
                View child = cardsLayout.getChildAt(i);
                CardRegistry.CardType cardType = CardRegistry.CardType.fromView(child);
                if (cardType == null || cardType.factory.getCategory() != category) {
                    i++;
                } else {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Returns the index of the first child whose top is at or below the visible bottom edge, so a
     * card inserted there starts off screen. Example: scrollY 300, height 1000 and bottom padding
     * 100 give a bottom of 1200; children with tops 0, 500 and 1250 give 2. Returns -1 if no child
     * lies that low or the layout is empty.
     */
    private int findInsertPosition() {
        ViewGroup scrollLayout = cardsLayout;
        if (scrollLayout != null && scrollLayout.getChildCount() > 0) {
            Rect rect = new Rect();
            int bottom = scrollView.getScrollY() + scrollView.getHeight() - scrollView.getPaddingBottom();
            int childCount = cardsLayout.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childView = cardsLayout.getChildAt(i);
                rect.set(0, 0, childView.getWidth(), childView.getHeight());
                scrollView.offsetDescendantRectToMyCoords(childView, rect);
                if (rect.top >= bottom) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Adds one card outside a rebuild. It needs an activity, a built cardState, a set delegate, a
     * non-empty layout and no card of the same category on screen. A priority of -1 or a null view
     * from createView adds nothing.
     */
    private void addCardView(CardRegistry.CardType cardType) {
        FragmentActivity activity = getActivity();
        CardRegistry.CardItem cardItem = cardType.factory;
        if (activity != null && this.cardState != null && this.cardListener.delegate != null) {
            ViewGroup scrollLayout = this.cardsLayout;
            if (scrollLayout != null && scrollLayout.getChildCount() > 0 && findCardView(cardItem.getCategory()) == null) {
                int position = cardItem.getPriority(activity, this.cardState, this.cardListener);
                if (position != -1) {
                    View view = cardItem.createView(activity);
                    if (view != null) {
                        cardItem.bind(view, this.cardState);
                        cardType.tagView(view);
                        int cardMargin = getResources().getDimensionPixelSize(DimenRes.card_margin);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.topMargin = cardMargin;
                        // 2000 places the card right below the fixed cards at the top.
                        if (position == 2000) {
                            cardsLayout.addView(view, insertIndex, params);
                        } else {
                            int insertPosition = findInsertPosition();
                            // Index 0 is treated like -1 and appends to the end, so a card added
                            // here is never placed above the first child.
                            if (insertPosition > 0) {
                                cardsLayout.addView(view, insertPosition, params);
                            } else {
                                cardsLayout.addView(view, params);
                            }
                        }
                        // A card added while the fragment is resumed is resumed at once to match
                        // the cards already shown; otherwise the next SHOW dispatch reaches it.
                        if (view instanceof CardHost) {
                            CardLifecycle cardHost = (CardHost) view;
                            cardHost.setHost(this);
                            if (this.resumed) {
                                cardHost.onResume();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The spinner doubles as the refresh-pending flag; it reads false before the view exists and
     * after stopRefresh.
     */
    private boolean isRefreshing() {
        return refreshLayout != null && refreshLayout.isRefreshing();
    }

    /**
     * Listeners live in fields so onPause removes the same instances onResume added.
     */
    private final PlanManager.PlanListener planListener = new ReleaseCallback(this);
    private final CardListenerDelegate cardListener = new CardListenerDelegate();
    private final TrafficPolicy.NoSimCardCallback noSimCardCallback = new StopCallback(this);
    private final VpnStateController.StateListener vpnStateListener = new ConnectivityStateListener(this);
    private final BaseTimer.TimerListener timerListener = new ConnectivityBoostListener(this);

    private final ConnectivityMonitor.NetworkListener connectivityListener = new CardsFragmentNetworkListener(this);

    /**
     * Changes to mobile data and to Wi-Fi both lead to refreshCards.
     */
    private final WebConnectionManager.StateAdapter webStateListener = new WebConnectionManager.StateAdapter() {
        @Override
        public void onMobileChanged(boolean enabled) {
            refreshCards();
        }

        @Override
        public void onWifiChanged(boolean enabled) {
            refreshCards();
        }
    };

    private final AppSettings.SettingsListenerAdapter settingsListener = new AppSettings.SettingsListenerAdapter() {
        @Override
        public void onSettingChanged(AppSettings.SettingKey property, boolean value) {
            // Only the mobile and Wi-Fi savings switches count; other boolean settings are
            // ignored.
            if (property == AppSettings.SettingKey.MOBILE_SAVINGS || property == AppSettings.SettingKey.WIFI_SAVINGS) {
                refreshCards();
            }
        }

        @Override
        public void onStringChanged(String key) {
            // Among string settings, only the udsBgBlocking key leads to a refresh.
            if (SettingsFacade.getSettings().udsBgBlocking.keyEquals(key)) {
                refreshCards();
            }
        }
    };

    /**
     * Created in onCreate, started in onResume and stopped in onPause.
     */
    private SettingsObserver settingsObserver;
    private final CardChangeTracker cardTracker = new CardChangeTracker();

    private void refreshCards() {
        // Skipped before the first build and while a refresh is pending, so a burst of listener
        // events gives one spinner and one rebuild. The rebuild makes its own CardState;
        // newCardState is used only for the comparison.
        if (cardState != null && !isRefreshing()) {
            CardRegistry.CardState newCardState = new CardRegistry.CardState(cardFilter);
            if (cardsChanged(newCardState)) {
                computeCardState();
                startRefresh();
            }
        }
    }

    /**
     * Handles a user swipe. It drops the activity-requested card set and schedules the 730 ms
     * rebuild directly, because startRefresh refuses to act while the layout is already
     * refreshing.
     */
    private void onRefreshTriggered() {
        if (isRefreshing()) {
            removeActivityCard();
            computeCardState();
            cardTracker.clearChanged();
            refreshDelayer.schedule(730L);
        }
    }

    /**
     * Decides whether a new state would change what is shown. Any difference in dataMode or noSim
     * counts, and so does a flip of PrivacyAddTimeNarrowCard.shouldShow. Otherwise each shown
     * child is checked: the savings cards against savingsAvailable, the other fixed cards are
     * skipped, and registry cards are checked by type.
     */
    private boolean cardsChanged(CardRegistry.CardState newCardState) {
        if (cardState.matches(newCardState)) {
            return false;
        }
        if (cardState.dataMode != newCardState.dataMode) {
            return true;
        } else if (cardState.noSim != newCardState.noSim) {
            return true;
        } else if (privacyAddTimeCard != null && PrivacyAddTimeNarrowCard.shouldShow(cardState) != PrivacyAddTimeNarrowCard.shouldShow(newCardState)) {
            return true;
        } else {
            int childCount = cardsLayout.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View view = cardsLayout.getChildAt(i);
                // The main savings card only depends on savingsAvailable outside the compact edition.
                if (view == savingsCard) {
                    if (!FeatureFlags.getEdition().isCompact() && cardState.savingsAvailable != newCardState.savingsAvailable) {
                        return true;
                    }
                } else if (view == altSavingsCard) {
                    if (cardState.savingsAvailable != newCardState.savingsAvailable) {
                        return true;
                    }
                } else if (view != privacySwitchCard && view != privacyAddTimeCard && view != sunsetCard && view != noSimCard) {
                    CardRegistry.CardType type = CardRegistry.CardType.fromView(view);
                    // Web app and game cards also count as changed when the package name sets
                    // differ.
                    if ((type == CardRegistry.CardType.WebApps || type == CardRegistry.CardType.WebGames) && !BitUtils.areEqual(cardState.packageNames, newCardState.packageNames)) {
                        return true;
                    }
                    // A child with no type tag, or a type no longer visible under the new state,
                    // forces a rebuild.
                    if (type == null || !CardRegistry.isVisible(getActivity(), type, newCardState)) {
                        return true;
                    }
                }
            }
            // Reached when every shown child passes, so a state change that would only reveal
            // cards not on screen starts no rebuild.
            return false;
        }
    }

    private void onNetworkChanged(NetworkInfo networkInfo) {
        refreshCards();
    }

    private void onBoostEvent(BaseTimer baseTimer) {
        refreshCards();
    }

    public static CardsFragment newInstance(CardsHost cardsHost) {
        CardsFragment cardsFragment = new CardsFragment();
        // The host is stored in a plain field, not in the fragment arguments.
        cardsFragment.cardsHost = cardsHost;
        return cardsFragment;
    }

    /**
     * Sends one action to each child implementing CardHost: HIDE pauses, REMOVE destroys and SHOW
     * resumes. cardsLayout must already exist.
     */
    private void dispatchLifecycle(VisibilityListener.Action action) {
        int childCount = cardsLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childView = cardsLayout.getChildAt(i);
            if (childView instanceof CardHost) {
                CardLifecycle host = (CardHost) childView;
                switch (action) {
                    case HIDE:
                        host.onPause();
                        continue;
                    case REMOVE:
                        host.onDestroy();
                        continue;
                    case SHOW:
                        host.onResume();
                        break;
                }
            }
        }
    }

    /**
     * Builds a fresh state for the current filter and returns the types getVisibleTypes reports
     * for it; the cardState field is not changed.
     */
    private Set computeCardState() {
        CardRegistry.CardState state = new CardRegistry.CardState(this.cardFilter);
        return CardRegistry.getVisibleTypes(getActivity(), state);
    }

    private void rebuildCards() {
        // Replaces every card. The old cards are paused (when resumed) and destroyed before their
        // views go. The activity card set is read again, and the tracker and cardState are renewed
        // before building the new list.
        scrollView.setScrollY(0);
        if (resumed) {
            dispatchLifecycle(VisibilityListener.Action.HIDE);
        }
        dispatchLifecycle(VisibilityListener.Action.REMOVE);
        cardsLayout.removeAllViews();
        updateActivityCard();
        cardTracker.reset();
        cardState = new CardRegistry.CardState(cardFilter);
        // registryCount holds how many cards came from the registry, before the fixed cards are
        // added.
        List<View> cardList = CardRegistry.buildList(getActivity(), cardState, cardListener, pendingCardSet, MAX_CARDS);
        int registryCount = cardList.size();
        // Each fixed card goes in at index 0, so the final order is the reverse of these steps:
        // sunset, privacy switch, savings card(s), no SIM, privacy add-time, then the registry
        // cards.
        if (privacyAddTimeCard != null && PrivacyAddTimeNarrowCard.shouldShow(cardState)) {
            cardList.add(0, privacyAddTimeCard);
        }
        if (cardState.noSim) {
            if (noSimCard == null) {
                noSimCard = new NoSimCard(getContext());
            }
            cardList.add(0, noSimCard);
        }
        if (cardState.savingsAvailable) {
            cardList.add(0, savingsCard);
        } else {
            // When savings is not available, the compact edition shows both savings cards,
            // alternative above main; other editions show only the alternative one.
            if (FeatureFlags.getEdition().isCompact()) {
                cardList.add(0, savingsCard);
            }
            cardList.add(0, altSavingsCard);
        }
        if(privacySwitchCard != null) {
            cardList.add(0, privacySwitchCard);
        }
        if(sunsetCard != null && !SubscriptionTextUtils.isPlanActive()) {
            cardList.add(0, sunsetCard);
        }
        // Example: sunset, privacy switch and one savings card above four registry cards give 7 -
        // 4 = 3.
        insertIndex = cardList.size() - registryCount;
        int cardMargin = getResources().getDimensionPixelSize(DimenRes.card_margin);
        for (View view : cardList) {
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lparams.topMargin = cardMargin;
            cardsLayout.addView(view, lparams);
            // Only the host is set here; lifecycle calls come from the SHOW dispatch below or from
            // the next onResume.
            if (view instanceof CardHost) {
                ((CardHost) view).setHost(this);
            }
        }
        footerView.setVisibility(View.VISIBLE);
        // When not resumed, the cards stay unresumed and without the layout animation until
        // onResume dispatches SHOW.
        if (resumed) {
            dispatchLifecycle(VisibilityListener.Action.SHOW);
            cardsLayout.startLayoutAnimation();
        }
    }

    private boolean removeCardView(View view) {
        // A view not in the layout returns false, so a repeated removal request does not pause or
        // destroy the card twice.
        if (cardsLayout.indexOfChild(view) == -1) {
            return false;
        }
        if (view instanceof CardHost) {
            CardLifecycle host = (CardHost) view;
            // A card is paused only when the fragment is resumed, then always destroyed, in the
            // same order rebuildCards uses.
            if (resumed) {
                host.onPause();
            }
            host.onDestroy();
        }
        cardsLayout.removeView(view);
        return true;
    }

    private boolean startRefresh() {
        // The tracker flag is cleared even when this returns false.
        cardTracker.clearChanged();
        // Returns true after turning the spinner on and scheduling the 730 ms rebuild; false with
        // no layout or with a refresh already pending.
        if (refreshLayout != null && !isRefreshing()) {
            refreshLayout.setRefreshing(true);
            refreshDelayer.schedule(730L);
            return true;
        }
        return false;
    }

    private void stopRefresh() {
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
        // The timer is cancelled even when the spinner was already off.
        refreshDelayer.cancel();
    }

    /**
     * Creates the fixed cards, wires the refresh layout, scroll view and footer, then either
     * starts a delayed build, builds at once, or builds nothing until first run has been shown.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        savingsCard = new SavingsSwitchCard(getContext());
        altSavingsCard = new SavingsSwitchCard(getContext());
        altSavingsCard.setAlternative();


        if (!BoostManager.isRestricted()) {
            privacySwitchCard = new PrivacySwitchCardProxy(getContext());
            privacyAddTimeCard = new PrivacyAddTimeNarrowCard(getContext());
            privacyAddTimeCard.setPlacement(CardScreen.HomeScreen);
        }

        if(!SubscriptionTextUtils.isPlanActive()) {
            sunsetCard = new SunsetCardBig(getContext());
        }

        View childView = layoutInflater.inflate(LayoutRes.fragment_cards, viewGroup, false);
        savingsEnabled = SettingsFacade.isFirstRunShown();
        refreshLayout = childView.findViewById(IdRes.swipe_refresh);
        // State saving is off, so the framework does not restore a refreshing state into a new
        // view.
        refreshLayout.setSaveEnabled(false);
        refreshLayout.setColorSchemeResources(ColorRes.refresh_color);
        refreshLayout.setProgressBackgroundColorSchemeResource(ColorRes.refresh_background);
        int refreshOffset = getResources().getDimensionPixelSize(DimenRes.refresh_offset);
        // Example: an offset of 48 px puts the spinner at 48 to 49 px and needs a 96 px pull to
        // trigger.
        refreshLayout.setProgressViewOffset(true, refreshOffset, refreshOffset + 1);
        refreshLayout.setDistanceToTriggerSync(refreshOffset * 2);
        scrollView = childView.findViewById(IdRes.scroll_view);
        // Scroll position is not restored either; rebuildCards scrolls to the top anyway.
        scrollView.setSaveEnabled(false);
        OverScrollController overScrollController = new OverScrollController(scrollView);
        scrollView.setOnScrollChangeListener( new ScrollChangeListener(this, overScrollController));
        transitionContainer = childView.findViewById(IdRes.transition_container);
        cardsLayout = childView.findViewById(IdRes.cards_layout);
        footerView = childView.findViewById(IdRes.footer);
        // A throttled footer tap acts like a swipe: it drops the activity card set and starts a
        // refresh, but only while the delegate is set and no refresh is pending.
        footerView.setOnClickListener(new ActivityUtils.ClickThrottleListener() {
            @Override
            protected void onThrottledClick() {
                if (cardListener.delegate != null && !isRefreshing()) {
                    removeActivityCard();
                    computeCardState();
                    startRefresh();
                }
            }
        });
        // Set before any build, so callbacks from the cards built below reach the fragment.
        cardListener.setDelegate(this);
        refreshLayout.setOnRefreshListener(new SwipeRefreshRefreshListener(this));
        updateActivityCard();
        if (savingsEnabled) {
            Set cardSet = computeCardState();
            // A non-empty visible set gets the spinner and a delayed build; an empty one builds at
            // once, so the fixed cards still appear.
            if (!cardSet.isEmpty()) {
                startRefresh();
            } else {
                rebuildCards();
            }
        }
        return childView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cardsHost != null) {
            // Pairs with the onAttachCards call in onCreate.
            cardsHost.onDetachCards(this);
        }
    }

    @Override
    public void onDestroyView() {
        // Order matters. Transitions end first, and clearing the delegate drops late card
        // callbacks. Cancelling the timer stops the delayed rebuild, and the cards are then
        // destroyed and removed. Removing the layout transition keeps these removals from
        // animating.
        super.onDestroyView();
        if (transitionContainer != null) {
            TransitionManager.endTransitions(transitionContainer);
        }
        cardListener.setDelegate(null);
        stopRefresh();
        if (cardsLayout != null) {
            cardsLayout.setLayoutTransition(null);
            dispatchLifecycle(VisibilityListener.Action.REMOVE);
            cardsLayout.removeAllViews();
        }
        // refreshLayout is used without a null check, so this expects onCreateView to have run.
        refreshLayout.clearAnimation();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The boost debug item is handled here; all other items go to the superclass.
        if (menuItem.getItemId() == IdRes.boost_debug) {
            UiUtils.launchBoostDebug(getActivity());
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Unregisters every listener registered in onResume. resumed is cleared before cards are
     * paused, so a card added later is not resumed.
     */
    @Override
    public void onPause() {
        super.onPause();
        FragmentActivity activity = getActivity();
        TrafficPolicy.getInstance().removeCallback(this.noSimCardCallback);
        this.settingsObserver.stop();
        PlanManager.getInstance().removePlanListener(this.planListener);
        ConnectivityMonitor.getInstance(activity).removeListener(this.connectivityListener);
        WebConnectionManager.ensureInstance(activity).removeListener(this.webStateListener);
        BoostTimerManager.getInstance().getTimer().removeListener(this.timerListener);
        AppSettings.getInstance(activity).removeListener(this.settingsListener);
        VpnStateController.getInstance(activity).removeListener(this.vpnStateListener);
        this.resumed = false;
        dispatchLifecycle(VisibilityListener.Action.HIDE);
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        // Adds the same listener instances that onPause removes.
        VpnStateController.getInstance(activity).addListener(this.vpnStateListener);
        AppSettings.getInstance(activity).addListener(this.settingsListener);
        BoostTimerManager.getInstance().getTimer().addListener(this.timerListener);
        WebConnectionManager.ensureInstance(activity).addListener(this.webStateListener);
        ConnectivityMonitor.getInstance(activity).addListener(this.connectivityListener);
        PlanManager.getInstance().addPlanListener(this.planListener);
        this.settingsObserver.start();
        TrafficPolicy.getInstance().addCallback(this.noSimCardCallback);
        // The || stops early: when the activity card set changed, updateSavingsState is not called
        // this time. This branch starts a refresh even with a null cardState, so it builds the
        // list the first time when onCreateView skipped the build.
        if ((updateActivityCard() || updateSavingsState()) && savingsEnabled && !isRefreshing()) {
            computeCardState();
            startRefresh();
        }
        // Catches changes missed while paused; it does nothing before the first build or while the
        // refresh above is pending.
        refreshCards();
        // Set before SHOW, so cards added from here on are resumed by addCardView.
        resumed = true;
        dispatchLifecycle(VisibilityListener.Action.SHOW);
    }

    /**
     * showNew is true only when the card asks to be shown and no card of its category is on
     * screen. Only ad types are added directly, and never during a refresh, since the rebuild will
     * include them.
     */
    @Override
    public void onCardChanged(CardRegistry.CardItem cardItem, boolean show) {
        CardRegistry.CardType typeForItem = CardRegistry.CardType.fromItem(cardItem);
        if (typeForItem != null) {
            boolean showNew = show && findCardView(typeForItem.factory.getCategory()) == null;
            // The tracker is told about every known type; only ad types are added to the layout
            // here.
            this.cardTracker.onCardChanged(typeForItem, showNew);
            if (typeForItem.isAd() && showNew && !isRefreshing()) {
                addCardView(typeForItem);
            }
        }
    }

    @Override
    public void onResult(Transition selectedProvider) {
        if (transitionContainer != null) {
            TransitionManager.beginDelayedTransition(transitionContainer, selectedProvider);
        }
    }

    @Override
    public void onCardRemoved(CardRegistry.CardItem cardItem) {
        // Only records the type in the tracker; no view is removed here.
        CardRegistry.CardType typeForItem = CardRegistry.CardType.fromItem(cardItem);
        if (typeForItem != null) {
            cardTracker.trackAdded(typeForItem);
        }
    }

    @Override
    public void requestCardRemoval(View cardView) {
        // The boolean from removeCardView is dropped; a view not in the layout is left alone.
        removeCardView(cardView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (cardsHost != null) {
            cardsHost.onAttachCards(this);
        }

        // The observer is built here because getActivity returns the activity only once the
        // fragment is attached.
        settingsObserver = new SettingsObserver(getActivity()) {
            @Override
            public void onChanged(AppManager manager) {
                refreshCards();
            }
        };
    }

    public void scrollToTop() {
        if (scrollView != null) {
            // The scrollTo that follows moves to the top at once instead of waiting for the smooth
            // scroll.
            scrollView.smoothScrollTo(0, 0);
            scrollView.scrollTo(0, 0);
        }
    }

    public void setCardFilter(CardRegistry.CardFilter cardFilter) {
        // Filters are compared by reference. The next rebuild reads the new filter even when
        // refreshCards does nothing.
        if (this.cardFilter != cardFilter) {
            this.cardFilter = cardFilter;
            refreshCards();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    private boolean removeActivityCard() {
        // Clears the activity's card set only if it still equals the one this fragment used, so a
        // newer choice made in the activity is kept. Returns whether a set was pending.
        if (pendingCardSet != null) {
            FragmentActivity activity = getActivity();
            if (activity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) activity;
                if (mainActivity.getCardSet() == pendingCardSet) {
                    mainActivity.setCardSet(null);
                }
            }
            pendingCardSet = null;
            return true;
        }
        return false;
    }
}
