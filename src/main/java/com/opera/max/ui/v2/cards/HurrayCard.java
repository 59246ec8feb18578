/*
 * The home rule or the report provider sets the data mode. setHost then loads today's usage for
 * that mode's carriers. Each notification from the tracker, and each resume, recomputes the
 * message from the highest saved amount. The tracker is active only between onResume and onPause,
 * and it is released when a new host is set or the card is destroyed.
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

/**
 * Cheers the savings of today on the card's network, with the amount the best saving app saved.
 * The button opens the list of top savers.
 */
public class HurrayCard extends BaseCard implements CardHost {
    public static CardRegistry.CardItem factory = new CardRegistry.CardRuleBase(HurrayCard.class) {
        @Override
        public int getPriority(Context context, CardRegistry.CardState state, CardRegistry.CardContext cardContext) {
            // Priority 0 only while savings data exists and a boost is possible; otherwise -1
            // hides the card.
            return state.savingsAvailable && state.canBoost ? 0 : -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.Savings;
        }

        @Override
        public void bind(View view, CardRegistry.CardState state) {
            ((HurrayCard) view).setDataMode(state.dataMode);
        }
    };

    public static CardFactory.CardProvider hurrayProvider = new CardFactory.BaseCardProvider(HurrayCard.class) {
        @Override
        public float getWeight(Context context, ReportActivity.ReportParams params) {
            // Weight 0.75 only when the savings scan is on and the report has boost stats;
            // otherwise 0.
            return params.isSavingsScanOn() && params.hasBoostStats ? 0.75f : 0;
        }

        @Override
        public void bindView(View view, ReportActivity.ReportParams params) {
            ((HurrayCard) view).setDataMode(params.period);
        }
    };

    /**
     * Both until a rule or provider sets a mode.
     */
    private DataMode dataMode = DataMode.Both;
    private WebUsage.UidTracker usageReport;

    @Keep
    public HurrayCard(Context context) {
        super(context);
    }

    public HurrayCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * position is the place of the clicked entry; the list opened shows all of them.
     */
    public static void handleCardClick(HurrayCard card, DataMode dataMode, int position, View view) {
        // Card and position are not used: the list always covers today, with this card's title.
        AppsUsageActivity.launchTopSavings(view.getContext(), dataMode, TimeSpan.today(), R.string.v2_hurray_card_title);
    }

    public void setDataMode(DataMode dataMode) {
        // A null mode keeps the current one. The button's listener is rebuilt so that it carries
        // the new mode.
        if (dataMode != null) {
            this.dataMode = dataMode;
            setPrimaryButtonText(R.string.v2_see_details, new ActivityUtils(this, dataMode, 0));
        }
    }

    private void updateMessage() {
        // Starting at 0 means that with no report or no counters the no-savings text is shown. For
        // example, saved amounts of 120, 0 and 450 give 450, which is then formatted by
        // ChartFormatter.
        long best = 0;
        if (usageReport != null) {
            for (WebUsage.UidCounter counter : usageReport.listCounters(false)) {
                best = Math.max(best, counter.getSaved());
            }
        }
        // Only a positive best amount is cheered.
        if (best > 0) {
            messageView.setText(getContext().getString(R.string.v2_hurray_card_message, ChartFormatter.toFormatted(best)));
        } else {
            messageView.setText(R.string.v2_hurray_card_no_savings);
        }
    }

    private void releaseReport() {
        if (usageReport != null) {
            usageReport.release();
            // Nulling the field makes a second release do nothing.
            usageReport = null;
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        iconView.setImageResource(R.drawable.v2_card_icon_savings);
        titleView.setText(R.string.v2_hurray_card_title);
        // Built with the default mode, so the button works before setDataMode is called.
        setPrimaryButtonText(R.string.v2_see_details, new ActivityUtils(this, dataMode, 0));
    }

    @Override
    public void setHost(Object host) {
        // The old tracker is released first, so at most one is held.
        releaseReport();
        // The filter uses the carriers of the mode set at this moment.
        usageReport = WebUsageManager.getInstance(getContext()).loadHistory(TimeSpan.today(),
                WebUsage.UsageFilter.forCarriers(dataMode.getCarriers()), new WebUsage.Notifier() {
                    @Override
                    public void fire(WebUsage.TrackerBase tracker) {
                        updateMessage();
                    }
                });
        // Filled in at once, before the tracker's first notification.
        updateMessage();
    }

    @Override
    public void onResume() {
        // The tracker reports only while active, so resume turns it on and refreshes the message
        // from the current data.
        if (usageReport != null)
            usageReport.setActive(true);
        updateMessage();
    }

    @Override
    public void onPause() {
        if (usageReport != null)
            usageReport.setActive(false);
    }

    @Override
    public void onDestroy() {
        releaseReport();
    }
}
