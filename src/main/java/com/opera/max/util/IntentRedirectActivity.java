/*
 * Serves as the base for activities that act on one intent and close. onCreate starts the boost
 * service when allowed, hands the intent to the subclass's onProcessIntent, then finishes.
 * onNewIntent processes a fresh intent on a live instance. When Environment reports unavailable,
 * no intent is processed; createPendingIntent builds a launcher for such an activity.
 */
package com.opera.max.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.BitUtils;
import app.ui.PendingIntents;

import com.opera.max.BoostUIService;

import env.Environment;

public abstract class IntentRedirectActivity extends AppCompatActivity {
	public static PendingIntent createPendingIntent(Context context, Class<?> activityClass, String action) {
		Intent intent = new Intent(context, activityClass);
		// The new-task flag lets the activity start from a non-activity context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(action);
		return PendingIntents.getActivity(context, 0, intent, BitUtils.flagMask);
	}

	private void processIntent() {
		if(!Environment.isUnavailable()) {
			Intent intent = this.getIntent();
			if(intent != null) {
				this.onProcessIntent(this, intent);
			}
		}
	}

	public abstract void onProcessIntent(Context context, Intent intent);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both branches call finish, so the activity never stays on screen after creation.
		if(Environment.isUnavailable()) {
			this.finish();
		} else {
			if(BoostUIService.canBoostRun()) {
				BoostUIService.startBoostIfAllowed(this);
			}

			this.processIntent();
			this.finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent comes first because processIntent reads getIntent, which would otherwise
		// return the original intent.
		this.setIntent(intent);
		this.processIntent();
	}
}
