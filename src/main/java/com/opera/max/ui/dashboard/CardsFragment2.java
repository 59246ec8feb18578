/*
 * Shows a BlockingEventTimeline whose header holds a short list of status cards, chosen from the
 * current data mode, protection state and connectivity. onCreateView builds the timeline and calls
 * updateStatus(true). onResume registers change listeners and onPause removes them, and changes
 * reach refreshStatus or updateCards. updateStatus caches the data mode and two flags, and it
 * touches the header variant and the cards only when one of them differs. Cards are rebuilt as a
 * whole only when the ordered list of wanted card types changes, and a static helper builds the
 * access dialog for an app looked up by uid.
 */
package com.opera.max.ui.dashboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.opera.max.BoostApplication;
import com.opera.max.ui.grace.TimelineHeader;
import com.opera.max.ui.v2.cards.UnprotectedAppsCardSmall;
import com.opera.max.ui.v2.cards.YouAreAtRiskCard;
import com.opera.max.ui.v2.timeline.BlockingEventTimeline;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.ui.v2.timeline.TimelinePresenter;
import com.opera.max.util.DrawableHelper;
import com.opera.max.util.FeatureFlags;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.AppManager;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.TimeManager;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.WebAppSelection;
import com.opera.max.web.WebConnectionManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.ui.listeners.ConnectivityMonitorNetworkListener;
import app.ui.listeners.ContextDialogClickListener;
import app.ui.listeners.DialogClickDelegate;
import app.ui.listeners.ProtectionChangeListener;
import app.ui.listeners.ReloadCallback;
import app.ui.listeners.TimeManagerListener;
import res.Colors;
import res.Dimens;
import res.Drawables;
import res.Ids;
import res.Layouts;
import res.Strings;
import rules.ConfigLoader;
import rules.RulesManager;
import app.ui.ActivityUtils;
import app.ui.StringUtils;

public class CardsFragment2 extends Fragment {

    /**
     * Implemented by the hosting activity. onAttach casts the activity, then onCreate reports the
     * fragment through onAttachCards and onDestroy reports it through onDetachCards. If the
     * activity does not implement this, the cast fails with a printed stack trace and cardsHost is
     * not assigned.
     */
    public interface CardsHost {

        /**
         * Called when a valid {@link CardsFragment2 cards} is attached to your activity.
         *
         * @param cardsFragment {@link CardsFragment2} that is currently attached to your activity.
         */
        void onAttachCards(CardsFragment2 cardsFragment);

        /**
         * This is called when a {@link CardsFragment2 cards} is detached from your activity.
         *
         * @param cardsFragment {@link CardsFragment2} that will be detached from your activity.
         */
        void onDetachCards(CardsFragment2 cardsFragment);
    }

    /**
     * Each card view carries its CardType as its view tag, and currentCardTypes reads these tags
     * back to compare them with what updateCards wants.
     */
    private enum CardType {
        YOU_ARE_AT_RISK,
        OEM_MANAGE_MOBILE_PRIVACY,
        UNPROTECTED_APPS,
    }

    /**
     * Card views currently shown, in the order they were added; only addCard fills it and only
     * removeAllCards empties it.
     */
    private final ArrayList cards;
    /**
     * A wifi or mobile connection change re-reads the status without forcing it; the listener is
     * registered only between a SHOW and the next HIDE.
     */
    private final WebConnectionManager.StateListener statusListener = new WebConnectionManager.StateAdapter() {
        @Override
        public void onWifiConnectedChanged(boolean connected) {
            refreshStatus();
        }

        @Override
        public void onMobileConnectedChanged(boolean connected) {
            refreshStatus();
        }
    };

    private final ConfigLoader.ConfigListener vpnStateListener;

    private final WebAppSelection.SelectionListener protectionListener;

    /**
     * Last values read in updateStatus; comparing new readings against these decides whether the
     * header variant and the cards are refreshed.
     */
    private boolean wifiProtected;
    private boolean connected;

    /**
     * Reset to null in onCreateView, so the first updateStatus always sees a mode change and
     * pushes the mode into the new timeline.
     */
    private DataMode dataMode;
    private final ConnectivityMonitor.NetworkListener connectivityListener;
    private CardsHost cardsHost;
    /**
     * Created for each view with a size argument of 32 and released in onDestroyView.
     */
    private AppIconCache iconsCache;

