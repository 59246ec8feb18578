/*
 * Bridges WebAppSelection to CardsFragment2. The selection callback carries no arguments, so the
 * held fragment is the only thing passed on.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.CardsFragment2;
import com.opera.max.web.WebAppSelection;

/**
 * Selection changes make the owning fragment run refreshCards.
 */
public final class ProtectionChangeListener implements WebAppSelection.SelectionListener {
    public final CardsFragment2 owner;


    public ProtectionChangeListener(CardsFragment2 instance) {
        owner = instance;
    }
    
    @Override
    public final void onSelectionChanged() {
        CardsFragment2.refreshCards(owner);
    }
}
