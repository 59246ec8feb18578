/*
 * Keeps a savings summary card in step with three usage trackers and with its display settings.
 * Callers supply a data source, a timeline and a period, and once all three are set rebindStats
 * loads foreground history, background history and a savings-off usage detail. All three trackers
 * report through one shared notifier that calls pushStats. Stats reach the card only while the
 * binder is enabled and a card is attached. Attaching a different card replays the stored data
 * source, timeline, expanded flag and stats onto it.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import com.opera.max.BoostApplication;
import com.opera.max.ui.grace.SavingsSummaryCard;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.StatsDisplayUtils;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.NetworkState;
import com.opera.max.web.TimeManager;
import com.opera.max.web.WebUsage;
import com.opera.max.web.WebUsageManager;

public class SavingsSummaryBinder {
    private boolean enabled;
    private TimeSpan dataSource;
    private DataMode timeline;
    private WebUsage.UidTracker foregroundStat;
    private WebUsage.UidTracker backgroundStat;
    private WebUsage.TotalsTracker offStat;
    private SavingsSummaryCard summaryCard;
    private TimeManager.TimeChangeListener timeCallback;
    private boolean expanded;
    private int period;
    /**
     * Shared by all three trackers, so an update from any one of them re-sends all three data sets
     * to the card.
     */
    private final WebUsage.Notifier statListener;

    public SavingsSummaryBinder() {
        // -4 marks a period that has not been set yet
        this.period = -4;
        this.statListener = new WebUsage.Notifier() {
            @Override
            public void fire(WebUsage.TrackerBase tracker) {
                pushStats();
            }
        };
    }

    /**
     * Only trackers that exist are released, and each field is nulled, so a second call or a call
     * before any load does nothing.
     */
    private void releaseStats() {
        if (this.foregroundStat != null) {
            this.foregroundStat.release();
            this.foregroundStat = null;
        }
        if (this.backgroundStat != null) {
            this.backgroundStat.release();
            this.backgroundStat = null;
        }
        if (this.offStat != null) {
            this.offStat.release();
            this.offStat = null;
        }
    }

    private void rebindStats() {
        // Loads only when all three inputs are present; for example, setPeriod(5) arriving before
        // setTimeline only stores 5, and the load happens when setTimeline supplies the last
        // input.
        if (this.dataSource != null && this.period != -4 && this.timeline != null) {
            releaseStats();
            Context ctx = BoostApplication.getAppContext();
            WebUsageManager manager = WebUsageManager.getInstance(ctx);
            // The three filters share the timeline's carriers and the period value passed to
            // forUid, and differ only in process state or savings mode.
            WebUsage.UsageFilter filter = new WebUsage.UsageFilter.Builder(this.timeline.getCarriers()).forUid(this.period).networkType(WebUsage.ProcessState.FOREGROUND).build();
            this.foregroundStat = manager.loadHistory(this.dataSource, filter, this.statListener);
            filter = new WebUsage.UsageFilter.Builder(this.timeline.getCarriers()).forUid(this.period).networkType(WebUsage.ProcessState.BACKGROUND).build();
            this.backgroundStat = manager.loadHistory(this.dataSource, filter, this.statListener);
            filter = new WebUsage.UsageFilter.Builder(this.timeline.getCarriers()).forUid(this.period).savingsMode(NetworkState.SavingsMode.OFF_OR_APP_SAVINGS_DISABLED).build();
            this.offStat = manager.loadUsageDetail(this.dataSource, filter, this.statListener);
            // Only the foreground tracker receives the time listener.
            this.foregroundStat.setTimer(this.timeCallback);
            // While disabled, the new trackers stay inactive until setEnabled(true) activates them
            // and pushes.
            if (this.enabled) {
                this.foregroundStat.setActive(true);
                this.backgroundStat.setActive(true);
                this.offStat.setActive(true);
                pushStats();
            }
        }
    }

    /**
     * Each push skips itself while its own value is still unset, so a card attached early receives
     * only what is known so far.
     */
    private void refreshAll() {
        pushDataSource();
        pushTimeline();
        pushExpanded();
        pushStats();
    }

    private void pushExpanded() {
        if (this.summaryCard != null) {
            this.summaryCard.setExpanded(this.expanded);
        }
    }

    private void pushTimeline() {
        if (!(this.summaryCard == null || this.timeline == null)) {
            this.summaryCard.setTimeline(this.timeline);
        }
    }

    private void pushDataSource() {
        if (!(this.summaryCard == null || this.dataSource == null)) {
            this.summaryCard.setTimeSpan(this.dataSource);
        }
    }

    private void pushStats() {
        // Sends nothing unless the binder is enabled, a card is attached and all three trackers
        // are loaded, so calls before rebindStats or after clearCard have no effect.
        if (this.enabled && this.summaryCard != null && this.foregroundStat != null && this.backgroundStat != null && this.offStat != null) {
            this.summaryCard.setStats(this.foregroundStat.listAll(), this.backgroundStat.listAll(), this.offStat.snapshot());
        }
    }

    /**
     * Busy state and, below, the display format are forwarded but not stored, so refreshAll does
     * not replay them onto a later card.
     */
    public void setBusy(boolean busy) {
        if (this.summaryCard != null) {
            this.summaryCard.setBusy(busy);
        }
    }

    public void attachCard(SavingsSummaryCard card) {
        // Attaching the same card again does nothing, and passing null detaches the card but keeps
        // the trackers loaded.
        if (this.summaryCard != card) {
            this.summaryCard = card;
            refreshAll();
        }
    }

    /**
     * Unlike removeCard, this also releases the trackers, which load again only when a later
     * setPeriod, setTimeline or setDataSource call reaches rebindStats.
     */
    public void clearCard() {
        this.summaryCard = null;
        releaseStats();
    }

    public void setExpanded(boolean expanded) {
        if (this.expanded != expanded) {
            this.expanded = expanded;
            pushExpanded();
        }
    }

    /**
     * The card is cleared only if it is the one attached; the trackers stay loaded for a later
     * attachCard.
     */
    public void removeCard(SavingsSummaryCard card) {
        if (this.summaryCard == card) {
            this.summaryCard = null;
        }
    }

    public void setPeriod(int period) {
        // The unset marker and repeated values are ignored, so only a real change reloads the
        // trackers.
        if (period != -4 && this.period != period) {
            this.period = period;
            rebindStats();
        }
    }

    public void setTimeline(DataMode timeline) {
        // A null timeline is ignored, so once a timeline is set it cannot be cleared here.
        if (this.timeline != timeline && timeline != null) {
            this.timeline = timeline;
            pushTimeline();
            rebindStats();
        }
    }

    public void setDateRange(StatsDisplayUtils.DisplayVariant displayVariant, StatsDisplayUtils.DisplayFormat dateFormat) {
        if (this.summaryCard != null) {
            this.summaryCard.setDisplayFormat(displayVariant, dateFormat);
        }
    }

    public void setDataSource(TimeSpan dataSource, TimeManager.TimeChangeListener timer) {
        // There is no equality check, so every non-null source replaces the time listener and
        // reloads all three trackers, while a null source changes nothing.
        if (dataSource != null) {
            this.dataSource = dataSource;
            this.timeCallback = timer;
            pushDataSource();
            rebindStats();
        }
    }

    public void setEnabled(boolean enabled) {
        // Updates whichever trackers exist; the pushStats call that follows sends data only when
        // the new value is true.
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (this.foregroundStat != null) {
                this.foregroundStat.setActive(enabled);
            }
            if (this.backgroundStat != null) {
                this.backgroundStat.setActive(enabled);
            }
            if (this.offStat != null) {
                this.offStat.setActive(enabled);
            }
            pushStats();
        }
    }
}
