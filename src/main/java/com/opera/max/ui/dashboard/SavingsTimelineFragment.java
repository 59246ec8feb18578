/*
 * Shows all-time data savings for one network mode: a summary card fed by a SavingsSummaryBinder,
 * a top-savers card, a top-apps card whose subtitle counts apps with usage since the start day,
 * and share and rate buttons. onCreate reads the mode from the arguments and computes startTime,
 * which onCreateView then uses both for the binder's time span and for an open-ended usage-history
 * subscription. Resume and pause toggle the binder, the subscription and the hosted cards, and
 * onDestroyView tears down what onCreateView set up, including the VPN and settings listeners. VPN
 * state and direct-mode settings switch the summary between savings and wasted data.
 */
package com.opera.max.ui.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import dialogs.RateUsDialog;
import app.ui.listeners.ClickDelegate;
import app.ui.listeners.ShareClickListener;
import app.ui.listeners.SyncCallback;

import com.opera.max.ui.grace.SavingsSummaryCard;
import com.opera.max.ui.v2.cards.BaseCard;
import com.opera.max.ui.v2.cards.CardHost;
import com.opera.max.ui.v2.cards.SavingsSummaryBinder;
import com.opera.max.ui.v2.cards.TopSaversCard;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.StatsDisplayUtils;
import com.opera.max.util.IntentUtils;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.BoostManager;
import com.opera.max.web.TimeManager;
import com.opera.max.web.VpnStateController;
import com.opera.max.web.WebUsage;
import com.opera.max.web.WebUsageManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import com.opera.max.global.R;

public class SavingsTimelineFragment extends Fragment {

    /**
     * Inner class so it can read the fragment's timelineMode and getActivity() when See details is clicked.
     */
    class TopAppsCard extends BaseCard {
        public TopAppsCard(Context context) {
            super(context);
        }

        public void setSubtitle(CharSequence text) {
            messageView.setText(text);
        }

        public void setupCard(int iconRes, int tintRes, int titleRes) {
            iconView.setImageResource(iconRes);
            setIconTint(tintRes);
            titleView.setText(titleRes);
            // The See details button goes through TopAppsSeeDetailsListener back to
            // onSeeDetailsClick and from there to handleSeeDetails.
            setPrimaryButtonText(R.string.seeDetailsLabel,
                    new TopAppsSeeDetailsListener(this));
        }

        private void handleSeeDetails(View btn) {
            // Uses the outer fragment's timelineMode both for the analytics MODE parameter and for
            // the usage screen it opens.
            analytics.Analytics.event(analytics.AnalyticsEvent.ALL_TIME_TOP_APPS_SEE_DETAILS_CLICKED)
                    .put(analytics.AnalyticsParam.MODE, SavingsTimelineFragment.this.timelineMode.toString())
                    .send();

            AppsUsageActivity.startAppUsage(SavingsTimelineFragment.this.getActivity(), SavingsTimelineFragment.this.timelineMode);
        }

        /**
         * Static so the listener class in its own file can trigger the private handler.
         */
        public static void onSeeDetailsClick(TopAppsCard card, View view) {

            card.handleSeeDetails(view);
        }
    }

    /**
     * Defaults to Mobile; onCreate replaces it from the arguments bundle, again falling back to
     * Mobile when the bundle has no mode.
     */
    DataMode timelineMode = DataMode.Mobile;
    /**
     * Start of the first day with data, in the same time base as TimeSpan.now(); set in onCreate
     * and read by the binder span, the usage subscription and the subtitle date.
     */
    private long startTime;
    private SavingsSummaryCard savingsCard;
    private TopAppsCard topAppsCard;
    private LinearLayout appsContainer;

    /**
     * Cards that receive host, pause, resume and destroy calls from this fragment; emptied in
     * onDestroyView so cards of a destroyed view are not driven again after a new view is created.
     */
    private List<CardHost> cards = new ArrayList<>();

    private SavingsSummaryBinder dataLoader;
    /**
     * Variant last pushed to savingsCard; null forces the next updateSavingsMode to apply one.
     */
    private StatsDisplayUtils.DisplayVariant savingsMode;

