/*
 * Holds the dismissed ids in memory, loaded once from a string set in preferences and rewritten
 * whole on each real change. Reads and writes lock the single instance. setDismissed tells a copy
 * of the listener list outside the lock, so a listener may add or remove listeners while it is
 * being told.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.SharedPreferences;

import com.opera.max.BoostApplication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The apps (by registry id) whose per-app card the user dismissed, kept in preferences.
 * Listeners hear of each change.
 */
public class CardDismissStore {
    private static final String KEY_DISMISSED = "dismissed";

    private static CardDismissStore instance;

    public interface ScreenStateListener {
        void onStateChanged();
    }

    private final SharedPreferences prefs;
    private final Set<Integer> dismissed = new HashSet<>();
    private final List<ScreenStateListener> listeners = new ArrayList<>();

    private CardDismissStore(Context context) {
        prefs = context.getSharedPreferences("com.opera.max.card_dismiss", Context.MODE_PRIVATE);
        // Stored text that does not parse as an int is dropped on load. It stays in preferences
        // only until the next change rewrites the set.
        for (String id : prefs.getStringSet(KEY_DISMISSED, new HashSet<String>())) {
            try {
                dismissed.add(Integer.parseInt(id));
            } catch (NumberFormatException e) {
                // skipped
            }
        }
    }

    public static synchronized CardDismissStore getInstance() {
        // Built on the first call from the application context; later calls return that same
        // instance.
        if (instance == null) instance = new CardDismissStore(BoostApplication.getAppContext());
        return instance;
    }

    public synchronized boolean isDismissed(int id) {
        return dismissed.contains(id);
    }

    public boolean contains(int id) {
        return isDismissed(id);
    }

    /** The card of the app may show: the user has not dismissed it. */
    public boolean isShown(int id) {
        return !isDismissed(id);
    }

    public void setDismissed(int id, boolean on) {
        List<ScreenStateListener> copy;
        synchronized (this) {
            // Asking for the state the id already has returns here, so preferences are not written
            // and listeners hear nothing.
            if (!(on ? dismissed.add(id) : dismissed.remove(id))) return;
            // The whole set is written again as strings, with the removed or added id already
            // applied.
            Set<String> ids = new HashSet<>();
            for (int i : dismissed) ids.add(Integer.toString(i));
            prefs.edit().putStringSet(KEY_DISMISSED, ids).apply();
            copy = new ArrayList<>(listeners);
        }
        for (ScreenStateListener listener : copy) listener.onStateChanged();
    }

    public synchronized void addListener(ScreenStateListener listener) {
        // A listener added twice is kept once, so it is told once per change.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public synchronized void removeListener(ScreenStateListener listener) {
        listeners.remove(listener);
    }

    public void register(ScreenStateListener listener) {
        addListener(listener);
    }

    public void unregister(ScreenStateListener listener) {
        removeListener(listener);
    }

    public void registerListener(ScreenStateListener listener) {
        addListener(listener);
    }

    public void unregisterListener(ScreenStateListener listener) {
        removeListener(listener);
    }
}
