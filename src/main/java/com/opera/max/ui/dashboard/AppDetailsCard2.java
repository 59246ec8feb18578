/*
 * Shows, for one selected app, a savings summary card, a background-usage alert, a pacing info
 * card and, for some web apps, a video autoplay card. After inflation it looks up its child cards
 * and registers listeners with the app, dismissal-store, settings and web-app services. bindApp,
 * bindUsage and setTimeline choose the app, the time span and the data mode, and each of them
 * re-checks the alert. onAction attaches the summary on SHOW and, for spans of a day or less,
 * listens for bad background usage; HIDE detaches it and REMOVE drops every listener. The time
 * each app's alert was last dismissed is kept in private shared preferences to throttle the alert.
 */
package com.opera.max.ui.dashboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.opera.max.ui.v2.dialogs.BlockingDialogs;
import res.Dimens;
import res.Ids;
import app.ui.listeners.AppDetailsCardHideListener;
import app.ui.listeners.AppDetailsCardRefreshListener;
import app.ui.listeners.AppDetailsWebAppListener;

import com.opera.max.ui.grace.SavingsSummaryCard;
import com.opera.max.ui.v2.cards.FacebookVideoAutoplayCard;
import com.opera.max.ui.v2.cards.PacingInfoCard;
import com.opera.max.ui.v2.cards.SavingsSummaryBinder;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.StatsDisplayUtils;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.AppManager;
import com.opera.max.web.AppWebRestrictions;
import com.opera.max.web.BackgroundUsageMonitor;
import com.opera.max.web.CardDismissStore;
import com.opera.max.web.TimeManager;
import com.opera.max.web.UsageAccessHelper;
import com.opera.max.webapps.WebAppManager;

public class AppDetailsCard2 extends LinearLayout implements VisibilityListener {
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private SavingsSummaryCard savingsSummaryCard;
    private BgUsageAlertCard bgUsageAlertCard;
    private SavingsSummaryBinder summaryController;
    private PacingInfoCard pacingInfoCard;
    private LinearLayout autoplayContainer;
    private FacebookVideoAutoplayCard facebookAutoplayCard;

    private AppManager.AppInfo selectedApp;

    /**
     * Usage last shown in the alert, or -1 when none was seen; updateBgUsageAlert compares against
     * it to skip redundant redraws.
     */
    private long lastUsage = -1;
    private DataMode timeline;
    private boolean withinDay;
    /**
     * Guards against registering badUsageListener twice, and the callback checks it so a late
     * notification after unregistering does nothing.
     */
    private boolean listenerRegistered;
    private final AppWebRestrictions.ChangeListener usageListener = new AppDetailsCardRefreshListener(this);
    private final CardDismissStore.ScreenStateListener blockingListener = new AppDetailsCardHideListener(this);
    private final WebAppManager.UsageListener webAppsListener = new AppDetailsWebAppListener(this);
    private BackgroundUsageMonitor.BadUsageListener badUsageListener = new BackgroundUsageMonitor.BadUsageListener() {
        @Override
        public void onBadUsageChanged() {
            if (listenerRegistered) {
                updateBgUsageAlert(getBadAppUsage());
            }
        }
    };

    /**
     * Only two settings keys matter here; any other key change is ignored.
     */
    private final AppSettings.SettingsListenerAdapter settingsListener = new AppSettings.SettingsListenerAdapter() {
        @Override
        public void onStringChanged(String key) {
            if (AppSettings.peekInstance().pacingSuppressedInfoCardIds.keyEquals(key))
                updatePacingVisibility();
            else if (AppSettings.peekInstance().hideFbVideoTipCard.keyEquals(key))
                updateAutoplayCard();
        }
    };

    /**
     * The returned cooldown is measured from the time saved by saveLastAlertTime and is checked in
     * shouldShowBgUsageAlert.
     */
    private long getUsageAlertDelay() {
        AppSettings appSettings = AppSettings.getInstance(getContext());
        // In debug mode the cooldown is 120000 ms (2 minutes). Otherwise it is one day.
        return appSettings.bgUsageAlertsDebug.getValue() ? 120000 : DateUtils.DAY_IN_MILLIS;
    }

