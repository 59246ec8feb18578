package com.opera.max.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one screen of a kind alive at a time: when a new one is created, the ones before it are
 * told (state STATE_REPLACED) to finish.
 */
public class LifecycleHelper {

    public static final int STATE_ACTIVE = 0;
    public static final int STATE_REPLACED = 1;

    public interface Listener {
        void onStateChanged(int state);
    }

    private static final List<LifecycleHelper> alive = new ArrayList<>();

    private final Listener listener;
    private int state = STATE_ACTIVE;

    private LifecycleHelper(Listener listener) {
        this.listener = listener;
    }

    public static LifecycleHelper create(Listener listener) {
        return new LifecycleHelper(listener);
    }

    public void onCreate() {
        List<LifecycleHelper> older;
        synchronized (alive) {
            older = new ArrayList<>(alive);
            alive.clear();
            alive.add(this);
        }
        for (LifecycleHelper helper : older) {
            helper.setState(STATE_REPLACED);
        }
    }

    public void onDestroy() {
        synchronized (alive) {
            alive.remove(this);
        }
    }

    /** Whether a newer screen has replaced this one. */
    public boolean shouldFinish() {
        return state != STATE_ACTIVE;
    }

    private void setState(int newState) {
        state = newState;
        listener.onStateChanged(newState);
    }
}
