/*
 * Implements q3.f_2.a_2 so that b(error) calls GoogleUMPConsentActivity.onConsentLoadFailed with
 * the stored activity, then the callback, then that error; the activity comes first here, unlike
 * in the Runnable tasks.
 */
package com.opera.max.ads;

public final class ConsentLoadFailedCallback implements q3.f_2.a_2 {

	public final androidx.fragment.app.FragmentActivity fragmentManager;
	public final GoogleUMPConsentActivity.ConsentCallback callback;

	public ConsentLoadFailedCallback(androidx.fragment.app.FragmentActivity source, GoogleUMPConsentActivity.ConsentCallback registry) {
		fragmentManager = source;
		callback = registry;
	}

	@Override
	public void b(q3.e_2 error) {
		GoogleUMPConsentActivity.onConsentLoadFailed(fragmentManager, callback, error);
	}
}
