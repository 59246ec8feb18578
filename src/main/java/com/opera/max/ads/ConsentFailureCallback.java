/*
 * Implements q3.c_2.a_2 so that a(error) reaches GoogleUmpConsent's failure path with the stored
 * handler and activity.
 */
package com.opera.max.ads;

import android.app.Activity;

public final class ConsentFailureCallback implements q3.c_2.a_2 {

	public final GoogleUmpConsent handler;
	public final Activity activity;

	public ConsentFailureCallback(GoogleUmpConsent instance, Activity target) {
		handler = instance;
		activity = target;
	}

	@Override
	public void a(q3.e_2 error) {
		GoogleUmpConsent.onConsentUpdateFailedStatic(handler, activity, error);
	}
}
