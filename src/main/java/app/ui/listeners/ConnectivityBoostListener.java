package app.ui.listeners;

import com.opera.max.boost.BaseTimer;
import com.opera.max.ui.dashboard.CardsFragment;

/**
 * Timer changes go, with the timer, to CardsFragment.handleBoostChange for the owner.
 */
public final class ConnectivityBoostListener implements BaseTimer.TimerListener {
    public final CardsFragment owner;


    public ConnectivityBoostListener(CardsFragment instance) {
        owner = instance;
    }

    @Override
    public final void onTimerChanged(BaseTimer timer) {
        CardsFragment.handleBoostChange(owner, timer);
    }
}
