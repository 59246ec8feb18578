/*
 * Shows a card reporting how much data apps have saved since the latest recorded change time among
 * three app-settings states, followed by a live elapsed-time message. initViews turns that change
 * time into two values: a wall-clock TimeSpan used to query usage, and a baseline on the
 * elapsed-realtime clock used to measure elapsed time. setHost loads a usage-history tracker for
 * that span. The tracker's notifier and onResume both rebuild the text through refreshText. While
 * the card is visible, the ticker re-runs refreshText at the interval the time formatter suggests.
 * onPause cancels the ticker and deactivates the tracker, and onDestroy releases the tracker.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import com.opera.max.boost.TimeFormatter;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.AppsUsageActivity;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.ui.dashboard.UiTracker;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.Clock;
import com.opera.max.util.LooperTask;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.BoostNotificationManager;
import com.opera.max.web.WebUsage;
import com.opera.max.web.WebUsageManager;
import res.Colors;
import res.Drawables;
import resources.Plurals;
import res.Strings;
import resources.Styles;
import app.ui.ActivityUtils;
import app.ui.ChartFormatter;
import app.ui.StringUtils;

import java.util.List;

public class SavingsReportSimpleCard extends BaseCard implements CardHost {

    public static CardRegistry.CardItem savingsReportSpec = new CardRegistry.CardRuleBase(SavingsReportSimpleCard.class) {
        @Override
        public int getPriority(Context context, CardRegistry.CardState state, CardRegistry.CardContext cardContext) {
            // The card ranks at 0 whenever the registry state says savings are available, and at
            // -1 otherwise.
            return state.savingsAvailable ? 0 : -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.Savings;
        }

        @Override
        public void bind(View view, CardRegistry.CardState state) {
            SavingsReportSimpleCard card = (SavingsReportSimpleCard)view;
            // Setting HomeScreen changes how refreshText behaves: with no savings, it keeps the
            // button as it is and skips the no-savings sentence.
            card.placement = CardScreen.HomeScreen;
        }
    };

    public static CardFactory.CardProvider savingsRelevanceSpec = new CardFactory.BaseCardProvider(SavingsReportSimpleCard.class) {
        @Override
        public float getWeight(Context context, ReportActivity.ReportParams params) {
            // On report screens this provider gives zero weight for every set of parameters.
            return 0.0f;
        }
    };

    /**
     * Stays Other unless bind runs, and refreshText checks it to decide whether to toggle the
     * button and add no-savings text.
     */
    private CardScreen placement = CardScreen.Other;

    /**
     * timeRange is the wall-clock window passed to loadHistory; baseTime is the same start instant
     * on the SystemClock.elapsedRealtime clock, so wall-clock changes do not skew the shown
     * elapsed time.
     */
    private TimeSpan timeRange;
    private long baseTime;

    /**
     * The card owns this tracker: it is null until loadReport runs and is set back to null by
     * releaseReport. visible follows onResume and onPause.
     */
    private WebUsage.UidTracker usageReport;
    private boolean visible;

    private final TimeFormatter.AppearanceSpec durationFormat =
            TimeFormatter.AppearanceSpec.COMPACT.withAppearanceRes(Styles.timeAppearance).withSpanRes(Styles.timeAppearance);

    /**
     * Rebuilds the whole message each time it fires; refreshText schedules it only while visible,
     * and onPause cancels it.
     */
    private final LooperTask ticker = new LooperTask() {
        @Override
        protected void runTask() {
            refreshText();
        }
    };

    /**
     * Written by refreshText and cleared by releaseReport; onCardClick reads it to choose the
     * destination.
     */
    private boolean hasSavings;
    private int highlightColor;

    @Keep
    public SavingsReportSimpleCard(Context context) {
        super(context);
    }

    public SavingsReportSimpleCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void onCardClick(View v) {
        // Off the home screen, refreshText hides the button when there are no savings, so clicks
        // are ignored in that state.
        if (primaryButton.getVisibility() == VISIBLE) {
            Context context = v.getContext();
            Analytics.logEvent(AnalyticsEvent.CARD_SAVINGS_REPORT_SIMPLE_CLICKED);
            if (hasSavings) {
                AppsUsageActivity.launchTopSavings(context, DataMode.Both, timeRange, Strings.savingsReportTitle);
            } else {
                ActivityUtils.startActivityWithEnterTransition(context,
                        BoostNotificationManager.getSavingsIntent(context));
            }
        }
    }

    private void refreshText() {
        SpannableStringBuilder msg = null;

        WebUsage.UidTracker report = usageReport;
        if (report != null) { // Report loaded
            long totalSavings = 0;
            int saveUids = 0;
            // Only uids with positive saved bytes count. For example, counters saving 500, 0 and
            // 300 bytes give saveUids 2 and totalSavings 800.
            List<WebUsage.UidCounter> counters = report.listCounters(false);
            for (WebUsage.UidCounter counter : counters) {
                long bytes = counter.getSaved();
                if (bytes > 0) {
                    saveUids += 1;
                    totalSavings += bytes;
                }
            }
            if (totalSavings > 0 && saveUids > 0) {
                // The plural form is chosen by the number of saving uids, not by the byte total.
                String savingsText = getResources().getQuantityString(Plurals.pluralSavings, saveUids);
                msg = new SpannableStringBuilder(savingsText);
                SpannableStringBuilder formattedData = (SpannableStringBuilder) ChartFormatter.formatWithColor(true, ChartFormatter.toFormatted(totalSavings),
                        false, ContextCompat.getColor(getContext(), Colors.colorSecondary));
                // Both savings placeholders are filled before the time sentence is appended.
                // Because of this, the later %1$s replacement can only hit the time message's own
                // placeholder.
                StringUtils.replacePlaceholder(msg, "%1$s", formattedData);
                String formattedCount = Integer.toString(saveUids);
                StringUtils.replacePlaceholder(msg, "%2$s", formattedCount
                        , new ForegroundColorSpan(highlightColor));
            }
        }

        hasSavings = (msg != null);
        // On the home screen a missing report or zero savings leaves msg null, so only the time
        // sentence is shown.
        if (!CardScreen.isHomeScreen(placement)) {
            primaryButton.setVisibility(hasSavings ? VISIBLE : GONE);
            if (!hasSavings) {
                msg = new SpannableStringBuilder(getContext().getString(Strings.noSavingsMessage));
                msg.append(".");
            }
        }

        if (msg != null) {
            msg.append(" ").append(getContext().getString(Strings.savingTimeMessage));
        } else {
            msg = new SpannableStringBuilder(getContext().getString(Strings.savingTimeMessage));
        }

        // Elapsed time since the start instant. If the start was 90 s before initViews ran, this
        // is about 90,000 ms plus the time since then.
        long timeSavedElapsed = SystemClock.elapsedRealtime() - baseTime;
        TimeFormatter.FormattedTime formattedTime = TimeFormatter.formatRemainder(timeSavedElapsed, durationFormat, true);
        // When formatRemainder gives no result, the full duration is shown, negatives are clamped
        // to zero, and ticking stops. Otherwise the ticker re-runs at the formatter's update
        // interval, but only while visible.
        if (formattedTime == null) {
            StringUtils.replacePlaceholder(msg, "%1$s", TimeFormatter.formatDuration(Math.max(0, timeSavedElapsed), durationFormat));
            ticker.cancel();
        } else {
            StringUtils.replacePlaceholder(msg, "%1$s", formattedTime.text);
            if (visible)
                ticker.schedule(formattedTime.updateInterval);
        }

        messageView.setText(msg);
    }

    /**
     * Acts only on a real change, and forwards the new state to the tracker's setActive when a
     * tracker is loaded.
     */
    private void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            WebUsage.TrackerBase report = usageReport;
            if (report != null) {
                report.setActive(visible);
            }
        }
    }

    /**
     * Static entry point that delegates to the private click handler.
     */
    @SuppressWarnings("unused")
    public static void onPrimaryButtonClick(SavingsReportSimpleCard card, View view) {
        card.onCardClick(view);
    }

    @Override
    protected void initViews() {
        super.initViews();

        highlightColor = getResources().getColor(Colors.colorPrimary);

        AppSettings settings = SettingsFacade.getSettings();
        // The latest of the three change times, with 0 as the floor when none were recorded.
        long startTime = Clock.latestOf(
                0,
                settings.getChangeTime(AppSettings.StateKey.DIRECT_ON_MOBILE),
                settings.getChangeTime(AppSettings.StateKey.DIRECT_ON_WIFI),
                settings.getChangeTime(AppSettings.StateKey.DISCONNECTED)
        );

        long now = TimeSpan.now();
        // A change time later than now gives an offset of 0. Example: now 1,000,000 and startTime
        // 940,000 give offset 60,000, so baseTime is 60,000 ms before the current elapsedRealtime.
        long offset = Math.max(0, now - startTime);
        baseTime = SystemClock.elapsedRealtime() - offset;
        // The second argument is Long.MAX_VALUE minus the start, so start plus that value equals
        // exactly Long.MAX_VALUE and cannot overflow.
        timeRange = new TimeSpan(now - offset, Long.MAX_VALUE - (now - offset));

        iconView.setImageResource(Drawables.iconSavings);
        setIconTint(Colors.colorSecondary);
        titleView.setText(Strings.savingsReportTitle);
        setPrimaryButtonText(Strings.seeDetails, new SavingsReportClickListener(this));

        // Records the shown event and logs the display analytics every time initViews runs.
        UiTracker.getInstance().recordShown(UiTracker.TrackedCard.SAVINGS_REPORT_SIMPLE_CARD);
        Analytics.logEvent(AnalyticsEvent.CARD_SAVINGS_REPORT_SIMPLE_DISPLAYED);
    }

    @Override
    public void onDestroy() {
        releaseReport();
    }

    @Override
    public void onPause() {
        // Deactivates the tracker and stops the periodic text refresh until onResume.
        setVisible(false);
        ticker.cancel();
    }

    @Override
    public void onResume() {
        setVisible(true);
        // visible must be true before refreshText, otherwise the ticker would not be rescheduled.
        refreshText();
    }

    private void releaseReport() {
        WebUsage.TrackerBase report = usageReport;
        if (report != null) {
            report.release();
            usageReport = null;
            // Clears hasSavings but does not redraw the message; the next refreshText rebuilds it.
            hasSavings = false;
        }
    }

    private void loadReport() {
        // Releases any tracker from an earlier setHost call before replacing it.
        releaseReport();

        // The notifier re-runs refreshText whenever the tracker reports new data.
        usageReport = WebUsageManager.getInstance(getContext())
                .loadHistory(timeRange, null, new WebUsage.Notifier() {
                    @Override
                    public void fire(WebUsage.TrackerBase tracker) {
                        refreshText();
                    }
                });
        // Brings the new tracker in line with the current visibility. Text is drawn at once only
        // when visible; otherwise onResume will draw it.
        usageReport.setActive(visible);
        if (visible) {
            refreshText();
        }
    }

    @Override
    public void setHost(Object extra) {
        // The extra argument is ignored; each call reloads the report.
        loadReport();
    }
}