    private WebUsageManager usageStore;
    private WebUsage.UidTracker usageSubscription;
    private AppIconCache usageLoader;

    // Callback for VPN state change notification
    private VpnStateController.StateListener networkListener = new SyncCallback(this);
    /**
     * Only the two direct-mode keys trigger an update; every other setting change is ignored.
     */
    private AppSettings.SettingsListener vpnListener = new AppSettings.SettingsListenerAdapter() {
        @Override
        public void onSettingChanged(AppSettings.SettingKey key, boolean value) {
            if (key == AppSettings.SettingKey.VPN_DIRECT_MODE_ON_MOBILE ||
                    key == AppSettings.SettingKey.VPN_DIRECT_MODE_ON_WIFI) {

                updateSavingsMode();
            }
        }
    };

    /**
     * Static entry points that let listener classes defined elsewhere reach the private handlers.
     */
    public static void refreshSummary(SavingsTimelineFragment fragment) { fragment.updateSavingsMode(); }

    public static void handleRateClick(SavingsTimelineFragment fragment, View view) { fragment.onRateClicked(view); }

    public static void handleShareClick(SavingsTimelineFragment fragment, View view) { fragment.onShareClicked(view); }

    /**
     * Builds the top-apps card and appends it to the topAppsContainer layout at full width and
     * content height.
     */
    private TopAppsCard addTopAppsCard(View parent) {
        TopAppsCard topApps = new TopAppsCard(getActivity());
        topApps.setupCard(
                R.drawable.iconTopApps,
                R.color.cardIconTint,
                R.string.topAppsTitle);

        LinearLayout container = (LinearLayout) parent.findViewById(R.id.topAppsContainer);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        container.addView(topApps, params);

        return topApps;
    }

    // Collecting data starts on the day of the earlier of the first install and the oldest data counter.
    private long computeStartTime() {
        AppSettings settings = AppSettings.getInstance(getActivity());
        long start = settings.getFirstInstall();

        WebUsageManager webUsage = WebUsageManager.getInstance(getActivity());
        long oldest = webUsage.getDataCounter();
        // A counter of 0 or less counts as no data, so the install time stands; for example,
        // install on day 10 at 14:00 and the oldest counter on day 8 at 09:00 give the start of
        // day 8.
        if (oldest > 0)
            start = Math.min(start, oldest);

        long day = TimeSpan.startOfDay(start);
        return day;
    }

    private void onShareClicked(View view) {

        IntentUtils.shareApp(view.getContext());

        analytics.Analytics.event(analytics.AnalyticsEvent.ALL_TIME_SHARE_CLICKED)
                .put(analytics.AnalyticsParam.MODE, timelineMode.toString())
                .send();
    }

    private void onRateClicked(View view) {

        analytics.Analytics.event(analytics.AnalyticsEvent.ALL_TIME_RATE_CLICKED)
                .put(analytics.AnalyticsParam.MODE, timelineMode.toString())
                .send();

        // getActivity() may be null; the rate dialog is then skipped.
        if (getActivity() != null) {
            RateUsDialog.show(getActivity());
        }
    }

    /**
     * The mode travels in the arguments bundle, which the framework keeps across fragment
     * re-creation, and onCreate reads it back.
     */
    public static SavingsTimelineFragment newInstance(DataMode mode) {
        SavingsTimelineFragment fragment = new SavingsTimelineFragment();
        fragment.setArguments(mode.toBundle());
        return fragment;
    }

    private final TimeManager.TimeChangeListener timeListener = new TimeManager.TimeChangeListener() {
        @Override
        public void onTimeChanged() {
            // On a time change the span is rebuilt from startTime to the end of the current day,
            // so a newly started day is included; the same listener is passed again.
            TimeSpan day = new TimeSpan(startTime,
                    TimeSpan.endOfDay(TimeSpan.now()) - startTime);
            dataLoader.setDataSource(day, this);
        }
    };

