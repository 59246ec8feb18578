/*
 * Sums today's protected requests over apps and shows the total and the app count, hiding the
 * button when there are none. setHost asks WebConnectionManager for a store filtered to protected
 * traffic on the mode's carriers, and the store's expiry notices are posted back to the view.
 * Resume and pause switch the store on and off through the visible flag. A new data mode replaces
 * the store, and onDestroy stops it.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Keep;

import com.opera.max.global.R;
import com.opera.max.ui.dashboard.PrivacyStatsActivity;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.HandlerQueue;
import com.opera.max.web.TimedTask;
import com.opera.max.web.TrafficFilter;
import com.opera.max.web.UidTrafficStore;
import com.opera.max.web.WebConnectionManager;

import java.util.List;

/**
 * Privacy report of today: how many requests were protected and in how many apps, for the network
 * the card is bound to. The button opens the list of apps with protected requests.
 */
public class PrivacyReportCard extends BaseCard implements CardHost {

    public static CardRegistry.CardItem factory = new CardRegistry.CardRuleBase(PrivacyReportCard.class) {
        @Override
        public int getPriority(Context context, CardRegistry.CardState state, CardRegistry.CardContext cardContext) {
            // Protection runs only while the web connection is on.
            return state.anyEnabled ? 0 : -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.Privacy;
        }

        @Override
        public void bind(View view, CardRegistry.CardState state) {
            ((PrivacyReportCard) view).setDataMode(state.dataMode);
        }
    };

    public static CardFactory.CardProvider privacyReportProvider = new CardFactory.BaseCardProvider(PrivacyReportCard.class) {
        @Override
        public float getWeight(Context context, ReportActivity.ReportParams params) {
            // Weight 0.5 whenever the privacy scan is on.
            return params.isPrivacyScanOn() ? 0.5f : 0;
        }

        @Override
        public void bindView(View view, ReportActivity.ReportParams params) {
            ((PrivacyReportCard) view).setDataMode(params.period);
        }
    };

    private DataMode dataMode = DataMode.Both;
    /**
     * Taken once when the card is made and shared by the store request and the list the button
     * opens, so both cover the same span.
     */
    private final TimeSpan timeSpan = TimeSpan.today();
    private UidTrafficStore trafficStats;
    /**
     * Remembers whether the card is resumed, so that a store made at any time starts in the
     * matching active state.
     */
    private boolean visible;

    @Keep
    public PrivacyReportCard(Context context) {
        super(context);
    }

    public PrivacyReportCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void handleClick(PrivacyReportCard card, View view) {
        // Passes the card's span and mode, so the list matches the numbers on the card.
        PrivacyStatsActivity.startForType(view.getContext(), card.timeSpan, PrivacyStatsAdapter.Mode.TOP_PROTECTED,
                card.dataMode, R.string.v2_privacy_report_title);
    }

    public static void refresh(PrivacyReportCard card) {
        card.updateMessage();
    }

    public void setDataMode(DataMode dataMode) {
        // An unchanged mode is ignored. A store is requested again only if one exists; before
        // setHost, the later request already uses the new mode.
        if (dataMode != null && dataMode != this.dataMode) {
            this.dataMode = dataMode;
            if (trafficStats != null)
                requestStats();
        }
    }

    private void updateMessage() {
        long requests = 0;
        int apps = 0;
        if (trafficStats != null) {
            List<UidTrafficStore.UidStats> stats = trafficStats.getStatsList(false);
            for (UidTrafficStore.UidStats uidStats : stats) {
                long total = uidStats.protectedCounters.total();
                // Apps with no protected requests count toward neither number.
                if (total > 0) {
                    // For example, apps with 3, 0 and 5 protected requests give requests 8 and
                    // apps 2.
                    requests += total;
                    apps++;
                }
            }
        }
        if (apps > 0) {
            // The plural form follows the app count; the arguments are the requests first, then
            // the apps.
            messageView.setText(getResources().getQuantityString(R.plurals.v2_privacy_report_requests_in_apps, apps,
                    requests, apps));
        } else {
            messageView.setText(R.string.v2_privacy_report_no_requests);
        }
        // The button shows only when at least one app had protected requests.
        primaryButton.setVisibility(apps > 0 ? VISIBLE : GONE);
    }

    private void releaseStats() {
        if (trafficStats != null) {
            trafficStats.stop();
            // Nulling the field makes a second stop do nothing and marks that no store is held.
            trafficStats = null;
        }
    }

    /**
     * At most one store is held; a new data mode or host replaces it.
     */
    private void requestStats() {
        releaseStats();
        trafficStats = WebConnectionManager.ensureInstance(getContext()).requestBool(timeSpan,
                TrafficFilter.forProtected(dataMode.getCarriers()), new HandlerQueue() {
                    @Override
                    public void onExpired(TimedTask timedTask) {
                        // The expiry notice is handed to the view's queue.
                        post(new PrivacyReportCardRunnable(PrivacyReportCard.this));
                    }
                });
        // Starts active only if the card is currently resumed.
        trafficStats.setActive(visible);
        // Fills the message at once from whatever the new store holds.
        updateMessage();
    }

    @Override
    protected void initViews() {
        super.initViews();
        iconView.setImageResource(R.drawable.v2_card_icon_privacy);
        setIconTint(R.color.v2_card_privacy);
        titleView.setText(R.string.v2_privacy_report_title);
        setPrimaryButtonText(R.string.v2_see_details, new PrivacyReportCardClickListener(this));
    }

    @Override
    public void setHost(Object host) {
        // The host object itself is unused; each call replaces the store.
        requestStats();
    }

    @Override
    public void onResume() {
        visible = true;
        // Before setHost there is no store, but the visible flag is still recorded for it.
        if (trafficStats != null) {
            trafficStats.setActive(true);
            updateMessage();
        }
    }

    @Override
    public void onPause() {
        visible = false;
        if (trafficStats != null)
            trafficStats.setActive(false);
    }

    @Override
    public void onDestroy() {
        // Stops the store, so it stops feeding this card.
        releaseStats();
    }
}
