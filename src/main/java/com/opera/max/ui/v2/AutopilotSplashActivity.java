/*
 * Runs a timed splash for one app that prepares and starts the VPN, turns on the autopilot trial,
 * then shows how much data the app saved over about two days. Progress is a Step state machine:
 * runStep records the step and acts on it, and most steps queue the next one through one Handler
 * runnable that reads pendingStep. Queuing a new step therefore replaces any step still waiting.
 * The VPN permission result and VpnStatus change callbacks also call runStep. Alongside this, an
 * ad from the AutopilotSplash source loads and fades in once its image arrives; clicking it makes
 * the screen finish on the next resume.
 */
package com.opera.max.ui.v2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.opera.max.BoostApplication;
import com.opera.max.global.R;
import com.opera.max.ads.Ad;
import com.opera.max.ads.AdManager;
import com.opera.max.ui.menu.SmartMenu;
import com.opera.max.ui.v2.cards.AdContainer;
import com.opera.max.ui.v2.custom.AdsNetworkImageView;
import com.opera.max.ui.v2.timeline.TimelineMode;
import app.ui.ChartFormatter;
import com.opera.max.util.TextUtil;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.AppStats.StatsEntry;
import com.opera.max.web.AppStats.StatsListener;
import com.opera.max.web.AppStats.StatsQuery;
import com.opera.max.web.AppStats.StatsRequest;
import com.opera.max.web.AppStats.StatsResult;
import com.opera.max.web.AppManager;
import com.opera.max.web.LauncherIntents;
import com.opera.max.web.StatsManager;
import com.opera.max.web.VpnPreparation;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.VpnStatus;

import java.util.Map;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import analytics.AnalyticsParam;