    private BlockingEventTimeline timeline;
    private TimelinePresenter timelinePresenter;

    /**
     * Lives as long as the fragment. Its presenter is set in onCreateView and cleared in
     * onDestroyView.
     */
    private final TimelinePresenter.Callbacks timelineCallbacks = new TimelinePresenter.Callbacks();

    /**
     * Handed to timeline.setTimeRange each time the timeline is reloaded for today.
     */
    private final TimeManager.TimeChangeListener timeListener = new TimeManagerListener(this);


    /**
     * Inner view of the UNPROTECTED_APPS card while one is shown, so updateCards can refresh its
     * summary without rebuilding the card.
     */
    private UnprotectedAppsCardSmall unprotectedCard;

    /**
     * Listeners that need the fragment are built here with this, and they reach back through the
     * static entry points below because the methods they call are private.
     */
    public CardsFragment2() {
        cards = new ArrayList();

        connectivityListener = new ConnectivityMonitorNetworkListener(this);

        protectionListener = new ProtectionChangeListener(this);

        vpnStateListener = new ReloadCallback(this);


    }

    // Entry points used by the listener classes
    public static void refreshCards(CardsFragment2 fragment) {
        fragment.updateCards();
    }

    /**
     * The button index is ignored; the dialog is only dismissed.
     */
    public static void closeDialog(DialogInterface dialog, int which) {
        dismissDialog(dialog, which);
    }

    public static void reloadTimeline(CardsFragment2 fragment) {
        fragment.updateTimeline();
    }

    public static void onNetworkChanged(CardsFragment2 fragment, NetworkInfo networkInfo) {
        fragment.onNetworkInfoChanged(networkInfo);
    }

    public static void reloadCards(CardsFragment2 fragment) {
        fragment.updateCards();
    }

    public static void allowApp(AppManager.AppInfo appInfo, Context context, DialogInterface dialog, int which) {
        allowAppAndNotify(appInfo, context, dialog, which);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of this fragment.
     */
    public static CardsFragment2 newInstance() {
        CardsFragment2 fragment = new CardsFragment2();
        return fragment;
    }

    /**
     * Reads the tags of the shown cards in order. updateCards compares the result with
     * List.equals, which is order-sensitive: [YOU_ARE_AT_RISK] equals only [YOU_ARE_AT_RISK], and
     * a reordered list counts as a change.
     */
    private List currentCardTypes() {
        List<CardType> cardTypes = new ArrayList();
        for (View cardView : (ArrayList<View>) this.cards) {
            cardTypes.add((CardType) cardView.getTag());
        }
        return cardTypes;
    }

    /**
     * Only detaches the view from the timeline; the caller removes it from cards.
     */
    private void removeCardView(View cardView) {
        if (this.timeline != null) {
            this.timeline.removeHeaderView(cardView);
        }
    }

    /**
     * The view is recorded in cards even while there is no timeline, so removeAllCards still
     * clears it later.
     */
    private void addCard(CardType cardType, View cardView) {
        this.cards.add(cardView);

        if (this.timeline != null) {
            this.timeline.addHeaderView(cardView);
        }
        if (cardType == CardType.UNPROTECTED_APPS) {
            this.unprotectedCard = (UnprotectedAppsCardSmall) cardView.findViewById(Ids.unprotected_apps_card);
        }
    }

    private void onNetworkInfoChanged(NetworkInfo networkInfo) {
        refreshStatus();
    }

    private void updateTimeline() {
        if (this.timeline != null) {
            this.timeline.setTimeRange(TimeSpan.today(), this.timeListener);
        }
    }

    /**
     * Inflated with no parent and attachToRoot false, because the timeline adds the view itself as
     * a header.
     */
    private View createPrivacyCard() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        return inflater.inflate(
                Layouts.card_oem_manage_mobile_privacy, null, false);
    }

