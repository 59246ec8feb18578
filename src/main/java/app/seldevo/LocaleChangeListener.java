/*
 * Calls PaymentsManager.saveAllSettings whenever the locale-change callback fires.
 */
package app.seldevo;

import com.opera.max.web.LocaleUtils;

public final class LocaleChangeListener implements LocaleUtils.LocaleListener {
    @Override
    public final void onLocaleChanged() {
        PaymentsManager.saveAllSettings();
    }
}
