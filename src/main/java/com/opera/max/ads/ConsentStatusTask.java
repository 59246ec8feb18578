/*
 * Runnable that holds a consent callback and a FragmentActivity; run calls
 * GoogleUMPConsentActivity.checkConsentStatus with them, so the check can be deferred.
 */
package com.opera.max.ads;

public final class ConsentStatusTask implements Runnable {

	public final GoogleUMPConsentActivity.ConsentCallback callback;
	public final androidx.fragment.app.FragmentActivity fragmentManager;

	public ConsentStatusTask(GoogleUMPConsentActivity.ConsentCallback registry, androidx.fragment.app.FragmentActivity source) {
		callback = registry;
		fragmentManager = source;
	}

	@Override
	public void run() {
		GoogleUMPConsentActivity.checkConsentStatus(callback, fragmentManager);
	}
}