    private View createUnprotectedAppsCard() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        return inflater.inflate(
                Layouts.card_unprotected_apps, null, false);
    }

    /**
     * The new card starts on the current data mode; later, updateStatus keeps existing at-risk
     * cards in step when the mode changes.
     */
    private View createAtRiskCard() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View cardView = inflater.inflate(
                Layouts.card_you_are_at_risk, null, false);

        final YouAreAtRiskCard card = (YouAreAtRiskCard) cardView.findViewById(Ids.you_are_at_risk_card);

        card.setDataMode(this.dataMode);

        return cardView;
    }

    /**
     * The tag set here is what lets currentCardTypes identify the card later. An unknown type
     * returns null, and updateCards skips it.
     */
    private View createCardView(CardType cardType) {
        View cardView;
        switch (cardType) {
            case YOU_ARE_AT_RISK:
                cardView = createAtRiskCard();
                break;
            case UNPROTECTED_APPS:
                cardView = createUnprotectedAppsCard();
                break;
            case OEM_MANAGE_MOBILE_PRIVACY:
                cardView = createPrivacyCard();
                break;
            default:
                return null;
        }
        cardView.setTag(cardType);
        return cardView;
    }

    /**
     * The action always reaches the timeline first. HIDE removes listeners in the reverse of
     * SHOW's order; other actions, such as REMOVE from onDestroyView, reach only the
     * timeline.
     */
    private void onVisibilityChanged(ActionHandler.Action visibility) {
        // On SHOW, refreshStatus and updateCards run after the listeners are in place, so changes
        // missed while paused are picked up. If refreshStatus already rebuilt the cards, the
        // second updateCards finds the same types and only refreshes the unprotected-apps summary.
        if (this.timeline != null) {
            this.timeline.onAction(visibility);
        }

        Context context = getContext();
        switch (visibility) {
            case HIDE:
                RulesManager.getInstance(context)
                        .getConfigLoader().removeListener(this.vpnStateListener);
                AppManager.getInstance(context)
                        .removeListener(this.protectionListener);
                ConnectivityMonitor.getInstance(context)
                        .removeListener(this.connectivityListener);
                WebConnectionManager.ensureInstance(context).removeListener(this.statusListener);
                break;
            case SHOW:
                WebConnectionManager.ensureInstance(context).addListener(this.statusListener);
                ConnectivityMonitor.getInstance(context).addListener(this.connectivityListener);
                AppManager.getInstance(context)
                        .addListener(this.protectionListener);
                RulesManager.getInstance(context)
                        .getConfigLoader().addListener(this.vpnStateListener);
                refreshStatus();
                updateCards();
                break;
        }
    }

    /**
     * A check without forcing: nothing is updated unless the mode or one of the two flags has
     * changed.
     */
    private void refreshStatus() {
        updateStatus(false);
    }

    /**
     * Example: cached wifiProtected is true and connected is true, and a new reading gives
     * connected false with the same protection. Only connectedChanged is true, so both fields are
     * stored, the header variant is left alone and updateCards runs. With force true, both flags
     * count as changed and the header is always set.
     */
    private void updateStatus(boolean force) {
        DataMode mode = UiUtils.getTimelineMode();
        if (mode != this.dataMode) {
            this.dataMode = mode;
            this.timeline.setDataMode(this.dataMode);
            for (View cardView : (ArrayList<View>) this.cards) {
                if (cardView.getTag() == CardType.YOU_ARE_AT_RISK) {
                    ((YouAreAtRiskCard) cardView.findViewById(Ids.you_are_at_risk_card)).setDataMode(this.dataMode);
                }
            }
            updateTimeline();
            // The cached flags were read for the old mode, so after a mode change the header and
            // cards are refreshed even if the new readings match.
            force = true;
        }
        Context context = getContext();

        // Read the latest for the current settings
        boolean wifiProtected = WebConnectionManager.ensureInstance(context)
                .isTimelineAllowed(this.dataMode);
        boolean connected = ConnectivityMonitor.getInstance(context)
                .isConnectedFor(this.dataMode);

        boolean protectionChanged = force || this.wifiProtected != wifiProtected;
        boolean connectedChanged = force || this.connected != connected;

        if (protectionChanged || connectedChanged) {
            this.wifiProtected = wifiProtected;
            this.connected = connected;
            if (protectionChanged) {
                updateHeaderVariant();
            }
            updateCards();
        }
    }

    /**
     * The timeline header shows protected requests when wifiProtected is true and high-risk
     * requests otherwise.
     */
    private void updateHeaderVariant() {
        if (this.timeline != null) {
            this.timeline.setHeaderDisplayVariant(
                    this.wifiProtected
                            ? TimelineHeader.DisplayVariant.ProtectedRequests
                            : TimelineHeader.DisplayVariant.HighRiskRequests);
        }
    }

    /**
     * Picks the card types, then applies them. With native code loaded and VPN supported:
     * unprotected and connected gives YOU_ARE_AT_RISK, protected with at least one unprotected app
     * gives UNPROTECTED_APPS, and unprotected and disconnected gives none.
     * OEM_MANAGE_MOBILE_PRIVACY is appended when both feature flags are set and Wifi is allowed
     * but Mobile is not. The list therefore holds at most two types, with the OEM card last.
     */
    private void updateCards() {
        List cardTypes = new ArrayList();
        final Context context = getContext();
        if (BoostApplication.isNativeLoaded() && VpnStateManager.isVpnSupported()) {
            if (!this.wifiProtected && this.connected) {
                cardTypes.add(CardType.YOU_ARE_AT_RISK);
            } else if (this.wifiProtected) {
                if (!AppManager.getInstance(context).getUnprotectedApps().isEmpty()) {
                    cardTypes.add(CardType.UNPROTECTED_APPS);
                }
            }
        }
        if (FeatureFlags.getInstance().isOemUdsReady() && FeatureFlags.getInstance().isTestMode()) {
            WebConnectionManager connectionManager = WebConnectionManager.ensureInstance(context);
            if (connectionManager.isAllowed(WebConnectionManager.NetworkType.Wifi)
                    && !connectionManager.isAllowed(WebConnectionManager.NetworkType.Mobile)) {
                cardTypes.add(CardType.OEM_MANAGE_MOBILE_PRIVACY);
            }
        }

        // Rebuilds only when the wanted types differ from those shown. Otherwise the existing
        // views are kept, and a shown unprotected-apps card only refreshes its summary.
        if (!cardTypes.equals(this.currentCardTypes())) {
            removeAllCards();
            Iterator it = cardTypes.iterator();
            while (it.hasNext()) {
                CardType cardType = (CardType) it.next();
                View card = createCardView(cardType);
                if (card != null) {
                    addCard(cardType, card);
                }
            }
        } else if (this.unprotectedCard != null) {
            this.unprotectedCard.updateSummary();
        }
    }

    private void removeAllCards() {
        Iterator iterator = this.cards.iterator();
        while (iterator.hasNext()) {
            removeCardView((View) iterator.next());
            // Removing through the iterator empties cards while walking it without a
            // ConcurrentModificationException.
            iterator.remove();
        }
        // Cleared because the card that held this view is gone.
        this.unprotectedCard = null;
    }

    /**
     * Marks the app allowed, shows a long toast naming the app in a themed context, then dismisses
     * the dialog; which is unused.
     */
    private static void allowAppAndNotify(AppManager.AppInfo appInfo, Context themedContext, DialogInterface dialog, int which) {
        appInfo.setAllowed(true);
        Toast.makeText(ActivityUtils.createThemedContext(themedContext), themedContext.getString(Strings.app_allowed_toast, appInfo.getLabel()), Toast.LENGTH_LONG).show();
        dialog.dismiss();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * The timeline must exist before the presenter wraps it and before updateStatus(true) runs,
     * since updateStatus calls timeline.setDataMode. Listeners are not registered here; onResume
     * does that.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        this.iconsCache = new AppIconCache(getActivity(), 32);

        View root = inflater.inflate(Layouts.cards_fragment, parent, false);

        this.timeline = (BlockingEventTimeline) root.findViewById(Ids.timeline);

        this.timelinePresenter = new TimelinePresenter(this.timeline);

        this.timelineCallbacks.setPresenter(this.timelinePresenter);

        this.timeline.setIconsCache(this.iconsCache);

        this.dataMode = null;
        updateStatus(true);

        return root;
    }

    /**
     * Reports the detachment to the host, matching the onAttachCards call made in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.cardsHost != null) {
            this.cardsHost.onDetachCards(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // REMOVE reaches only the timeline. Status listeners are dropped only by the HIDE that
        // onPause sends.
        onVisibilityChanged(ActionHandler.Action.REMOVE);
        // Cards are removed while the timeline still exists. The timeline is then dropped, so
        // methods that check for a null timeline leave it alone afterwards.
        if (this.timeline != null) {
            removeAllCards();
            this.timeline = null;
        }
        if (this.iconsCache != null) {
            this.iconsCache.release();
            this.iconsCache = null;
        }
        // The presenter is released and unset from timelineCallbacks, which outlives the view.
        if (this.timelinePresenter != null) {
            this.timelinePresenter.release();
            this.timelinePresenter = null;
            this.timelineCallbacks.setPresenter(null);
        }
    }

    /**
     * HIDE reaches the timeline and removes the listeners first; after that the callbacks are
     * marked not visible.
     */
    @Override
    public void onPause() {
        super.onPause();
        onVisibilityChanged(ActionHandler.Action.HIDE);
        this.timelineCallbacks.setVisible(false);
    }

    /**
     * Mirrors onPause: the listeners and a status refresh come first, then the callbacks are
     * marked visible.
     */
    @Override
    public void onResume() {
        super.onResume();
        onVisibilityChanged(ActionHandler.Action.SHOW);
        this.timelineCallbacks.setVisible(true);
    }

    public void setTimelineActive(boolean active) {
        this.timelineCallbacks.setActive(active);
    }

    /**
     * Only scrolls the timeline to its top, and does nothing while there is no view.
     */
    public void refreshTimeline() {
        if (this.timeline != null) {
            this.timeline.scrollToTop();
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            this.cardsHost = (CardsHost) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (this.cardsHost != null) {
            this.cardsHost.onAttachCards(this);
        }
    }

    /**
     * Looks up the app by uid and returns without a dialog when none is found. An app that
     * UiUtils.isHostAllowed accepts gets an info message with no icon or title. A blocked app that
     * is not locked gets the blocked message, a blank line, a hint and an allow button. A locked
     * blocked app gets only the blocked message. Every shown dialog gets a close button.
     */
    public static void showAppAccessDialog(final Context context, int uid) {
        AppManager.AppInfo appInfo = AppManager.getInstance(context).getAppByUid(uid);
        if (appInfo == null) {
            return;
        }

        boolean allowedApp = UiUtils.isHostAllowed(appInfo);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, ActivityUtils.DEFAULT_THEME);

        if (!allowedApp) {
            dialogBuilder.setIcon(

                    DrawableHelper.getTintedDrawable(
                            context,
                            Drawables.dialog_icon,
                            Dimens.dialog_icon_size,
                            Colors.dialog_icon_tint));

            dialogBuilder.setTitle(
                    Strings.app_access_title);
        }

        if (allowedApp) {
            dialogBuilder.setMessage(
                    Strings.app_allowed_info);
        } else {
            if (!appInfo.isLocked()) {
                // The app can be allowed from this dialog
                final SpannableStringBuilder builder = new SpannableStringBuilder(context.getString(
                        Strings.app_blocked_message));
                // Two newlines leave one blank line between the blocked message and the hint.
                builder.append("\n").append("\n");
                builder.append(context.getString(Strings.allow_app_hint));
                // The app label replaces the %s placeholder and is coloured with the highlight
                // colour; building it in a SpannableStringBuilder keeps the span.
                StringUtils.replacePlaceholder(builder, "%s",
                        appInfo.getLabel(),
                        new ForegroundColorSpan(
                                ContextCompat.getColor(context, Colors.app_name_highlight)));
                dialogBuilder.setMessage(builder);
                // The allow action sits on the negative button, and close sits on the positive
                // one.
                dialogBuilder.setNegativeButton(
                        Strings.allow_button,
                        new ContextDialogClickListener(appInfo, context));
            } else {
                final SpannableStringBuilder builder = new SpannableStringBuilder(context.getString(
                        Strings.app_blocked_message));
                StringUtils.replacePlaceholder(builder, "%s",
                        appInfo.getLabel(),
                        new ForegroundColorSpan(
                                ContextCompat.getColor(context, Colors.app_name_highlight)));
                dialogBuilder.setMessage(builder);
            }
        }

        dialogBuilder.setPositiveButton(
                Strings.close_button,
                new DialogClickDelegate());

        dialogBuilder.show();
    }
}
