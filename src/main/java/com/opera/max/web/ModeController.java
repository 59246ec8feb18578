/*
 * Decides whether a mode is active and, on Go-edition builds, mirrors that state into
 * SettingsFacade as the disconnected-by-user flag. The mode is active while any ModeSource is set,
 * during a five-second hold after the last source is released, or while any of two savings
 * settings or six privacy states is on. Each change in those inputs calls refreshState.
 * refreshState posts updateHandler on the main looper to apply the new state, and fires every
 * registered ModeListener through the TimerRegistry. The class is a lazily created singleton.
 */
package com.opera.max.web;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.opera.max.BoostApplication;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.util.FeatureFlags;
import com.opera.max.util.ListenerTask;
import com.opera.max.util.LooperTask;
import com.opera.max.util.TimerRegistry;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ModeController {


    /**
     * expiry is an elapsedRealtime deadline, and 0 means no hold is pending. shouldBeActive reads
     * it through isPending.
     */
    private class IdleTimer {
        private final LooperTask handler = new LooperTask(Looper.getMainLooper()) {
            @Override
            protected void runTask() {
                onTimeout();
            }
        };

        private long expiry;

        private long now() {
            return SystemClock.elapsedRealtime();
        }

        synchronized boolean isPending() {
            return expiry != 0;
        }

        synchronized void onTimeout() {
            long remaining = expiry - now();
            // expiry is cleared before refreshState so that shouldBeActive already sees the hold
            // as over. If the callback runs before the deadline, the remaining time is waited out
            // instead.
            expiry = 0;
            if (remaining > 0) {
                schedule(remaining);
            } else {
                refreshState();
            }
        }

        synchronized void schedule(long timeout) {
            if (timeout <= 0)
                return;

            long requestedExpiry = now() + timeout;
            // A request can only extend the hold; a deadline earlier than the pending one is
            // ignored.
            if (expiry == 0 || requestedExpiry > expiry) {
                expiry = requestedExpiry;
                handler.schedule(timeout);
            }
        }
    }

    private static class CallbackTask extends ListenerTask {
        CallbackTask(ModeListener listener) {
            super(listener);
        }

        @Override
        protected void runTask() {
            ((ModeListener) getListener()).onModeChanged();
        }
    }

    private static ModeController instance;
    private final TimerRegistry dispatcher = new TimerRegistry();
    private final Set activeSources = Collections.synchronizedSet(new HashSet<>());
    private final IdleTimer delayTimer = new IdleTimer();
    private boolean modeActive;

    private final LooperTask updateHandler = new LooperTask(Looper.getMainLooper()) {
        @Override
        protected void runTask() {
            // Flipping modeActive once makes it equal to shouldBeActive. applyMode gets the
            // inverse, so the disconnected flag is set while the mode is inactive.
            if (modeActive == shouldBeActive())
                return;

            modeActive = !modeActive;
            applyMode(!modeActive);
        }
    };

    private ModeController() {
    }

    public static boolean isModeEnabled() {
        return !isModeDisabled();
    }

    public static synchronized ModeController getInstance() {
        if (instance == null) {
            instance = new ModeController();
        }

        return instance;
    }

    private static boolean isModeDisabled() {
        return !FeatureFlags.getEdition().isGoEdition();
    }

    private void refreshState() {
        // Outside the Go edition nothing is applied, but listeners still fire.
        if (isModeEnabled())
            updateHandler.post();

        dispatcher.fireAll();
    }

    private static void applyMode(boolean modeOn) {
        Context context = BoostApplication.getAppContext();
        SettingsFacade.setDisconnectedByUser(context, modeOn);
    }

    public void addListener(ModeListener listener) {
        dispatcher.add(new CallbackTask(listener));
    }

    public void setSource(ModeSource source, boolean active) {
        // add or remove returns false for a duplicate add or an absent source, which ends the call
        // without refreshing.
        boolean sourceChanged = active ?
                activeSources.add(source) :
                activeSources.remove(source);

        if (!sourceChanged)
            return;

        // Hold the current state for 5 seconds after the last source is released.
        if (activeSources.isEmpty())
            delayTimer.schedule(TimeUnit.SECONDS.toMillis(5));

        refreshState();
    }


    public void onSavingsChanged(AppSettings.SettingKey setting) {
        // Only the two savings keys trigger a refresh; any other key falls through the switch with
        // no effect.
        switch (setting) {
            case MOBILE_SAVINGS:
            case WIFI_SAVINGS:
                refreshState();
        }
    }

    public void onPrivacyChanged(AppSettings.StateKey state) {
        switch (state) {
            case PRIVACY_ON_MOBILE:
            case PRIVACY_ON_WIFI:
            case MOBILE_BLOCKING:
            case WIFI_BLOCKING:
            case MOBILE_BG_BLOCKING:
            case WIFI_BG_BLOCKING:
                refreshState();
        }
    }

    public boolean shouldBeActive() {
        // Outside the Go edition the mode counts as always active.
        if (isModeDisabled())
            return true;

        AppSettings settings = SettingsFacade.getSettings();

        // The result is true unless every input is off. For example, with no sources and no hold,
        // turning on only WIFI_BLOCKING still gives true.
        return !(activeSources.isEmpty() &&
                !delayTimer.isPending() &&
                !settings.getSetting(AppSettings.SettingKey.MOBILE_SAVINGS) &&
                !settings.getSetting(AppSettings.SettingKey.WIFI_SAVINGS) &&
                !settings.getState(AppSettings.StateKey.PRIVACY_ON_MOBILE) &&
                !settings.getState(AppSettings.StateKey.PRIVACY_ON_WIFI) &&
                !settings.getState(AppSettings.StateKey.MOBILE_BLOCKING) &&
                !settings.getState(AppSettings.StateKey.WIFI_BLOCKING) &&
                !settings.getState(AppSettings.StateKey.MOBILE_BG_BLOCKING) &&
                !settings.getState(AppSettings.StateKey.WIFI_BG_BLOCKING));
    }

    public void updateFromSettings() {
        if (isModeEnabled()) {
            // Unlike updateHandler, this applies the state at once on the calling thread, even
            // when the state has not changed.
            modeActive = shouldBeActive();
            applyMode(!modeActive);
        }
    }

    public void removeListener(ModeListener listener) {
        dispatcher.removeByOwner(listener);
    }

    public enum ModeSource {
        MODES_API,
        ULTRA_SPLASH
    }

    public interface ModeListener {
        void onModeChanged();
    }
}
