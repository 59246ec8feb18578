/*
 * Listens for web app selection changes and calls CardsFragment2.onProtectionChanged for the
 * fragment given to the constructor; no selection data is passed.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.CardsFragment2;
import com.opera.max.web.WebAppSelection;

public final class CardsProtectionListener implements WebAppSelection.SelectionListener {
    public final CardsFragment2 owner;


    public CardsProtectionListener(CardsFragment2 instance) {
        owner = instance;
    }
    
    @Override
    public final void onSelectionChanged() {
        CardsFragment2.onProtectionChanged(owner);
    }
}
