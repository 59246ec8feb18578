/*
 * Shows a splash layout and waits until the main thread has gone idle. It then warms up shared
 * state and the main layout, and opens MainActivity after a delay. Each resume starts a new chain
 * of idle and delayed callbacks, and only the chain from the latest resume navigates, and only
 * while the activity is still resumed.
 */
package com.opera.max.ui.v2;

import com.opera.max.ui.dashboard.MainActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.opera.max.global.R;
import com.opera.max.web.VpnStateController;

public class SplashScreen extends androidx.appcompat.app.AppCompatActivity {
	private final int splashDelayMs = 1000;
	private boolean resumed;
	private int resumeCount;

	// Creates the disconnect monitor (VpnStateController) and inflates the main layout once before the main screen is opened
	private void preloadContent() {
		VpnStateController.getInstance(this.getApplicationContext());

		View.inflate(this, R.layout.v2_activity, null);
	}

	private void navigateToMain() {
		Intent intent = getIntent();
		// Reuses the launching intent with only its component swapped, so its action, data and
		// extras reach MainActivity.
		intent.setComponent(new ComponentName(this, MainActivity.class));
		startActivity(intent);
		IntentLauncher.finishActivity(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v2_splash_screen);

		Window window = getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		// The status bar color takes effect only when translucent status is cleared and the window
		// draws the system bar backgrounds.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(getResources().getColor(R.color.v2_splash_screen_status_bar));
	}

	@Override
	protected void onPause() {
		super.onPause();

		resumed = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		resumed = true;
		// chain numbers this resume. If a pause and another resume happen before the callbacks
		// fire, chain no longer equals resumeCount, and this chain ends without navigating.
		final int chain = ++resumeCount;

		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
			@Override
			public boolean queueIdle() {
				preloadContent();

				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
							@Override
							public boolean queueIdle() {
								if (resumed && chain == resumeCount) {
									navigateToMain();
								}

								// Returning false removes each idle handler after a single run.
								return false;
							}
						});
					}
				}, splashDelayMs);

				return false;
			}
		});
	}
}
