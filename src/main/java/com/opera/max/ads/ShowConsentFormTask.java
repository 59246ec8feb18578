/*
 * Captures a consent callback and a FragmentActivity so that running it later calls
 * GoogleUMPConsentActivity.showConsentForm with exactly that pair, in that argument order.
 */
package com.opera.max.ads;

public final class ShowConsentFormTask implements Runnable {
	public final GoogleUMPConsentActivity.ConsentCallback callback;
	public final androidx.fragment.app.FragmentActivity fragmentManager;

	public ShowConsentFormTask(GoogleUMPConsentActivity.ConsentCallback registry, androidx.fragment.app.FragmentActivity source) {
		callback = registry;
		fragmentManager = source;
	}

	@Override
	public void run() {
		GoogleUMPConsentActivity.showConsentForm(callback, fragmentManager);
	}
}