    /**
     * Keeps the autoplay card in step with the selected app. With no app selected, the card is
     * removed like it is for any other non-Facebook app.
     */
    private void updateAutoplayCard() {
        if (selectedApp != null) {
            WebAppManager.WebAppEntry entry = selectedApp.getWebAppEntry();
            if (entry != null && entry.config.isFacebook()) {
                // The card is added at most once and only while autoplay can be enabled. It is
                // removed once autoplay can no longer be enabled. For apps that are not Facebook web
                // entries the card is removed.
                if (facebookAutoplayCard == null && FacebookVideoAutoplayCard.canEnableAutoplay()) {
                    facebookAutoplayCard = new FacebookVideoAutoplayCard(getContext());
                    LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    layoutParams.topMargin = getResources().getDimensionPixelOffset(Dimens.card_spacing);
                    autoplayContainer.addView(facebookAutoplayCard, layoutParams);
                } else {
                    if (facebookAutoplayCard != null && !FacebookVideoAutoplayCard.canEnableAutoplay()) {
                        autoplayContainer.removeView(facebookAutoplayCard);
                        facebookAutoplayCard = null;
                    }
                }
                return;
            }
        }
        if (facebookAutoplayCard != null) {
            autoplayContainer.removeView(facebookAutoplayCard);
            facebookAutoplayCard = null;
        }
    }

    /**
     * All four conditions must hold for the card to show. With no app selected, the card's
     * visibility is left as it was.
     */
    private void updatePacingVisibility() {
        if (selectedApp != null) {
            CardDismissStore store = CardDismissStore.getInstance();
            int uid = selectedApp.getId();
            boolean shouldShow = selectedApp.isPacingEligible() && store.isShown(uid) && !store.isDismissed(uid) && !selectedApp.isBlockedByUser();
            pacingInfoCard.setVisibility(shouldShow ? VISIBLE : GONE);
        }
    }

    /**
     * Static entry points that let other classes run this card's private refreshes;
     * refreshPacingCard and refreshPacingVisibility do the same thing.
     */
    public static void refreshAutoplayCard(AppDetailsCard2 card) {
        card.updateAutoplayCard();
    }

    public static void refreshPacingCard(AppDetailsCard2 card) {
        card.updatePacingVisibility();
    }

    public static void refreshPacingVisibility(AppDetailsCard2 card) {
        card.updatePacingVisibility();
    }

    public AppDetailsCard2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must run after inflation because it looks up the alert card by id, and the callbacks depend
     * on prefs being set up.
     */
    private void setupAlertCard() {
        bgUsageAlertCard = (BgUsageAlertCard) findViewById(Ids.bg_usage_alert_card);
        bgUsageAlertCard.setOnCardActionListener(new BgUsageAlertCard.OnCardActionListener() {
            @Override
            public void onPrimaryAction() {
                // Nothing happens when the blocking dialog is shown instead. Otherwise the app is
                // blocked with both flag variants, and the alert time is saved so the cooldown
                // starts now.
                if (!BlockingDialogs.showIfBlocked(bgUsageAlertCard.getContext(), BlockingDialogs.Feature.APP_BLOCKING)) {
                    if (selectedApp == null) {
                        return;
                    }

                    selectedApp.setBlocked(true, true);
                    selectedApp.setBlocked(true, false);
                    hideBgUsageAlert();
                    saveLastAlertTime(selectedApp.getId(), System.currentTimeMillis());
                }
            }

            @Override
            public void onSecondaryAction() {
                // The alert is hidden even when no app is selected, but the monitor's alert is
                // cleared and the time saved only for a real app.
                hideBgUsageAlert();
                if (selectedApp == null) {
                    return;
                }
                BackgroundUsageMonitor.getInstance(getContext()).clearAlertFor(selectedApp.getId());
                saveLastAlertTime(selectedApp.getId(), System.currentTimeMillis());
            }
        });
    }