public class AutopilotSplashActivity extends VpnPreparation.VpnBaseActivity implements AdManager.AdListener,
		SmartMenu.ItemSelectedListener,
		AdContainer.AdEventListener,
		SavingsDialog.SavingsDialogListener,
		VpnStatus.VpnStatusListener {
	// Cleared while a splash screen is created, set again once it finishes or is destroyed.
	private static boolean visible = true;
	/**
	 * The no-argument Handler uses the looper of the creating thread; it only ever runs
	 * advanceRunnable.
	 */
	private final Handler handler = new Handler();
	/**
	 * Null before the first step and after onNewIntent switches apps; either way the next onResume
	 * starts from STARTED.
	 */
	private Step step;
	/**
	 * Non-null while a step waits in the handler. onPause removes that callback, so onResume
	 * restarts from STARTED when this is set.
	 */
	private Step pendingStep;
	private SplashProgressView progressView;
	private TextView messageView;
	private TextView detailsView;
	private Button actionButton;

	private StatsRequest statsRequest;

	/**
	 * On a successful image load, waits one second, then fades the container from 0 to 1 over one
	 * second and marks it visible. A failed load leaves it hidden, as showAd set it.
	 */
	private AdsNetworkImageView.ImageListener adImageListener = new AdsNetworkImageView.ImageListener() {
		@Override
		public void onImageLoaded(boolean failed) {
			if (!failed) {
				AutopilotSplashActivity.this.adContainer.postDelayed(new Runnable() {
					@Override
					public void run() {
						AutopilotSplashActivity.this.adContainer.setAlpha(0f);
						AutopilotSplashActivity.this.adContainer.animate().setDuration(1000).alpha(1.0f).start();
						AutopilotSplashActivity.this.adContainer.setVisibility(View.VISIBLE);
						AutopilotSplashActivity.this.adContainer.onVisible();
					}
				}, 1000L);
			}
		}
	};
	private AppManager.AppInfo appInfo;
	private AdManager adManager;
	private AdContainer adContainer;

	/**
	 * Set by onAdClicked; onResume then finishes the screen when the user returns from the ad.
	 */
	private boolean adClicked;

	private VpnStatus vpnStatus;
	private Drawable appIcon;

	/**
	 * The value is looked up as a uid in resolveAppInfo; this path also suppresses the launch
	 * animation.
	 */
	public static void startForAppId(int appId) {
		Context c = BoostApplication.getAppContext();
		Intent i = new Intent(c, AutopilotSplashActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
			Intent.FLAG_ACTIVITY_NO_ANIMATION);
		i.putExtra("extra.APP_ID", appId);
		c.startActivity(i);
	}

	public static void startForPackage(String packageName) {
		Context c = BoostApplication.getAppContext();
		Intent i = new Intent(c, AutopilotSplashActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("extra.PACKAGE_NAME", packageName);
		c.startActivity(i);
	}

	public static boolean isVisible() {
		return visible;
	}

	public AutopilotSplashActivity() {
		super(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every later method uses appInfo, so an unresolved app ends the screen before any view or
		// listener is set up.
		this.appInfo = this.resolveAppInfo();
		if (this.appInfo == null) {
			this.finish();
			return;
		}

		setContentView(R.layout.v2_autopilot_spash);

		this.progressView = (SplashProgressView) this.findViewById(R.id.progress);

		this.actionButton = (Button) this.findViewById(R.id.button);
		this.adContainer = (AdContainer) this.findViewById(R.id.ad);
		// getInstance may return null; every ad step below is then skipped.
		this.adManager = AdManager.getInstance(AdManager.AdSource.AutopilotSplash);

		if (this.adManager != null) {
			this.adContainer.setAdManager(this.adManager);
			this.adContainer.setImageListener(this.adImageListener);
			this.adContainer.setAdEventListener(AutopilotSplashActivity.this);
			this.adManager.load();
		}

		this.messageView = (TextView) this.findViewById(R.id.message);
		this.detailsView = (TextView) this.findViewById(R.id.details);

		this.applyAppTheme();

		SmartMenu menu = (SmartMenu) this.getLayoutInflater().inflate(R.layout.v2_smart_menu_autopilot_splash, null);
		menu.setItemSelectedListener(this);
		menu.attachTo(this.findViewById(R.id.overflow));

		this.vpnStatus = VpnStatus.getInstance(this);
		this.vpnStatus.addListener(this);

		// Cleared last, so the early return for an unknown app never changes the flag; finish and
		// onDestroy set it back to true.
		visible = false;
	}

	private void applyAppTheme() {
		this.appIcon = AppIcons.getAppIcon(this, this.appInfo.getId());
		int accentColor = AppIcons.getDominantColor(this, this.appIcon);

		this.progressView.setColor(AppIcons.darken(accentColor));
		this.findViewById(R.id.splash_bg_view).setBackgroundColor(accentColor);
		// setNavigationBarColor exists only from API 21, hence the guard.
		if (DebugFlags.IS_LOLLIPOP) {
			this.getWindow().setNavigationBarColor(accentColor);
		}

		((TextView) this.findViewById(R.id.title)).setText(this.appInfo.getLabel());
	}

	private AppManager.AppInfo resolveAppInfo() {
		AppManager.AppInfo result = null;
		AppManager appManager = AppManager.getInstance(this);
		// The default -3 marks the extra as absent. A missing or unknown uid falls back to the
		// package name extra.
		int appId = this.getIntent().getIntExtra("extra.APP_ID", -3);
		if (appId != -3) {
			result = appManager.getAppByUid(appId);
		}

		if (result == null) {
			result = appManager.getApp(this.getIntent().getStringExtra("extra.PACKAGE_NAME"), 0);
		}

		return result;
	}

	private void showActionButton(int label, View.OnClickListener listener) {
		this.actionButton.setText(label);
		this.actionButton.setOnClickListener(listener);
		this.actionButton.setVisibility(View.VISIBLE);
		// The button grows from zero height and 60% width to full size.
		this.actionButton.setScaleY(0f);
		this.actionButton.setScaleX(0.6f);
		this.actionButton.animate().scaleY(1f).scaleX(1f).start();
	}

	private void hideActionButton() {
		// The running show animation is cancelled first so it cannot override the reset scale
		// values.
		this.actionButton.animate().cancel();
		this.actionButton.setVisibility(View.INVISIBLE);
		this.actionButton.setScaleX(1f);
		this.actionButton.setScaleY(1f);
		this.actionButton.setOnClickListener(null);
		this.actionButton.setText(null);
	}

	private void setStatus(CharSequence message) {
		this.setStatusAndDetails(message, null);
	}

	private void setStatusAndDetails(CharSequence message, CharSequence details) {
		this.messageView.setText(message);
		this.detailsView.setText(details);
	}

	@Override
	public void onAdReady() {
	}

	@Override
	public void onItemSelected(int itemId) {
		switch (itemId) {
			case R.id.v2_menu_item_share:
				ShareHelper.share(this, 0L);
				Analytics.logEvent(AnalyticsEvent.AUTOPILOT_SPLASH_MENU_SHARE_CLICKED);
				break;
			case R.id.v2_menu_item_savings_settings:
				PreferencesActivity.start(this);
				Analytics.logEvent(AnalyticsEvent.AUTOPILOT_SPLASH_MENU_SETTINGS_CLICKED);
				break;
			case R.id.v2_menu_item_turn_off_savings:
				// If the user declines in this dialog, onDeclined disables autopilot and closes
				// the screen.
				SavingsDialog.show(this, this.appInfo.getLabel());
				Analytics.logEvent(AnalyticsEvent.AUTOPILOT_SPLASH_MENU_TURN_OFF_CLICKED);
				break;
			case R.id.v2_menu_item_opera_max:
				startActivity(LauncherIntents.getLaunchIntent(this));
				Analytics.logEvent(AnalyticsEvent.AUTOPILOT_SPLASH_MENU_OPERA_MAX_CLICKED);
				break;
		}
	}

	@Override
	public void onDeclined() {
		this.appInfo.setAutopilotEnabled(false);
		this.finish();
	}

	@Override
	protected void onResume() {
		super.onResume();

		this.progressView.resumeProgress();
		// The sequence restarts from STARTED if a step was pending, or if step is null, STARTED,
		// ESTABLISH_VPN, VPN_READY or FETCH_STATS. It does not restart in PREPARING_VPN, which
		// waits for onVpnPreparationResult, or on the three end screens. For example, returning in
		// PREPARING_VPN keeps the sequence as it is.
		if (this.pendingStep != null || (
			this.step != Step.PREPARING_VPN &&
				this.step != Step.FAILED &&
				this.step != Step.VPN_NOT_ALLOWED &&
				this.step != Step.STATS_READY)) {
			this.runStep(Step.STARTED);
		}

		if (this.adManager != null) {
			if (this.adClicked) {
				this.finish();
			} else if (this.adManager.getAvailableCount() > 0) {
				// An ad that is already available is shown at once; while ads are still loading,
				// this screen listens for one.
				this.showAd(this.adManager.getAd(2));
			} else if (this.adManager.isLoading()) {
				this.adManager.addListener(this);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Progress keeps animating in PREPARING_VPN, since that pause is part of waiting for the
		// permission result.
		if (this.step != Step.PREPARING_VPN) {
			this.progressView.pauseProgress();
		}

		// Dropping the queued step here is why onResume checks pendingStep.
		this.handler.removeCallbacks(this.advanceRunnable);

		if (this.adManager != null) {
			this.adManager.removeListener(this);
			if (!this.isFinishing()) {
				// Reloads only when the screen is not closing, so an ad can be ready for the next
				// resume.
				this.adManager.load();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// vpnStatus is null when onCreate returned early, hence the check below.
		visible = true;
		this.cancelStatsRequest();

		this.handler.removeCallbacks(this.advanceRunnable);
		if (this.vpnStatus != null) {
			this.vpnStatus.removeListener(this);
		}
	}

	private void showAd(Ad ad) {
		// The container is hidden when the ad is null or different, and adImageListener shows it
		// again after the image loads. Passing the same ad again keeps it visible.
		if (ad == null || ad != this.adContainer.getAd()) {
			this.adContainer.setVisibility(View.INVISIBLE);
		}

		this.adContainer.setAd(ad);
	}

	@Override
	public void onAdRetry() {
		this.showAd(this.adManager.getAd(2));
	}

	@Override
	public void onAdClicked(AdContainer adContainer, Ad ad, int primaryPosition) {
		this.adClicked = true;
		Analytics.logEvent(this, AnalyticsEvent.AUTOPILOT_SPLASH_AD_CLICKED, AdManager.getAnalyticsParams(ad));
	}

	@Override
	public void onAdDisplayed(AdContainer adContainer, Ad ad, int primaryPosition) {
		Analytics.logEvent(this, this.adContainer.hasImages() ?
			AnalyticsEvent.AUTOPILOT_SPLASH_AD_DISPLAYED :
			AnalyticsEvent.AUTOPILOT_SPLASH_AD_DISPLAYED_NO_IMAGES, AdManager.getAnalyticsParams(ad));
	}

	@Override
	public void onAdImagesLoaded(AdContainer adContainer, Ad ad, int primaryPosition, long imageCount) {
		Analytics.logEvent(this, AnalyticsEvent.AUTOPILOT_SPLASH_AD_IMAGES_LOADED, AdManager.getAnalyticsParams(ad));
	}

	@Override
	public void onVpnStatusChanged() {
		// A VPN going down at any step jumps to FAILED. Coming up only moves to VPN_READY during
		// ESTABLISH_VPN.
		if (this.vpnStatus.isVpnDown()) {
			this.runStep(Step.FAILED);
		} else if (this.step == Step.ESTABLISH_VPN) {
			this.runStep(Step.VPN_READY);
		}
	}

	private void scheduleStep(Step step) {
		// The default 100 ms delay still lets runStep return before the next step runs.
		scheduleStepDelayed(step, 100L);
	}

	private void scheduleStepDelayed(Step step, long delayMillis) {
		// There is one queue slot: removing the old callback first means only the latest scheduled
		// step runs.
		this.handler.removeCallbacks(this.advanceRunnable);
		this.pendingStep = step;
		this.handler.postDelayed(this.advanceRunnable, delayMillis);
	}

	final Runnable advanceRunnable = new Runnable() {
		@Override
		public void run() {
			// pendingStep is cleared before running, so a step that runStep queues is not wiped
			// out afterwards.
			Step step = pendingStep;
			pendingStep = null;
			runStep(step);
		}
	};

	private enum Step {
		STARTED,
		PREPARING_VPN,
		ESTABLISH_VPN,
		VPN_READY,
		FETCH_STATS,
		STATS_READY,
		VPN_NOT_ALLOWED,
		FAILED
	}

	/**
	 * The normal path is STARTED, then PREPARING_VPN after 2 s, then ESTABLISH_VPN, VPN_READY,
	 * FETCH_STATS, and STATS_READY 2 s after stats arrive. Failures branch to FAILED or
	 * VPN_NOT_ALLOWED, whose buttons return to STARTED.
	 */
	private void runStep(Step step) {
		this.step = step;
		switch (step) {
			case STARTED:
				this.showPreparing();
				this.scheduleStepDelayed(Step.PREPARING_VPN, 2000);
				break;
			case PREPARING_VPN:
				// When permission is requested, the chain continues in onVpnPreparationResult
				// rather than through the handler.
				if (this.isVpnPreparationNeeded()) {
					try {
						this.prepareVpn(TimelineMode.Both);
					} catch (VpnPreparation.VpnException e) {
						this.onVpnPreparationFailed();
						this.scheduleStep(Step.FAILED);
					}
				} else {
					this.scheduleStep(Step.ESTABLISH_VPN);
				}
				break;
			case ESTABLISH_VPN:
				// If the VPN is down, the state is reset and the trial started. If it is still
				// down right after, the step fails; otherwise onVpnStatusChanged moves on to
				// VPN_READY.
				if (this.vpnStatus.isVpnDown()) {
					VpnStateManager.resetVpnState();
					AutopilotTrial.start(this, false);
					if (this.vpnStatus.isVpnDown()) {
						this.scheduleStep(Step.FAILED);
					}
				} else {
					this.scheduleStep(Step.VPN_READY);
				}
				break;
			case VPN_READY:
				this.showEnabling();
				AutopilotTrial.setEnabled(true);
				AutopilotTrial.setActive(true);
				this.scheduleStep(Step.FETCH_STATS);
				break;
			case FETCH_STATS:
				this.fetchStats();
				// A result that is already ready is scheduled here; otherwise onStatsReady
				// schedules the same step. Both use the single slot, so a duplicate collapses into
				// one run.
				this.statsRequest.setActive(true);
				if (this.statsRequest.isReady()) {
					this.scheduleStepDelayed(Step.STATS_READY, 2000L);
				}
				break;
			case STATS_READY:
				this.showStatsResult();
				break;
			case VPN_NOT_ALLOWED:
				this.showVpnDenied();
				break;
			case FAILED:
				this.showError();
				break;
		}
	}

	@Override
	public void onVpnPreparationResult(boolean allowed) {
		// A granted permission continues at once with ESTABLISH_VPN, with no handler delay.
		super.onVpnPreparationResult(allowed);

		if (allowed) {
			this.runStep(Step.ESTABLISH_VPN);
		} else {
			this.runStep(Step.VPN_NOT_ALLOWED);
		}
	}

	private void fetchStats() {
		// Any earlier request is cancelled so only one listener can schedule STATS_READY.
		this.cancelStatsRequest();

		// Two days of stats, starting at the beginning of yesterday.
		long now = System.currentTimeMillis();
		// The modulo gives midnight UTC. For example, now = 90,000,000 leaves a remainder of
		// 3,600,000, so the start is 0, and 172,800,000 ms covers 0 to 2 days.
		long queryStartTime = now - now % 86400000L - 86400000L;

		StatsQuery query = StatsQuery.forApp(this.appInfo.getId(), null);
		this.statsRequest =
			StatsManager.getInstance(this).requestStats(new TimeSpan(queryStartTime, 172800000L), query, new StatsListener() {
				@Override
				public void onStatsReady(StatsEntry entry) {
					AutopilotSplashActivity.this.scheduleStepDelayed(Step.STATS_READY, 2000L);
				}
			});
	}

	private void cancelStatsRequest() {
		if (this.statsRequest != null) {
			this.statsRequest.cancel();
			this.statsRequest = null;
		}
	}

	private void showStatsResult() {
		StatsResult result;
		// With no request, an empty result is shown instead.
		if (this.statsRequest != null) {
			result = this.statsRequest.getResult();
			this.cancelStatsRequest();
		} else {
			result = StatsResult.empty();
		}

		long savedBytes = result.getSavedBytes();
		long totalBytes = result.getTotalBytes();
		// A zero total gives 0 rather than dividing by zero. Saving 30 MB of 120 MB gives 0.25.
		float fraction = totalBytes > 0 ? (float) savedBytes / (float) totalBytes : 0;

		// The bar animation is set to end 4 s after progress started. Starting 3 s ago leaves 1000
		// ms, and the continue button appears when it ends.
		long animationEndTime = this.progressView.getProgressAnimationStartTime() + 4000;
		long animationRemaining = animationEndTime - System.currentTimeMillis();
		this.progressView.animateTo(fraction, animationRemaining, new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				AutopilotSplashActivity.this.showActionButton(R.string.v2_migration_continue, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Analytics.event(AnalyticsEvent.AUTOPILOT_SPLASH_CONTINUE_CLICKED).put(AnalyticsParam.APP_PACKAGE_NAME, AutopilotSplashActivity.this.appInfo.getPackageName()).send();
						AutopilotSplashActivity.this.finish();
					}
				});
			}
		});

		// Only a fraction of at least 0.1, such as 0.25, shows the saved amount; 0.05 shows the
		// generic message.
		if (fraction >= 0.1f) {
			final String savedFormatted = ChartFormatter.formatBytes(savedBytes);
			SpannableStringBuilder messageBuilder =
				new SpannableStringBuilder(this.getString(R.string.v2_facebook_you_saved));
			SpannableStringBuilder savedTextBuilder =
				(SpannableStringBuilder) ChartFormatter.formatSavedAmount(true, savedFormatted);
			savedTextBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, savedTextBuilder.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The %1$s placeholder in the message is replaced with the bold saved amount.
			TextUtil.replaceWithSpans(messageBuilder, "%1$s", savedTextBuilder, new CharacterStyle[0]);

			this.setStatusAndDetails(this.getString(R.string.v2_facebook_status_nice_job), messageBuilder);
		} else {
			this.setStatusAndDetails(this.getString(R.string.v2_facebook_status_nice_job), this.getString(R.string.v2_facebook_status_enjoy_surfing));
		}
	}

	private void showPreparing() {
		this.progressView.startProgress();
		this.progressView.setIcon(this.appIcon);
		this.hideActionButton();
		this.setStatus(this.getString(R.string.v2_facebook_status_preparing_vpn));
	}

	private void showEnabling() {
		this.setStatusAndDetails(this.getString(R.string.v2_facebook_status_enabling_savings), this.getString(R.string.v2_for_app, this.appInfo.getLabel()));
	}

	private void showError() {
		// The retry button restarts the whole sequence from STARTED, including VPN preparation.
		this.progressView.setIcon(R.drawable.ic_sth_went_wrong_white_48);
		this.progressView.stopProgress();
		this.setStatus(this.getString(R.string.v2_something_went_wrong));
		this.showActionButton(R.string.v2_migration_retry, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AutopilotSplashActivity.this.runStep(Step.STARTED);
			}
		});
	}

	private void showVpnDenied() {
		this.progressView.setIcon(R.drawable.ic_vpn_error_white_48);
		this.progressView.stopProgress();
		this.setStatusAndDetails(null, this.getString(R.string.v2_facebook_status_allow_vpn));

		this.showActionButton(R.string.v2_facebook_grant_vpn_button_label, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AutopilotSplashActivity.this.runStep(Step.STARTED);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back opens the home screen instead of returning to the previous task, then ends this
		// screen.
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startActivity(startMain);

		this.finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		this.setIntent(intent);
		AppManager.AppInfo appInfo = this.resolveAppInfo();

		// The screen switches only when the new intent resolves to a different app. Clearing step
		// makes the following onResume restart the sequence for it.
		if (appInfo != null && this.appInfo.getId() != appInfo.getId()) {
			this.appInfo = appInfo;
			this.applyAppTheme();
			this.step = null;
		}
	}

	@Override
	public void finish() {
		super.finish();

		// The flag becomes true right away, before onDestroy runs.
		visible = true;
	}

	@Override
	protected Map<AnalyticsParam, String> getEventParams() {
		Map<AnalyticsParam, String> params = super.getEventParams();
		// appInfo is non-null here, since onCreate finishes the screen when it cannot be resolved.
		params.put(AnalyticsParam.APP_PACKAGE_NAME, this.appInfo.getPackageName());
		return params;
	}
}
