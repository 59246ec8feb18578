package com.opera.max.ads;

/**
 * Hands a change of the user's country to the consent manager, which may switch providers.
 */
final class CountryChangeListener implements AdCountryUtils.Listener {

    private final AdConsentManager manager;

    CountryChangeListener(AdConsentManager manager) {
        this.manager = manager;
    }

    @Override
    public void onCountryChanged() {
        AdConsentManager.refreshInstance(manager);
    }
}