    /**
     * A visible alert keeps refreshing whatever the cooldown, while a hidden one may reappear only
     * once shouldShowBgUsageAlert allows it. A span longer than a day, or a missing app or
     * timeline, stops here.
     */
    private void updateBgUsageAlert(long usage) {
        if (selectedApp == null || !withinDay || timeline == null ||
                (bgUsageAlertCard.getVisibility() != VISIBLE && !shouldShowBgUsageAlert())) {
            return;
        }
        // Without usage access the figures can't be trusted, so the alert is hidden rather than
        // updated.
        if (UsageAccessHelper.getInstance().needsRequest()) {
            hideBgUsageAlert();
            return;
        }

        boolean hadUsage = lastUsage != -1;
        boolean hasUsage = usage != -1;
        // A hidden alert is refreshed whenever there is usage, even if the usage did not change
        boolean showAlert = bgUsageAlertCard.getVisibility() != VISIBLE && hasUsage;
        // Example: visible alert, lastUsage 500, usage 500 → return early. Hidden alert with usage
        // 500 → the message is rebuilt and shown.
        if (!showAlert && hadUsage == hasUsage && lastUsage == usage) {
            return;
        }
        lastUsage = usage;
        if (hasUsage) {
            CharSequence msg = BackgroundUsageMonitor.UsageRanker.buildAlertMessage(getContext(),
                    selectedApp.getId(), usage, timeline, BackgroundUsageMonitor.UsageRanker.Range.THIS_WEEK, true);
            // A null message means the monitor has nothing worth alerting, so the card is hidden.
            if (msg != null) {
                bgUsageAlertCard.setStyledMessage(msg);
                bgUsageAlertCard.setVisibility(VISIBLE);
            } else {
                hideBgUsageAlert();
            }
        } else {
            hideBgUsageAlert();
        }
    }

    private void registerBadUsageListener() {
        if (!listenerRegistered) {
            BackgroundUsageMonitor usageMonitor = BackgroundUsageMonitor.getInstance(getContext());
            usageMonitor.addListener(badUsageListener);
            listenerRegistered = true;
        }
    }

    /**
     * Returns -1 when no app or no timeline is set, which updateBgUsageAlert treats as no usage.
     */
    private long getBadAppUsage() {
        if (selectedApp != null && timeline != null) {
            BackgroundUsageMonitor usageMonitor = BackgroundUsageMonitor.getInstance(getContext());
            return usageMonitor.getBadUsage(selectedApp.getId(), timeline);
        }
        return -1;
    }

    /**
     * The key is the app id as a decimal string; -1 means no alert was ever dismissed for this
     * app.
     */
    private long getLastAlertTime(int appId) {
        return prefs.getLong(Integer.toString(appId), -1);
    }

    private void unregisterBadUsageListener() {
        if (listenerRegistered) {
            BackgroundUsageMonitor usageMonitor = BackgroundUsageMonitor.getInstance(getContext());
            usageMonitor.removeListener(badUsageListener);
            listenerRegistered = false;
        }
    }

    private void hideBgUsageAlert() {
        bgUsageAlertCard.setVisibility(GONE);
    }

    private boolean shouldShowBgUsageAlert() {
        if (selectedApp != null) {
            long lastAlert = getLastAlertTime(selectedApp.getId());
            // Example in debug mode: lastAlert 1,000,000 and now 1,100,000 gives 100,000 <
            // 120,000, so the alert stays hidden.
            return lastAlert == -1 || System.currentTimeMillis() - lastAlert >= getUsageAlertDelay();
        }
        return false;
    }

    private void saveLastAlertTime(int appId, long time) {
        // The editor is created once in onFinishInflate and reused; apply writes in the background
        // without blocking the UI thread.
        prefsEditor.putLong(Integer.toString(appId), time);
        prefsEditor.apply();
    }


    /**
     * The span goes to the summary in every case, but the alert is only tracked for spans up to a
     * day. Example: a span of exactly 86,400,000 ms still counts as within a day.
     */
    public void bindUsage(TimeSpan span, TimeManager.TimeChangeListener listener) {
        summaryController.setDataSource(span, listener);
        if (span.getDuration() <= DateUtils.DAY_IN_MILLIS) {
            withinDay = true;
            updateBgUsageAlert(getBadAppUsage());
        } else {
            withinDay = false;
        }
    }

