/*
 * Implements q3.f_2.b_2 so that a(consentForm) hands the received q3.b_2 object, together with the
 * stored activity and callback, to GoogleUMPConsentActivity.onConsentLoaded.
 */
package com.opera.max.ads;

public final class ConsentLoadedCallback implements q3.f_2.b_2 {

	public final androidx.fragment.app.FragmentActivity fragmentManager;
	public final GoogleUMPConsentActivity.ConsentCallback callback;

	public ConsentLoadedCallback(androidx.fragment.app.FragmentActivity source, GoogleUMPConsentActivity.ConsentCallback registry) {
		fragmentManager = source;
		callback = registry;
	}

	@Override
	public void a(q3.b_2 consentForm) {
		GoogleUMPConsentActivity.onConsentLoaded(fragmentManager, callback, consentForm);
	}
}
