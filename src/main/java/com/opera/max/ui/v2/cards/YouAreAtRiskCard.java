/*
 * Dashboard card that shows how many apps have unprotected traffic and how long the user has been
 * at risk. refreshStats derives a start time from saved settings and requests a UidTrafficStore
 * covering that start up to the end of today; updateText counts apps in it and writes the message.
 * Attaching to a window registers a settings listener and builds the query, and window focus then
 * turns the boost listener, the store's active state and the refresh timer on and off through
 * setVisibility. dataMode must be set before the card is attached, because refreshStats reads its
 * carriers.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.web.BoostNotificationManager;

import app.resources.ColorRes;
import res.Drawables;
import resources.Plurals;
import app.resources.Raw;
import res.Strings;
import app.ui.StringUtils;

public class YouAreAtRiskCard extends BaseCard {
    /**
     * Live statistics query, non-null only between attach and detach; several methods check it to
     * tell whether the card is attached.
     */
    private com.opera.max.web.UidTrafficStore stats;
    /**
     * Number of apps whose unprotected high counter is positive; when nonzero it takes precedence
     * in the message over warningCount.
     */
    private int alertCount;
    /**
     * Number of apps whose unprotected counters report hasTraffic; it is shown only when
     * alertCount is 0.
     */
    private int warningCount;
    private com.opera.max.util.TimeSpan dataRange;
    private com.opera.max.ui.v2.timeline.DataMode dataMode;
    /**
     * Last value applied by setVisibility, so repeated calls with the same value do nothing.
     */
    private boolean visible;

    private final com.opera.max.boost.PrivacyTimer boostState =
            com.opera.max.boost.BoostTimerManager.getInstance().getTimer();
    private final com.opera.max.boost.TimeFormatter.AppearanceSpec timeFormatter =
            com.opera.max.boost.TimeFormatter.AppearanceSpec.COMPACT
                    .withAppearanceRes(Raw.durationAppearance)
                    .withSpanRes(Raw.durationAppearance);

    /**
     * Redraws the text on each run; updateText reschedules it, so it keeps firing until cancelled.
     */
    private final com.opera.max.util.LooperTask refreshTimer = new com.opera.max.util.LooperTask() {
        @Override
        protected void runTask() {
            updateText();
        }
    };
    private final com.opera.max.ui.dashboard.AppSettings.SettingsListenerAdapter settingsListener =
            new com.opera.max.ui.dashboard.AppSettings.SettingsListenerAdapter() {
                @Override
                public void onStringChanged(String key) {
                    com.opera.max.ui.dashboard.AppSettings settings =
                            com.opera.max.ui.dashboard.SettingsFacade.getSettings();
                    // A change to either watched change-time key rebuilds the query so that its
                    // start time is recomputed; a detached card, with stats null, ignores it.
                    if (stats != null && (settings.covertStateMobileChangeTime.keyEquals(key)
                            || settings.covertStateWifiChangeTime.keyEquals(key))) {
                        refreshStats();
                    }
                }
            };
    private final com.opera.max.boost.BaseTimer.TimerListener boostListener =
            new YouAreAtRiskBoostCallback(this);
    private final com.opera.max.web.HandlerQueue statsListener =
            new com.opera.max.web.HandlerQueue() {
                @Override
                public void onExpired(com.opera.max.web.TimedTask timedTask) {
                    updateText();
                }
            };


    public YouAreAtRiskCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Earliest of the disconnect time and the time protection was turned off, or -1 if neither applies
    private long getRiskTime(boolean mobile) {
        com.opera.max.ui.dashboard.AppSettings settings =
                com.opera.max.ui.dashboard.SettingsFacade.getSettings();
        com.opera.max.ui.dashboard.AppSettings.StateKey disconnectedKey =
                com.opera.max.ui.dashboard.AppSettings.StateKey.DISCONNECTED;
        long disconnectedTime = -1;
        if (settings.getState(disconnectedKey)) {
            disconnectedTime = settings.getChangeTime(disconnectedKey);
        }
        com.opera.max.ui.dashboard.AppSettings.StateKey key = mobile ?
                com.opera.max.ui.dashboard.AppSettings.StateKey.PRIVACY_ON_MOBILE :
                com.opera.max.ui.dashboard.AppSettings.StateKey.PRIVACY_ON_WIFI;
        long protectionOffTime = -1;
        if (!settings.getState(key)) {
            protectionOffTime = settings.getChangeTime(key);
        }
        // With a disconnect at 100 and protection turned off at 80 the result is 80; if only one
        // time is set, that one is returned.
        if (disconnectedTime < 0) {
            return protectionOffTime;
        }
        if (protectionOffTime < 0) {
            return disconnectedTime;
        }
        return Math.min(disconnectedTime, protectionOffTime);
    }

    private void refreshStats() {
        releaseStats();

        long riskTime;
        com.opera.max.ui.v2.timeline.DataMode mode = dataMode;
        // A single network uses its own risk time; any other mode takes the later of the two, so
        // with wifi -1 and mobile 500 the start is 500.
        if (mode == com.opera.max.ui.v2.timeline.DataMode.Wifi) {
            riskTime = getRiskTime(false);
        } else if (mode == com.opera.max.ui.v2.timeline.DataMode.Mobile) {
            riskTime = getRiskTime(true);
        } else {
            riskTime = Math.max(getRiskTime(false), getRiskTime(true));
        }

        // A risk time of 0 or -1 falls back to the start of today.
        long startTime = riskTime > 0 ? riskTime :
                com.opera.max.util.TimeSpan.today().getStart();

        // The range ends at the end of today, so its length is that end minus startTime.
        dataRange = new com.opera.max.util.TimeSpan(
                startTime,
                com.opera.max.util.TimeSpan.today().getEnd() - startTime);

        com.opera.max.web.TrafficFilter filter = com.opera.max.web.TrafficFilter.forFilterG(dataMode.getCarriers());
        stats = com.opera.max.web.WebConnectionManager.ensureInstance(
                getContext()).requestBool(dataRange, filter, statsListener);
        // The new store starts active only if the window has focus, which matches what
        // setVisibility would set.
        stats.setActive(hasWindowFocus());
        stats.setListener(new YouAreAtRiskTimeCallback(this));
    }

    private void releaseStats() {
        com.opera.max.web.TimedTask current = this.stats;
        if (current != null) {
            current.stop();
            this.stats = null;
        }
    }

    /**
     * Only while attached, rebuilds the query from the current settings and redraws.
     */
    private void reloadStats() {
        if (stats != null) {
            refreshStats();
            updateText();
        }
    }

    private void openBoostNotifications(View v) {
        Context context = getContext();
        context.startActivity(BoostNotificationManager.getOpenIntent(context));
    }

    /**
     * Redraws only when the boost timer reports a positive elapsed time.
     */
    private void onBoostChanged(com.opera.max.boost.BaseTimer timer) {
        if (boostState.getElapsed() > 0) {
            updateText();
        }
    }

    private void updateText() {
        // Does nothing until both the query and the data mode exist.
        if (stats != null && dataMode != null) {
            com.opera.max.web.WebConnectionManager wcm =
                    com.opera.max.web.WebConnectionManager.ensureInstance(getContext());
            com.opera.max.web.WebConnectionManager.NetworkType networkType =
                    com.opera.max.web.WebConnectionManager.NetworkType.fromTimeline(dataMode);
            boolean networkEnabled = wcm.isNetworkEnabled(networkType);

            com.opera.max.boost.PrivacyTimer timer =
                    com.opera.max.boost.BoostTimerManager.getInstance().getTimer();
            boolean isActive = timer.isLevelActive();

            // Counting only when the network is enabled, the timer level is active and the VPN
            // state controller has no disconnect reason.
            boolean counting = networkEnabled && isActive
                    && !com.opera.max.web.VpnStateController.getInstance(getContext()).hasDisconnectReason();

            // Recounts on every redraw so the numbers follow the store's current contents.
            countStats();

            SpannableStringBuilder builder = new SpannableStringBuilder();

            // With alertCount 2 and warningCount 5, only the trackers sentence with 2 appears.
            if (alertCount > 0) {
                Resources res = getResources();
                builder.append(res.getQuantityString(Plurals.appsWithTrackers, alertCount));
                StringUtils.replacePlaceholder(builder, "%1$s", StringUtils.formatCount(alertCount),
                        new ForegroundColorSpan(ContextCompat.getColor(getContext(), ColorRes.highlight)));
            } else if (warningCount > 0) {
                Resources res = getResources();
                builder.append(res.getQuantityString(Plurals.appsAtRisk, warningCount));
                StringUtils.replacePlaceholder(builder, "%1$s", StringUtils.formatCount(warningCount),
                        new ForegroundColorSpan(ContextCompat.getColor(getContext(), ColorRes.highlight)));
            }
            // The space separates the count sentence from the duration sentence only when a count
            // sentence was written.
            if (builder.length() > 0) {
                builder.append(" ");
            }

            long duration = com.opera.max.util.TimeSpan.now() - dataRange.getStart();
            // A negative duration means the start lies after now, so a not-started message
            // replaces the duration.
            if (duration < 0) {
                builder.append(getContext().getString(Strings.riskNotStarted));
            } else {
                builder.append(getContext().getString(Strings.atRiskForDuration));
                StringUtils.replacePlaceholder(builder, "%s",
                        com.opera.max.boost.TimeFormatter.formatDuration(duration, timeFormatter));
            }
            messageView.setText(builder);

            // Tick on the next whole second while the duration keeps growing
            if (counting || duration <= 0) {
                refreshTimer.cancel();
            } else {
                // With 12,300 ms elapsed, the next run comes after 700 ms, at the 13,000 ms mark.
                refreshTimer.schedule(1000 - duration % 1000);
            }
        }
    }

    /**
     * Both counters restart at zero and count apps, not requests: each entry adds at most one to
     * each counter.
     */
    private void countStats() {
        alertCount = 0;
        warningCount = 0;
        SparseArray<com.opera.max.web.UidTrafficStore.UidStats> st =
                stats.getUidStats(false);
        for (int i = 0; i < st.size(); i++) {
            com.opera.max.web.UidTrafficStore.UidStats.TrafficCounters tc = st.valueAt(i).unprotectedCounters;
            if (tc.high > 0) {
                alertCount++;
            }
            if (tc.hasTraffic()) {
                warningCount++;
            }
        }
    }

    /**
     * Requires stats to be non-null, because it switches the store's active state in both
     * branches.
     */
    private void setVisibility(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            if (visible) {
                com.opera.max.boost.BoostTimerManager.getInstance().getTimer()
                        .addListener(boostListener);
                stats.setActive(true);
                // Text is redrawn only when the store reports itself enabled.
                if (stats.isEnabled()) {
                    updateText();
                }
            } else {
                com.opera.max.boost.BoostTimerManager.getInstance().getTimer()
                        .removeListener(boostListener);
                stats.setActive(false);
                refreshTimer.cancel();
            }
        }
    }

    /**
     * Static entry point that rebuilds the query and text for the given card.
     */
    public static void handleStatsChanged(YouAreAtRiskCard card) {
        card.reloadStats();
    }

    public static void handleOpenClick(YouAreAtRiskCard card, View view) {
        card.openBoostNotifications(view);
    }

    public static void handleBoostChanged(YouAreAtRiskCard card, com.opera.max.boost.BaseTimer timer) {
        card.onBoostChanged(timer);
    }

    @Override
    protected void initViews() {
        super.initViews();

        iconView.setImageResource(Drawables.warning);
        setIconTint(ColorRes.risk);

        titleView.setText(Strings.youAreAtRiskTitle);
        // Button text depends on FeatureFlags.isUdsEnabled, and the click listener is attached
        // with debounce.
        primaryButton.setText(com.opera.max.util.FeatureFlags.getInstance().isUdsEnabled()
                ? Strings.actionButtonUds : Strings.actionButton);
        setPrimaryClickListenerWithDebounce(new YouAreAtRiskClickListener(this), true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        com.opera.max.ui.dashboard.SettingsFacade.getSettings().addListener(settingsListener);
        // refreshStats must run before setVisibility, which uses the store that refreshStats
        // creates.
        refreshStats();
        setVisibility(hasWindowFocus());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        com.opera.max.ui.dashboard.SettingsFacade.getSettings().removeListener(settingsListener);
        // Visibility is switched off while stats still exists, since setVisibility calls into it;
        // releaseStats then stops the store.
        setVisibility(false);
        releaseStats();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        setVisibility(hasWindowFocus);
    }

    /**
     * Only an attached card rebuilds at once; a detached card keeps the new mode for its next
     * attach.
     */
    public void setDataMode(com.opera.max.ui.v2.timeline.DataMode dataMode) {
        if (this.dataMode != dataMode) {
            this.dataMode = dataMode;
            if (stats != null) {
                releaseStats();
                refreshStats();
                setVisibility(hasWindowFocus());
            }
        }
    }
}
