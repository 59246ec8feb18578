/*
 * Connects TimeManager's no-argument callback to the fragment's static reload entry point. The
 * target fragment is fixed at construction, and nothing about the time change is passed on.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.CardsFragment2;
import com.opera.max.web.TimeManager;

/**
 * Time changes make the owning fragment run reloadTimeline.
 */
public final class TimeManagerListener implements TimeManager.TimeChangeListener {
    public final CardsFragment2 owner;

    public TimeManagerListener(CardsFragment2 instance) {
        owner = instance;
    }
    
    @Override
    public final void onTimeChanged() {
        CardsFragment2.reloadTimeline(owner);
    }
}
