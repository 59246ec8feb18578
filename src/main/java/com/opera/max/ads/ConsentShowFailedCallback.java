/*
 * Implements q3.b_2.a_2: a(error) passes the stored callback, the stored activity and the error,
 * in that order, to GoogleUMPConsentActivity.onConsentShowFailed.
 */
package com.opera.max.ads;

public final class ConsentShowFailedCallback implements q3.b_2.a_2 {
	public final GoogleUMPConsentActivity.ConsentCallback callback;
	public final androidx.fragment.app.FragmentActivity fragmentManager;

	public ConsentShowFailedCallback(GoogleUMPConsentActivity.ConsentCallback registry,
	        androidx.fragment.app.FragmentActivity source) {
		callback = registry;
		fragmentManager = source;
	}

	@Override
	public void a(q3.e_2 error) {
		GoogleUMPConsentActivity.onConsentShowFailed(callback, fragmentManager, error);
	}
}
