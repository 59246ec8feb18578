/*
 * Toggle-check listener bound to one WiFiAlertsCard2; it returns WiFiAlertsCard2.applyToggle's
 * result for that card and button unchanged.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.ui.grace.ToggleButton;

public final class ToggleButtonPredicate implements ToggleButton.ToggleCheckListener {
    public final WiFiAlertsCard2 owner;

    public ToggleButtonPredicate(WiFiAlertsCard2 owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onToggle(ToggleButton button) {
        return WiFiAlertsCard2.applyToggle(owner, button);
    }
}
