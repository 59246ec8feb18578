/*
 * Captures a consent callback and a FragmentActivity so that running it later calls
 * GoogleUMPConsentActivity.clearConsent with exactly that pair, in that argument order.
 */
package com.opera.max.ads;

public final class ClearConsentTask implements Runnable {

	public final GoogleUMPConsentActivity.ConsentCallback callback;
	public final androidx.fragment.app.FragmentActivity fragmentManager;

	public ClearConsentTask(GoogleUMPConsentActivity.ConsentCallback registry, androidx.fragment.app.FragmentActivity source) {
		callback = registry;
		fragmentManager = source;
	}

	@Override
	public void run() {
		GoogleUMPConsentActivity.clearConsent(callback, fragmentManager);
	}
}