    private void loadUsageList() {

        // getView() is null until onCreateView has returned and again after the view is destroyed,
        // so notifications arriving then do not touch the views.
        if (getView() != null) {

            // Only the size of this list is used by showUsageList.
            List usage = usageSubscription.listCounters(false);
            showUsageList(usage);
        }
    }

    private void pauseUsage() {
        usageSubscription.setActive(false);
    }

    private void resumeUsage() {
        usageSubscription.setActive(true);

        // If the history is already loaded, the list is shown at once instead of waiting for
        // usageListener to fire.
        if (usageSubscription.isLoaded()) {
            loadUsageList();
        }
    }

    private void setupViewButtons(View parent) {
        ShareClickListener shareListener = new ShareClickListener(this);
        BoostManager booster = BoostManager.getInstance(getActivity());
        // When the partner turned rating off, one wide share button replaces the share-and-rate
        // row.
        if (booster.isOemBrandingEnabled() && booster.getOemFlags().disableRateUs) {
            parent.findViewById(R.id.buttonRow).setVisibility(View.GONE);

            View wideButton = parent.findViewById(R.id.wideButton);
            wideButton.setVisibility(View.VISIBLE);
            wideButton.setOnClickListener(shareListener);
        } else {
            parent.findViewById(R.id.buttonRow).setVisibility(View.VISIBLE);
            parent.findViewById(R.id.wideButton).setVisibility(View.GONE);

            parent.findViewById(R.id.shareButton).setOnClickListener(shareListener);

            parent.findViewById(R.id.rateButton)
                    .setOnClickListener(new ClickDelegate(this));
        }
    }

    private WebUsage.Notifier usageListener = new WebUsage.Notifier() {
        @Override
        public void fire(WebUsage.TrackerBase tracker) {
            loadUsageList();
        }
    };

    private void subscribeUsage() {

        // The length is chosen so that start plus length equals Long.MAX_VALUE, leaving the range
        // open at the end so later usage is included.
        TimeSpan rng = new TimeSpan(startTime, Long.MAX_VALUE - startTime);

        // A new subscription is made on each onCreateView and closed in onDestroyView through
        // releaseUsageSubscription.
        usageSubscription = usageStore.loadHistory(rng,
                WebUsage.UsageFilter.forCarriers(timelineMode.getCarriers()),
                usageListener);
    }

    private void setupSavingsCard(View body) {
        savingsCard = (SavingsSummaryCard) body.findViewById(R.id.savingsSummaryCard);
        savingsCard.setAllTimeSpanFormat(true);
        // Cleared so the first updateSavingsMode call always differs from it and pushes a variant
        // to the newly found card.
        savingsMode = null;
        updateSavingsMode();

        savingsCard.setListener(new SavingsSummaryCard.SummaryListener() {
            @Override
            public void onVariantClick(StatsDisplayUtils.DisplayVariant variant, StatsDisplayUtils.DisplayFormat format) {
            }

            @Override
            public void onRangeSelected(StatsDisplayUtils.DisplayVariant variant, StatsDisplayUtils.DisplayFormat format) {
                // Picking a range only marks the binder busy; variant clicks need no action.
                dataLoader.setBusy(true);
            }
        });
    }

    private void setupTopSaversCard(View body) {
        TopSaversCard saversCard = (TopSaversCard) body.findViewById(R.id.topSaversCard);
        saversCard.setMinListSize(2);
        saversCard.setDataMode(timelineMode);
        cards.add(saversCard);
    }

    private void setupAppsSection(View body) {
        // The top-apps card is added to this same container, so hiding the container in
        // showUsageList hides the card as well.
        appsContainer = (LinearLayout) body.findViewById(R.id.topAppsContainer);
        topAppsCard = addTopAppsCard(body);
    }

