package com.opera.max.ui.grace;

import com.opera.max.boost.BoostTimer;

/**
 * Timer listener that passes every change, with the card it was built for, to
 * PrivacyWifiNoSwitchCard.forwardBoostEvent.
 */
public final class PrivacyWifiNoSwitchCallback implements BoostTimer.TimerListener {
    public final PrivacyWifiNoSwitchCard card;

    public PrivacyWifiNoSwitchCallback(PrivacyWifiNoSwitchCard privacyWifiNoSwitchCard) {
        this.card = privacyWifiNoSwitchCard;
    }

    @Override
    public final void onTimerChanged(BoostTimer timer) {
        PrivacyWifiNoSwitchCard.forwardBoostEvent(this.card, timer);
    }
}
