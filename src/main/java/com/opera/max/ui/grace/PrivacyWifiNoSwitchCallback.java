/*
 * Timer listener that forwards each onTimerChanged call, with the changed BaseTimer, to
 * PrivacyWifiNoSwitchCard.forwardBoostEvent for the card it was built with.
 */
package com.opera.max.ui.grace;

import com.opera.max.boost.BaseTimer;

public final class PrivacyWifiNoSwitchCallback implements BaseTimer.TimerListener {
    public final PrivacyWifiNoSwitchCard card;

    public PrivacyWifiNoSwitchCallback(PrivacyWifiNoSwitchCard privacyWifiNoSwitchCard) {
        this.card = privacyWifiNoSwitchCard;
    }

    @Override
    public final void onTimerChanged(BaseTimer timer) {
        PrivacyWifiNoSwitchCard.forwardBoostEvent(this.card, timer);
    }
}
