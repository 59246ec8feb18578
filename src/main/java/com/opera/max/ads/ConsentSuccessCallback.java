/*
 * Implements q3.c_2.b_2 so that a() reaches GoogleUmpConsent's success path for the stored handler
 * and activity.
 */
package com.opera.max.ads;

import android.app.Activity;

public final class ConsentSuccessCallback implements q3.c_2.b_2 {

	public final GoogleUmpConsent handler;
	public final Activity activity;

	public ConsentSuccessCallback(GoogleUmpConsent instance, Activity target) {
		handler = instance;
		activity = target;
	}

	@Override
	public void a() {
		GoogleUmpConsent.onConsentUpdateStatic(handler, activity);
	}
}
