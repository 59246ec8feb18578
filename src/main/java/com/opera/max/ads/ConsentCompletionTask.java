/*
 * Holds a consent callback and a FragmentActivity, so that when it runs,
 * GoogleUMPConsentActivity.onConsentCompletion receives that pair in the same order.
 */
package com.opera.max.ads;

public final class ConsentCompletionTask implements Runnable {

	public final GoogleUMPConsentActivity.ConsentCallback callback;
	public final androidx.fragment.app.FragmentActivity fragmentManager;

	public ConsentCompletionTask(GoogleUMPConsentActivity.ConsentCallback registry, androidx.fragment.app.FragmentActivity source) {
		callback = registry;
		fragmentManager = source;
	}

	@Override
	public void run() {
		GoogleUMPConsentActivity.onConsentCompletion(callback, fragmentManager);
	}
}