    private void updateSavingsMode() {
        boolean vpnActive = VpnStateController.getInstance(getContext()).hasDisconnectReason();

        // Mobile mode checks the mobile direct-mode setting; every other mode checks the Wi-Fi
        // one.
        boolean directMode = (timelineMode == DataMode.Mobile) ?
                SettingsFacade.isVpnDirectOnMobile(getContext()) :
                SettingsFacade.isVpnDirectOnWifi(getContext());

        // Wasted data is shown when a VPN disconnect reason is set or direct mode is on for this
        // fragment's network type.
        StatsDisplayUtils.DisplayVariant newMode = (vpnActive || directMode) ?
                StatsDisplayUtils.DisplayVariant.WASTED_DATA :
                StatsDisplayUtils.DisplayVariant.SAVINGS;

        // The variant is reapplied only when it changes, keeping the card's current display
        // format.
        if (savingsMode != newMode) {
            savingsMode = newMode;
            savingsCard.setDisplayFormat(savingsMode, savingsCard.getDisplayFormat());
        }
    }

    private void showUsageList(List usage) {
        // With no apps the whole section is hidden; otherwise the subtitle uses the plural form
        // for the count and the start date, so 3 apps give the quantity string for 3, formatted
        // with 3 and the localized date of startTime.
        if (usage.size() == 0) {
            appsContainer.setVisibility(View.GONE);
        } else {
            appsContainer.setVisibility(View.VISIBLE);

            String dateText = DateFormat.getDateFormat(getActivity())
                    .format(new Date(startTime));
            String infoText = String.format(
                    getResources().getQuantityString(
                            R.plurals.appsUsedPlural,
                            usage.size()),
                    usage.size(),
                    dateText);

            topAppsCard.setSubtitle(infoText);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {

        dataLoader = new SavingsSummaryBinder();
        dataLoader.setTimeline(timelineMode);
        dataLoader.setPeriod(-3);

        // The binder covers startTime through the end of today, so startTime must already have
        // been set by onCreate.
        TimeSpan day = new TimeSpan(startTime,
                TimeSpan.endOfDay(TimeSpan.now()) - startTime);
        dataLoader.setDataSource(day, timeListener);

        usageLoader = new AppIconCache(getActivity(), 15);

        View body = inflater.inflate(R.layout.layout_savings_timeline, container, false);

        // setupSavingsCard finds savingsCard before updateSavingsMode uses it, and
        // setupTopSaversCard fills cards before the loop below sets their host.
        setupSavingsCard(body);
        setupViewButtons(body);
        setupAppsSection(body);
        setupTopSaversCard(body);

        for (CardHost ct : cards) {
            ct.setHost(this);
        }

        // Subscribing after the section setup means appsContainer and topAppsCard exist when
        // usageListener loads the list.
        subscribeUsage();

        // Both listeners are removed again in onDestroyView, so each view registers them once.
        VpnStateController.getInstance(getContext()).addListener(networkListener);
        AppSettings.getInstance(getContext()).addListener(vpnListener);

        return body;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        for (CardHost ct : cards) {
            ct.onDestroy();
        }
        cards.clear();

        VpnStateController.getInstance(getContext()).removeListener(networkListener);
        AppSettings.getInstance(getContext()).removeListener(vpnListener);

        // Closes the subscription created by subscribeUsage; the next onCreateView makes a new
        // one.
        releaseUsageSubscription();

        dataLoader.clearCard();

        // Nulled after release; the next onCreateView creates a fresh cache.
        usageLoader.release();
        usageLoader = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        for (CardHost ct : cards) {
            ct.onPause();
        }

        // While paused the savings card is detached and the binder disabled; onResume undoes this
        // in the opposite order.
        dataLoader.removeCard(savingsCard);
        dataLoader.setEnabled(false);

        pauseUsage();
    }

    @Override
    public void onResume() {
        super.onResume();

        for (CardHost ct : cards) {
            ct.onResume();
        }

        dataLoader.setEnabled(true);
        dataLoader.attachCard(savingsCard);

        resumeUsage();
    }

    public void releaseUsageSubscription() {
        // Needs a live subscription; afterwards usageSubscription stays null until subscribeUsage
        // runs again.
        usageSubscription.close();
        usageSubscription = null;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        timelineMode = DataMode.fromBundle(getArguments(), DataMode.Mobile);

        usageStore = WebUsageManager.getInstance(getActivity());

        // Computed here so it is ready before onCreateView builds the binder span and the usage
        // subscription.
        startTime = computeStartTime();
    }
}
