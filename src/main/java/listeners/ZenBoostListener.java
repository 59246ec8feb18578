package listeners;

import com.opera.max.boost.BaseTimer;
import com.opera.max.ui.grace.intro.ZenPrivacy;

/**
 * Passes every boost timer change, with the held view, to ZenPrivacy.dispatchBoostChanged.
 */
public final class ZenBoostListener implements BaseTimer.TimerListener {
    public final ZenPrivacy privacy;

    public ZenBoostListener(ZenPrivacy privacy) {
        this.privacy = privacy;
    }

    @Override
    public final void onTimerChanged(BaseTimer timer) {
        ZenPrivacy.dispatchBoostChanged(privacy, timer);
    }
}
