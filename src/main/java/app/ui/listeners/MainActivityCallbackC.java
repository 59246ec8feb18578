/*
 * Country listener that passes its held activity to MainActivity.handleCountryChange on each
 * change reported through CountryManager.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.MainActivity;

public final class MainActivityCallbackC implements com.opera.max.web.CountryManager.CountryListener {
    public final MainActivity mainActivity;

    public MainActivityCallbackC(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onCountryChanged() {
        MainActivity.handleCountryChange(mainActivity);
    }
}
