/*
 * Sends analytics events through a sink loaded by reflection, and only while the app's main switch
 * is on. Callers get a builder from event() or one of its aliases, add params with put(), then
 * call send(). send() goes through the lazily created singleton, whose report() drops the event
 * when tracking is off or no sink loaded. refresh() rereads the switch, passes it to the sink and
 * notifies listeners only when the value flipped.
 */
package analytics;

import android.content.Context;
import android.os.Bundle;

import com.opera.max.analytics.AnalyticsSink;
import com.opera.max.ui.dashboard.SettingsFacade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reports events to the analytics sink. Events go out only while tracking is enabled, that is
 * while the user lets the app send diagnostic data. The sink is looked up by name, so a build
 * without it reports nothing.
 */
public final class Analytics {
    /**
     * Loaded by name in loadSink(), so nothing here links to that class when compiling; if the
     * class is absent at run time the sink stays null.
     */
    private static final String SINK_CLASS = "com.opera.max.analytics.GoogleAnalyticsImpl";

    /**
     * Created on first use by getInstance(); isActive() tells whether that has happened yet.
     */
    private static Analytics instance;

    private final AnalyticsSink sink;
    private final List<Listener> listeners = new ArrayList<>();
    /**
     * Cached copy of the main switch; only update() changes it, and it then tells the listeners.
     */
    private boolean enabled;

    /**
     * Told whenever tracking is turned on or off.
     */
    public interface Listener {
        void onStarted();

        void onChanged();
    }

    /**
     * One event and its params; send() reports it.
     */
    public static final class EventBuilder {
        private final AnalyticsEvent event;
        /**
         * Every value is stored as a string under the param's constant name; putting the same
         * param twice keeps the last value.
         */
        private final Bundle values = new Bundle();

        private EventBuilder(AnalyticsEvent event) {
            this.event = event;
        }

        public EventBuilder put(AnalyticsParam param, Object value) {
            // A null value stays a null string rather than becoming the text "null".
            values.putString(param.name(), value != null ? value.toString() : null);
            return this;
        }

        public EventBuilder param(AnalyticsParam param, Object value) {
            return put(param, value);
        }

        public EventBuilder with(AnalyticsParam param, Object value) {
            return put(param, value);
        }

        public EventBuilder add(AnalyticsParam param, Object value) {
            return put(param, value);
        }

        public EventBuilder addParam(AnalyticsParam param, Object value) {
            return put(param, value);
        }

        public EventBuilder putString(AnalyticsParam param, String value) {
            return put(param, value);
        }

        public EventBuilder putEnum(AnalyticsParam param, Enum<?> value) {
            return put(param, value);
        }

        public void send() {
            // Goes through getInstance(), so the first event sent creates the singleton and loads
            // the sink.
            getInstance().report(event, values);
        }
    }

    private Analytics() {
        sink = loadSink();
        enabled = isTrackingAllowed();
        // The sink is set even when tracking is off, so it starts in step with the switch.
        if (sink != null)
            sink.setTrackingEnabled(enabled);
    }

    public static synchronized Analytics getInstance() {
        if (instance == null)
            instance = new Analytics();
        return instance;
    }

    public static synchronized boolean isActive() {
        return instance != null;
    }

    /**
     * Reads the tracking setting again, after the user or the client config changed it.
     */
    public static void refresh() {
        getInstance().update();
    }

    public static void onConfigFetchFinished() {
        // Only an existing instance is refreshed, so a config fetch that comes before any event
        // neither creates the singleton nor loads the sink.
        if (isActive())
            refresh();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public synchronized void addListener(Listener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public static EventBuilder event(AnalyticsEvent event) {
        return new EventBuilder(event);
    }

    public static EventBuilder create(AnalyticsEvent event) {
        return event(event);
    }

    public static EventBuilder createEvent(AnalyticsEvent event) {
        return event(event);
    }

    public static EventBuilder newEvent(AnalyticsEvent event) {
        return event(event);
    }

    public static EventBuilder start(AnalyticsEvent event) {
        return event(event);
    }

    public static EventBuilder builder(AnalyticsEvent event) {
        return event(event);
    }

    public static void logEvent(AnalyticsEvent event) {
        event(event).send();
    }

    public static void track(AnalyticsEvent event) {
        logEvent(event);
    }

    public static void trackEvent(AnalyticsEvent event) {
        logEvent(event);
    }

    public static void sendEvent(AnalyticsEvent event) {
        logEvent(event);
    }

    public static void log(AnalyticsEvent event) {
        logEvent(event);
    }

    public static void report(AnalyticsEvent event) {
        logEvent(event);
    }

    /**
     * Reports that a screen, or a page of one, was shown, by its name as the CONTEXT; the param,
     * when there is one, goes with it.
     */
    public static void trackScreen(Context context, String screen, AnalyticsParam param, Object value) {
        EventBuilder builder = event(AnalyticsEvent.SCREEN_SHOWN).put(AnalyticsParam.CONTEXT, screen);
        // With param CONTEXT, the value replaces the screen name, since the Bundle keeps the last
        // string per key.
        if (param != null)
            builder.put(param, value);
        builder.send();
    }

    /**
     * Reports what the user did, or how the action ended, as the event's USER_ACTION.
     */
    public static void logEvent(AnalyticsEvent event, Object action) {
        event(event).put(AnalyticsParam.USER_ACTION, action).send();
    }

    public static void track(AnalyticsEvent event, TrackedAction action) {
        logEvent(event, action);
    }

    /**
     * Reports the event with the given params.
     */
    public static void track(AnalyticsEvent event, Map<AnalyticsParam, String> params) {
        EventBuilder builder = event(event);
        // An empty map sends the event with no params; a null map throws NullPointerException
        // here.
        for (Map.Entry<AnalyticsParam, String> param : params.entrySet()) {
            builder.put(param.getKey(), param.getValue());
        }
        builder.send();
    }

    public static void trackAction(AnalyticsEvent event, TrackedAction action) {
        logEvent(event, action);
    }

    public static void logWithAction(AnalyticsEvent event, TrackedAction action) {
        logEvent(event, action);
    }

    public static void report(AnalyticsEvent event, TrackedAction action) {
        logEvent(event, action);
    }

    private static AnalyticsSink loadSink() {
        try {
            // getInstance() is static on the sink class, hence invoke(null) with no receiver.
            return (AnalyticsSink) Class.forName(SINK_CLASS).getMethod("getInstance").invoke(null);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            // Any failure to find, link or call the class, or a failed cast, leaves the sink null,
            // which makes report() drop every event.
            return null;
        }
    }

    private static boolean isTrackingAllowed() {
        return SettingsFacade.isMainSwitchOn();
    }

    private void report(AnalyticsEvent event, Bundle values) {
        // Events sent while tracking is off are dropped, not queued.
        if (enabled && sink != null)
            sink.sendEvent(event, values);
    }

    private void update() {
        boolean allowed = isTrackingAllowed();
        // The sink is told on every update, even when the value did not change.
        if (sink != null)
            sink.setTrackingEnabled(allowed);
        // Listeners hear only real flips: two refreshes with the switch still on give no
        // onChanged.
        if (allowed != enabled) {
            enabled = allowed;
            notifyChanged();
        }
    }

    private void notifyChanged() {
        List<Listener> copy;
        synchronized (this) {
            // Copied under the lock so listeners run without it and can add or remove listeners
            // during onChanged without disturbing this loop.
            copy = new ArrayList<>(listeners);
        }
        for (Listener listener : copy)
            listener.onChanged();
    }
}
