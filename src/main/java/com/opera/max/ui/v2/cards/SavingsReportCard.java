/*
 * Shows how much data apps saved today on the bound network mode. loadReport asks WebUsageManager
 * for a history tracker over today's span, filtered to the mode's carriers. updateMessage then
 * sums the saved bytes of each app into the message. When the tracker fires, its notifier posts a
 * refresh runnable onto the view's queue. setHost is what first creates the tracker; before that,
 * setDataMode only stores the mode. The shared visible flag carries the onResume/onPause state to
 * whichever tracker is current, and onDestroy releases it.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Keep;

import com.opera.max.global.R;
import com.opera.max.ui.dashboard.AppsUsageActivity;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.WebUsage;
import com.opera.max.web.WebUsageManager;

import app.ui.ChartFormatter;

import java.util.List;

/**
 * Savings report of today: how much data the apps saved, and how many apps, on the network the
 * card is bound to. The button opens the list of top savers for that network.
 */
public class SavingsReportCard extends BaseCard implements CardHost {

    /**
     * Home screen: priority 0 only while the card state reports savings available; otherwise -1.
     */
    public static CardRegistry.CardItem factory = new CardRegistry.CardRuleBase(SavingsReportCard.class) {
        @Override
        public int getPriority(Context context, CardRegistry.CardState state, CardRegistry.CardContext cardContext) {
            return state.savingsAvailable ? 0 : -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.Savings;
        }

        @Override
        public void bind(View view, CardRegistry.CardState state) {
            ((SavingsReportCard) view).setDataMode(state.dataMode);
        }
    };

    public static CardFactory.CardProvider savingsReportProvider = new CardFactory.BaseCardProvider(SavingsReportCard.class) {
        @Override
        public float getWeight(Context context, ReportActivity.ReportParams params) {
            // In reports the weight is 0.5 only while the savings scan is on, and 0 otherwise.
            return params.isSavingsScanOn() ? 0.5f : 0;
        }

        @Override
        public void bindView(View view, ReportActivity.ReportParams params) {
            ((SavingsReportCard) view).setDataMode(params.period);
        }
    };

    private DataMode dataMode = DataMode.Both;
    /**
     * Computed once when the card is built, so the report and the top-savers list both use that
     * same span for the card's lifetime.
     */
    private final TimeSpan timeSpan = TimeSpan.today();
    private WebUsage.UidTracker usageReport;
    /**
     * Tracks whether the card is resumed, so a tracker created later by loadReport starts in the
     * matching active state.
     */
    private boolean visible;

    @Keep
    public SavingsReportCard(Context context) {
        super(context);
    }

    public SavingsReportCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Passes the card's current mode and span, so the opened list covers the same data as the
     * message.
     */
    public static void onCardClick(SavingsReportCard card, View view) {
        AppsUsageActivity.launchTopSavings(view.getContext(), card.dataMode, card.timeSpan,
                R.string.v2_savings_report_title);
    }

    public static void runRefresh(SavingsReportCard card) {
        card.updateMessage();
    }

    public void setDataMode(DataMode dataMode) {
        // A null or unchanged mode is ignored. A reload happens only once a tracker exists, after
        // setHost; before that, the stored mode is simply used by the first load.
        if (dataMode != null && dataMode != this.dataMode) {
            this.dataMode = dataMode;
            if (usageReport != null)
                loadReport();
        }
    }

    private void updateMessage() {
        long saved = 0;
        int apps = 0;
        if (usageReport != null) {
            List<WebUsage.UidCounter> counters = usageReport.listCounters(false);
            for (WebUsage.UidCounter counter : counters) {
                long bytes = counter.getSaved();
                // Only apps that saved something count.
                if (bytes > 0) {
                    // Example: counters saving 300, 0 and 200 bytes give saved = 500 and apps = 2;
                    // the zero one is skipped.
                    saved += bytes;
                    apps++;
                }
            }
        }
        // With no tracker yet, or no app that saved anything, the no-savings text shows and the
        // details button is hidden.
        if (apps > 0) {
            // apps both selects the plural form and fills the count; saved is shown through
            // ChartFormatter.
            messageView.setText(getResources().getQuantityString(R.plurals.v2_savings_report_saved_in_apps, apps,
                    ChartFormatter.toFormatted(saved), apps));
        } else {
            messageView.setText(R.string.v2_savings_report_no_savings);
        }
        primaryButton.setVisibility(apps > 0 ? VISIBLE : GONE);
    }

    private void releaseReport() {
        // Nulling the field after release means a second call does nothing.
        if (usageReport != null) {
            usageReport.release();
            usageReport = null;
        }
    }

    /**
     * At most one report is held; a new data mode or host replaces it.
     */
    private void loadReport() {
        // Releases the previous tracker before its reference is overwritten, so at most one is
        // held.
        releaseReport();
        usageReport = WebUsageManager.getInstance(getContext()).loadHistory(timeSpan,
                WebUsage.UsageFilter.forCarriers(dataMode.getCarriers()), new WebUsage.Notifier() {
                    @Override
                    public void fire(WebUsage.TrackerBase tracker) {
                        // post hands the refresh to the view's message queue instead of running it
                        // inside fire.
                        post(new SavingsReportRefreshRunnable(SavingsReportCard.this));
                    }
                });
        // A tracker loaded while the card is paused starts inactive.
        usageReport.setActive(visible);
        // Shows at once whatever the new tracker already holds, before any notification.
        updateMessage();
    }

    @Override
    protected void initViews() {
        super.initViews();
        iconView.setImageResource(R.drawable.v2_card_icon_savings);
        setIconTint(R.color.v2_card_savings);
        titleView.setText(R.string.v2_savings_report_title);
        setPrimaryButtonText(R.string.v2_see_details, new SavingsReportCardClickListener(this));
    }

    @Override
    public void setHost(Object host) {
        // The host itself is not used; each call builds a fresh tracker for the current mode.
        loadReport();
    }

    @Override
    public void onResume() {
        // Set before the null check, so a tracker loaded later also starts active.
        visible = true;
        if (usageReport != null) {
            usageReport.setActive(true);
            updateMessage();
        }
    }

    @Override
    public void onPause() {
        visible = false;
        if (usageReport != null)
            usageReport.setActive(false);
    }

    @Override
    public void onDestroy() {
        // Drops the tracker; a later setHost would load a new one.
        releaseReport();
    }
}