    @Override
    public void onAction(Action action) {
        switch (action) {
            case SHOW:
                summaryController.setEnabled(true);
                summaryController.attachCard(savingsSummaryCard);
                // Spans longer than a day never register the bad-usage listener.
                if (withinDay) {
                    if (!UsageAccessHelper.getInstance().needsRequest()) {
                        registerBadUsageListener();
                        updateBgUsageAlert(getBadAppUsage());
                    } else {
                        unregisterBadUsageListener();
                        hideBgUsageAlert();
                    }
                }
                break;
            case HIDE:
                summaryController.removeCard(savingsSummaryCard);
                summaryController.setEnabled(false);
                unregisterBadUsageListener();
                break;
            // Undoes every registration made in onFinishInflate, plus the bad-usage listener, so
            // the services keep no reference to this view.
            case REMOVE:
                summaryController.clearCard();
                WebAppManager.getInstance().removeUsageListener(webAppsListener);
                AppSettings.getInstance(getContext()).removeListener(settingsListener);
                CardDismissStore.getInstance().unregisterListener(blockingListener);
                AppManager.getInstance(getContext()).removeListener(usageListener);
                unregisterBadUsageListener();
                break;
        }
    }

    public StatsDisplayUtils.DisplayFormat getSummaryCardDisplayFormat() {
        return savingsSummaryCard.getDisplayFormat();
    }

    public StatsDisplayUtils.DisplayVariant getSummaryCardDisplayVariant() {
        return savingsSummaryCard.getDisplayVariant();
    }

    public void setUsageDuration(long duration) {
        savingsSummaryCard.setDuration(duration);
    }

    /**
     * Child views and prefs are set up before the listeners are registered, so any callback finds
     * its fields ready.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        prefs = getContext().getSharedPreferences("com.opera.max.app.detail.bg.alert",
                Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        savingsSummaryCard = (SavingsSummaryCard) findViewById(Ids.savings_summary_card);

        summaryController = new SavingsSummaryBinder();
        setupAlertCard();
        pacingInfoCard = (PacingInfoCard) findViewById(Ids.pacing_info_card);
        // Applies the icon only if a timeline was already known by this point.
        if (timeline != null) {
            pacingInfoCard.updateIconForType(timeline);
        }
        autoplayContainer = (LinearLayout) findViewById(Ids.cards_container);
        AppManager.getInstance(getContext()).addListener(usageListener);
        CardDismissStore.getInstance().registerListener(blockingListener);
        AppSettings.getInstance(getContext()).addListener(settingsListener);
        WebAppManager.getInstance().addUsageListener(webAppsListener);
    }

    public void setSummaryEnabled(boolean enable) {
        summaryController.setExpanded(enable);
    }

    public void setTimeline(DataMode timeline) {
        this.timeline = timeline;
        summaryController.setTimeline(timeline);
        pacingInfoCard.updateIconForType(timeline);
        if (withinDay) {
            updateBgUsageAlert(getBadAppUsage());
        }
    }

    public void setSummaryCardListener(SavingsSummaryCard.SummaryListener listener) {
        savingsSummaryCard.setListener(listener);
    }

    public void setSummaryCardFormat(StatsDisplayUtils.DisplayVariant variant, StatsDisplayUtils.DisplayFormat format) {
        savingsSummaryCard.setDisplayFormat(variant, format);
    }

    public void expandSummaryCard() {
        savingsSummaryCard.setExpanded(true);
    }

    /**
     * A uid of -3 leaves the whole card unchanged.
     */
    public void bindApp(int uid, WebAppManager.WebAppEntry webApp) {
        if (uid == -3) {
            return;
        }
        if (webApp != null && webApp.config.isFreeBasics()) {
            savingsSummaryCard.setFreeBasicsMode(true);
        } else {
            savingsSummaryCard.setFreeBasicsMode(false);
        }
        summaryController.setPeriod(uid);
        // A no-uid value leaves selectedApp null, which makes the alert and pacing updates no-ops
        // and removes the autoplay card.
        selectedApp = AppManager.isNoUid(uid) ? null : AppManager.getInstance(getContext()).getAppByUid(uid);
        if (selectedApp != null) {
            pacingInfoCard.setAppId(selectedApp.getId());
        }
        // These run after selectedApp is assigned so that each one sees the new app.
        updateBgUsageAlert(getBadAppUsage());
        updatePacingVisibility();
        updateAutoplayCard();
    }

    public void setSummaryVariant(StatsDisplayUtils.DisplayVariant variant, StatsDisplayUtils.DisplayFormat format) {
        summaryController.setDateRange(variant, format);
    }
}
