/*
 * Shows the result screen after a savings or privacy timer is enabled, extended, scanned or
 * reported, driven by a Params value read back from the launching Intent. onCreate decodes Params,
 * sets up the header image, labels, toolbar colors and cards, then either prepares a full-screen
 * intro or restores the collapsed header. onResume plays the intro chain (checkmark or image, then
 * label fade-in, then a spring that shrinks the header) and starts a DelayedTask that keeps the
 * timer label current until onPause. Cards live in the scroll view, and StatefulCard instances get
 * the activity's resume, pause and destroy calls forwarded to them. Ad cards are retried on the
 * main-thread handler until a provider has something to show.
 */
package com.opera.max.ui.v2.boost;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import androidx.appcompat.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.BoostApplication;
import com.opera.max.boost.BoostTimerManager;
import com.opera.max.boost.BoostInfo;
import com.opera.max.boost.BaseTimer;
import meters.TimerKind;
import com.opera.max.global.R;
import app.ui.listeners.BaseActivity;
import com.opera.max.ui.v2.SavingsState;
import app.resources.ScreenTracker;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.ui.v2.boost.components.Checkmark;
import com.opera.max.ui.v2.cards.AdCard;
import com.opera.max.ui.v2.cards.CardContainer;
import com.opera.max.ui.v2.cards.CardFactory;
import com.opera.max.ui.v2.cards.PrivacyReportCard;
import com.opera.max.ui.v2.cards.RateUsCard;
import com.opera.max.ui.v2.cards.SavingsReportCard;
import com.opera.max.ui.v2.cards.StatefulCard;
import com.opera.max.ui.v2.cards.WhyAdsCard;
import dialogs.RateUsDialog;
import com.opera.max.ui.v2.timeline.BrowsingMode;
import com.opera.max.util.BoostColors;
import com.opera.max.util.AppSettings2;
import com.opera.max.util.DelayedTask;
import com.opera.max.util.MainThread;
import com.opera.max.util.TextUtil;
import app.ui.StringUtils;
import com.opera.max.util.ThemeColor;
import com.opera.max.util.TimeSpanFormatter;
import com.opera.max.web.StealthState;
import com.opera.max.web.VpnStatus;
import com.opera.max.web.WastedDataTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the CardContainer of its cards, so a card can ask to be taken out through
 * requestCardRemoval.
 */
public class ResultActivity extends BaseActivity implements CardContainer {
	
	/**
	 * Passed to ScreenTracker.enter in onCreate and to ScreenTracker.leave in onDestroy.
	 */
	private static final String SCREEN_NAME = "RESULT_SCREEN";

	private View backButton; // back
	private Toolbar toolbar;
	private Checkmark checkmark;

	private ViewGroup fragmentsContainer;
	private ViewGroup scrollView; // v2_scroll_view
	private TextView topLabel; // boostTopLabel
	private TextView bottomLabel; // boostBottomLabel

	private View toolbarShadow;
	private View containerShadow;
	/**
	 * Shared by the scroll listener for both the toolbar and container bounds, so it is emptied
	 * before each getGlobalVisibleRect call.
	 */
	private Rect visibleRect = new Rect();
	private int screenHeight;
	/**
	 * Last colors applied by updateColors, kept so a refresh with unchanged timer state does not
	 * touch the window again.
	 */
	private int scrimColor;
	private int statusColor;
	/**
	 * Owns every spring made in animateHeaderCollapse; destroySprings walks it on finish and on
	 * destroy.
	 */
	private final com.facebook.rebound.SpringSystem springSystem =  com.facebook.rebound.SpringSystem.create();

	/**
	 * Cards that receive lifecycle calls from this activity; filled by addCards and trimmed by
	 * removeCard.
	 */
	private List<StatefulCard> statefulCards = new ArrayList<StatefulCard>();
	/**
	 * Label styles handed to the timer's getLabel: time-left for the time-added message,
	 * enabled-for for the plain message.
	 */
	private final BoostInfo.LabelStyle enabledForStyle = BoostInfo.LabelStyle.ENABLED_FOR.withTextAppearance(R.style.v2_text_boost_result_message_primary_light);
	private final BoostInfo.LabelStyle timeLeftStyle = BoostInfo.LabelStyle.TIME_LEFT.withTextAppearance(R.style.v2_text_boost_result_message_primary_light);

	/**
	 * Rounding unit for added time in test builds, in place of five minutes.
	 */
	private final long secondMillis = 1000;
	/**
	 * addAdCards retries while the counter is below this, so with 3 there are at most four
	 * attempts, one second apart.
	 */
	private final int maxAdRetries = 3;
	/**
	 * True from onResume to onPause; addCards uses it to resume cards added while the screen is
	 * visible.
	 */
	private boolean resumed;
	private int adRetries;
	/**
	 * Milliseconds added to the timer, from the "time.added" extra; stays 0 when the Intent is
	 * null.
	 */
	private long timeAdded;

	/**
	 * Set in onCreate for scan-on and report-direct formats; makes the header only as tall as the
	 * action bar.
	 */
	private boolean compactHeader;
	/**
	 * Set when a RateUsCard is added, which stops RateUsDialog from being shown after the intro.
	 */
	private boolean rateUsCardShown;
	private final Handler handler = MainThread.getInstance().getHandler();
	/**
	 * Posted by addAdCards while no ad is ready, and removed in onDestroy so no retry runs after
	 * the activity is gone.
	 */
	private Runnable adRetryRunnable = new Runnable() {
		@Override
		public void run() {
			addAdCards();
		}
	};

	/**
	 * Each run calls updateTimerLabel, which schedules this task again with the label's refresh
	 * delay; onPause cancels it.
	 */
	private DelayedTask labelRefreshTask = new DelayedTask() {
		@Override
		protected void runTask() {
			updateTimerLabel();
		}
	};
	private ImageView resultImage;
	private Params params;
	/**
	 * True from prepareIntro until the header spring rests or restoreState runs; onResume plays
	 * the intro while it is set.
	 */
	private boolean introPending = false;
	/**
	 * Number of cards requested from CardFactory for non-report-direct formats; static, so a
	 * change applies to later screens too.
	 */
	public static int cardCount = 4;


	/**
	 * What led to this screen: Enable and AddTime are timer views, while the two scan states and
	 * ReportDirect count as reports.
	 */
	public static enum Format {
		Enable,
		AddTime,
		ScanOnState,
		ScanOffState,
		ReportDirect;

		public void writeToIntent(Intent intent) {
			// Stored as a Serializable extra under the key that fromIntent reads.
			intent.putExtra("ResultActivity.Format", this);
		}

		public static Format fromIntent(Intent intent, Format fallback) {
			Object format = intent != null ? intent.getSerializableExtra("ResultActivity.Format") : null;
			// The instanceof test also turns an extra of another type into the fallback.
			if (format != null && format instanceof Format) {
				return (Format)format;
			}

			return fallback;
		}

		public boolean isReport() {
			return (this == ScanOffState || this == ScanOnState || this == ReportDirect);
		}
	}
	
	public static enum AdPosition {
		Normal,
		Top;
		public void writeToIntent(Intent intent) {
			intent.putExtra("ResultActivity.AdPosition", this);
		}

		public static AdPosition fromIntent(Intent intent, AdPosition fallback) {
			Object format = intent != null ? intent.getSerializableExtra("ResultActivity.AdPosition") : null;
			if (format != null && format instanceof AdPosition) {
				return (AdPosition)format;
			}

			return fallback;
		}
	}

	/**
	 * Settings for one result screen; the four intent values come from the caller, but the
	 * on-flags are read from VPN, timer availability and feature state when the object is built,
	 * so fromIntent recomputes them in the activity.
	 */
	public static class Params {
		public final TimerKind boostType;
		public final BrowsingMode browsingMode;
		public final Format format; 
		public final AdPosition adPosition; 
		public final boolean secondarySavingsOn;
		public final boolean privacyOn;
		public final boolean savingsOn;
		public final boolean browsingModeActive;
		
		public Params(TimerKind boostType, BrowsingMode browsingMode, Format format) {
			this(boostType, browsingMode, format, AdPosition.Normal);
		}

		public Params(TimerKind boostType, BrowsingMode browsingMode, Format format, AdPosition adPosition) {
			this.boostType = boostType;
			this.browsingMode = browsingMode;
			this.format = format; 
			this.adPosition = adPosition; 

			Context context = BoostApplication.getContext();
			boolean vpnEnabled = !VpnStatus.getInstance(context).isDisabled();
			boolean savingsHubCountryEnabled = BoostTimerManager.getInstance().getSavingsTimer().isAvailable();
			boolean stealthHubCountryEnabled = BoostTimerManager.getInstance().getStealthTimer().isAvailable();
			
			// Each flag needs the VPN on and the matching timer available, plus its own switch;
			// with the VPN disabled all three are false whatever SavingsState says.
			this.savingsOn = vpnEnabled && savingsHubCountryEnabled && SavingsState.isPrimaryOn();
			this.secondarySavingsOn = vpnEnabled && savingsHubCountryEnabled && SavingsState.isSecondaryOn();
			this.privacyOn = vpnEnabled && stealthHubCountryEnabled && StealthState.getInstance(context).isEnabled();
			this.browsingModeActive = UiUtils.isBrowsingModeActive(browsingMode);
		}

		/**
		 * fromIntent needs all four values back, so writing only some of them yields the fallback.
		 */
		public void writeToIntent(Intent intent) {
			boostType.writeToIntent(intent);
			browsingMode.writeToIntent(intent);
			format.writeToIntent(intent);
			adPosition.writeToIntent(intent);
		}

		/**
		 * A missing or mistyped value in any of the four extras makes the whole result the
		 * fallback; values are never mixed with it.
		 */
		public static Params fromIntent(Intent intent, Params fallback) {
			TimerKind boostType = TimerKind.fromIntent(intent, null);
			BrowsingMode browsingMode = BrowsingMode.fromIntent(intent, null);
			Format format = Format.fromIntent(intent, null);
			AdPosition pos = AdPosition.fromIntent(intent, null);

			if (boostType != null && browsingMode != null && format != null && pos != null) {
				return new Params(boostType, browsingMode, format, pos);
			}

			return fallback;
		}

		public BaseTimer getTimer() { return BoostTimerManager.getInstance().getTimer(boostType); }

	    public boolean isSavings() { return boostType == TimerKind.SavingsTimerMeter; }
	    public boolean isPrivacy() { return boostType == TimerKind.StealthTimerMeter; }

	    public boolean isMobile() { return browsingMode == BrowsingMode.Mobile; }
	    public boolean isWifi() { return browsingMode == BrowsingMode.Wifi; }

	    public boolean isReport() { return format.isReport(); }
	    /**
	     * True for savings with Enable or AddTime; the privacy counterpart below follows the same
	     * pattern.
	     */
	    public boolean isSavingsTimer() { return isSavings() && !format.isReport(); }
	    public boolean isSavingsScanOn() { return isSavings() && format == ResultActivity.Format.ScanOnState; }
	    public boolean isSavingsScanOff() { return isSavings() && format == ResultActivity.Format.ScanOffState; }
	    public boolean isPrivacyTimer() { return isPrivacy() && !format.isReport(); }
	    public boolean isPrivacyScanOn() { return isPrivacy() && format == ResultActivity.Format.ScanOnState; }
	    public boolean isPrivacyScanOff() { return isPrivacy() && format == ResultActivity.Format.ScanOffState; }
	    public boolean isAdOnTop() { return adPosition == AdPosition.Top; }

	    public boolean isPrivacyReportDirect() { return isPrivacy() && format == ResultActivity.Format.ReportDirect; }
	    public boolean isSavingsReportDirect() { return isSavings() && format == ResultActivity.Format.ReportDirect; }

	}

	/**
	 * With a null state no Params extras are written and the activity uses its default Params;
	 * timeAdded is written in every case.
	 */
	public static void start(Context context, Params state, long timeAdded) {
		Intent intent = new Intent(context, ResultActivity.class);

		if (state != null) {
			state.writeToIntent(intent);
		}
		intent.putExtra("time.added", timeAdded);

		UiUtils.startActivity(context, intent);
	}

	private float getHeaderHeight() {
		// The compact header takes its height from the action bar's height. Otherwise it is 38.3% of
		// the screen, e.g. 1920 px gives 735 px and a 245 px checkmark.
		return compactHeader && getSupportActionBar() != null ? getSupportActionBar().getHeight() : screenHeight * 0.383f;
	}

	/**
	 * A compact header beneath a 168 px action bar gives a 56 px checkmark.
	 */
	private float getCheckmarkSize() {
		return getHeaderHeight()/3;
	}

	/**
	 * Title reads as off for a scan-off view or a direct report whose feature is off, and as on
	 * otherwise; privacy text ids come from AppSettings2. Needs fragmentsContainer already found,
	 * since updateColors paints it.
	 */
	private void setupToolbar() {
		int stringId;

		boolean enable = (params.format == Format.ScanOffState
				|| params.isPrivacyReportDirect() && !params.privacyOn
				|| params.isSavingsReportDirect() && !params.savingsOn);


		if (enable) {
			stringId = (params.isSavings()) 
					? R.string.v2_savings_off_upper_case
					: AppSettings2.getInstance().getText(AppSettings2.TextKey.PrivacyOff);
		} else {
			stringId = (params.isSavings()) 
					? R.string.v2_savings_on_upper_case
					: AppSettings2.getInstance().getText(AppSettings2.TextKey.PrivacyOn);
		}

		setSupportActionBar(toolbar);
		// Forced so the colors are applied even when they equal the zero-initialized fields.
		updateColors(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(stringId));
	}

	/**
	 * Opaque timer-state color goes to the status bar and container, the alpha variant to the
	 * scrim; called unforced on each label refresh, so it only acts when the timer state changes
	 * the colors.
	 */
	private void updateColors(boolean force) {
		ThemeColor background = BoostColors.get(params.getTimer().getState(), false);
		ThemeColor backgroundWithAlpha = BoostColors.get(params.getTimer().getState(), true);

		int status = background.getColor(Color.TRANSPARENT);
		int scrim = backgroundWithAlpha.getColor(Color.TRANSPARENT);

		if (!force && status == statusColor && scrimColor == scrim) {
			return;
		}

		statusColor = status;
		scrimColor = scrim;
		UiUtils.setStatusBarColors(this, status, scrim);

		fragmentsContainer.setBackgroundColor(status);
	}

	private void setupBackButton() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finish runs 250 ms after the click; the Handler binds to the main looper because
				// clicks arrive on the main thread.
				new Handler().postDelayed(new Runnable() { @Override public void run() { finish(); } }, 250);
			}
		});
	}

	/**
	 * Reports hide the checkmark and show a mode or scan icon starting transparent for
	 * fadeInImage; timer views hide the icon and use the clock checkmark.
	 */
	private void setupHeaderImage() {
		if (params.isReport()) {
			checkmark.setVisibility(View.GONE);
			if (params.isSavings()) {
				resultImage.setImageResource(params.isMobile() ? R.drawable.ic_boost_mobile_white_64 : R.drawable.ic_boost_wifi_white_64x64);
			} else {
				resultImage.setImageResource(R.drawable.ic_protect_scan_white_64x64);
			}
			resultImage.setAlpha(0f);
		} else {
			checkmark.setStyle(Checkmark.Style.Clock);
			resultImage.setVisibility(View.GONE);
		}
	}

	/**
	 * The bottom label is hidden for every format. For timer formats the text is set here only
	 * when the timer is stopped; a running timer's text comes from updateTimerLabel.
	 */
	private void setupLabels() {
		topLabel.setMaxLines(2);
		bottomLabel.setVisibility(View.GONE);

	    if (params.format == ResultActivity.Format.ReportDirect) {
	      if (params.isPrivacy()) {
	         topLabel.setText(AppSettings2.getInstance().getText(AppSettings2.TextKey.PrivacyReport));
	      } else {
	    	  topLabel.setText(R.string.v2_savings_report);
	      }
	    } else if (params.format == ResultActivity.Format.ScanOffState) {
	    	if (params.isSavings()) {
		    	// At least 1024 bytes wasted gives the definite wording, anything below it the
		    	// "may be wasted" wording.
		    	boolean fmt = (WastedDataTracker.getInstance().getWastedBytes() >= 1024);
		        topLabel.setText(fmt ? R.string.v2_data_wasted : R.string.v2_data_may_be_wasted);
	        } else {
	          topLabel.setText(AppSettings2.getInstance().getText(AppSettings2.TextKey.RiskReport));
	        }
	      } else if (params.format == ResultActivity.Format.ScanOnState) {
	        if (params.isSavings()) {
	          topLabel.setText(R.string.v2_savings_report);
	        } else {
	          topLabel.setText(AppSettings2.getInstance().getText(AppSettings2.TextKey.PrivacyReport));
	        }
	      } else {
	        BaseTimer boost = BoostTimerManager.getInstance().getTimer(params.boostType);
	        if (boost != null && !boost.isRunning()) {
	          if (params.isSavings()) {
	        	  topLabel.setText(R.string.v2_savings_report);
	          } else {
	        	  topLabel.setText(AppSettings2.getInstance().getText(AppSettings2.TextKey.PrivacyReport));
	          }
	        }
	      }
	}

	/**
	 * Returns early, without scheduling another refresh, for report formats or a missing or
	 * stopped timer, which ends the refresh loop.
	 */
	private void updateTimerLabel() {
		BaseTimer boost = BoostTimerManager.getInstance().getTimer(params.boostType);
		if (boost == null || !boost.isRunning() || params.isReport()) {
			return;
		}

		updateColors(false);

		// Normally five minutes, 300000 ms.
		long minutesMax = (BaseTimer.isTestBuild() ? secondMillis : (5 * 60 * 1000));
		// The time-added message needs AddTime and at least one unit added; four minutes added in
		// a normal build falls back to the enabled-for message.
		boolean showTimeAdded = (params.format != Format.AddTime || timeAdded < minutesMax) ? false : true;


		long timeLeftMs = boost.getTimeLeft();
		BoostInfo.Label label = boost.getLabel(showTimeAdded ? timeLeftStyle : enabledForStyle);
		// A null label is taken as nothing left to show, so the screen clears its text and closes.
		if (label == null) {
			topLabel.setText(null);
			finish();
			return;
		}

		if (showTimeAdded) {
			// Rounds down to a whole unit: 17 minutes, 1020000 ms, minus 120000 leaves 15 minutes.
			long timeAddedAdjusted = timeAdded - (timeAdded % minutesMax);
			SpannableStringBuilder messageText = new SpannableStringBuilder(getString(R.string.v2_time_added_excl));
			StringUtils.replacePlaceholder(messageText, "%1$s", 
			    TimeSpanFormatter.formatDuration(this, timeAddedAdjusted, false, false, false), 
			    new CharacterStyle[0]);

			// From 48 hours on, days and hours are shown; adding 30 minutes less 1 ms rounds to
			// the nearest hour, so 71 h 45 min becomes 3 days, while an exact half, 53 h 30 min,
			// rounds down to 2 days 5 hours.
			if (timeLeftMs >= 48L * 60 * 60 * 1000) {
				long daysLeftPlusHalf = timeLeftMs + (30 * 60 * 1000) - 1;
				int daysLeft = (int) (daysLeftPlusHalf / (24 * 60 * 60 * 1000));
				int hoursLeft = (int) ((daysLeftPlusHalf - daysLeft * (24L * 60 * 60 * 1000)) / (60 * 60 * 1000));

				messageText.append("\n")
				.append(getResources().getQuantityString(R.plurals.v2_plurals_days, daysLeft, Integer.valueOf(daysLeft)));

				// Hours are dropped when zero, so exactly 72 hours reads as 3 days alone.
				if (hoursLeft > 0) {
				  messageText.append(" ")
				  .append(getResources().getQuantityString(R.plurals.v2_plurals_hours, hoursLeft, Integer.valueOf(hoursLeft)));
				}
			} else {
				// Below 48 hours the timer's own label text takes the second line.
				messageText.append("\n")
				.append(label.text);
			}

			topLabel.setText(messageText);
		} else {
			int resId = params.isSavings() ? R.string.v2_enabled_savings_for_time : AppSettings2.getInstance().getText(AppSettings2.TextKey.EnabledPrivacyForTime);

			SpannableStringBuilder messageText = new SpannableStringBuilder(getString(resId));
			StringUtils.replacePlaceholder(messageText, "%1$s", label.text, new CharacterStyle[0]);

			topLabel.setText(messageText);
		}

		// Rescheduling here keeps the countdown live until onPause cancels the task.
		labelRefreshTask.schedule(label.refreshDelay);
	}

	private void addDefaultCards() {
		addCards(CardFactory.createCards(this, params, cardCount));
	}

	/**
	 * The container fills the whole screen height and the cards are hidden so the intro plays over
	 * a full-screen header; both labels start transparent for fadeInLabels. Needs screenHeight set
	 * first.
	 */
	private void prepareIntro() {
		ViewGroup.LayoutParams layoutParams = fragmentsContainer.getLayoutParams();
		layoutParams.height = screenHeight;
		fragmentsContainer.setLayoutParams(layoutParams);

		scrollView.setVisibility(View.GONE);

		bottomLabel.setAlpha(0f);
		topLabel.setAlpha(0f);

		introPending = true;
	}

	/**
	 * Keeps the checkmark square; the float size is truncated to whole pixels.
	 */
	private void setCheckmarkSize(float progressWidth) {
		ViewGroup.LayoutParams layoutParams = checkmark.getLayoutParams();
		layoutParams.height = (int)progressWidth;
		layoutParams.width = (int)progressWidth;
		checkmark.setLayoutParams(layoutParams);
	}

	/**
	 * A spring from 0 to 1 interpolates the container height from its measured height to the
	 * header height, e.g. 1920 to 735 gives 1327 at 0.5. The checkmark shrinks alongside only when
	 * the target is smaller than its measured size.
	 */
	private void animateHeaderCollapse() {
		scrollView.setVisibility(View.VISIBLE);

		final float targetHeight = getHeaderHeight();
		final int checkmarkHeight = checkmark.getMeasuredHeight();
		final float targetCheckmarkSize = getCheckmarkSize();
		// Float division, so a zero measured height gives Infinity or NaN, both failing the scale
		// test, and the checkmark is left alone.
		final float scale = targetCheckmarkSize/checkmarkHeight;

		com.facebook.rebound.Spring scrollAnimator = springSystem.createSpring();
		scrollAnimator.setSpringConfig(com.facebook.rebound.SpringConfig.fromOrigamiTensionAndFriction(20, 6));

		final int startHeight = fragmentsContainer.getMeasuredHeight();
		scrollAnimator.addListener(new com.facebook.rebound.SimpleSpringListener() {
			@Override
			public void onSpringUpdate(com.facebook.rebound.Spring animation) {
				float currentState = (float)animation.getCurrentValue();
				int scroll = (int)(startHeight - (startHeight - targetHeight)* currentState);

				ViewGroup.LayoutParams layoutParams = fragmentsContainer.getLayoutParams();
				layoutParams.height = scroll;
				fragmentsContainer.setLayoutParams(layoutParams);

				if (scale < 1f) {
					setCheckmarkSize(checkmarkHeight - currentState*(checkmarkHeight-targetCheckmarkSize));
				}
			}

			@Override
			public void onSpringAtRest(com.facebook.rebound.Spring animation) {
				super.onSpringAtRest(animation);

				introPending = false;

				if (!rateUsCardShown) {
					RateUsDialog.showIfNeeded(ResultActivity.this);
				}
			}
		});

		// Setting the end value starts the motion; the listener maps each current value onto the
		// heights.
		scrollAnimator.setEndValue(1);
	}

	/**
	 * Used when the activity is recreated: skips the intro, shows the finished checkmark and
	 * cards, and sets the header height at once, shrinking the checkmark only if it is larger than
	 * its target.
	 */
	private void restoreState() {
		checkmark.setProgress(1f);

		ViewGroup.LayoutParams layoutParams = fragmentsContainer.getLayoutParams();
		layoutParams.height =(int)getHeaderHeight();
		fragmentsContainer.setLayoutParams(layoutParams);

		scrollView.setVisibility(View.VISIBLE);
		introPending = false;

		int height = checkmark.getLayoutParams().height;
		if (height > getCheckmarkSize()) {
			setCheckmarkSize(getCheckmarkSize());
		}
	}

	/**
	 * Chains three steps: a 1000 ms icon fade for reports or the checkmark animation otherwise,
	 * then a 300 ms label fade, then the header collapse.
	 */
	public void playIntroAnimation() {
		Animator.AnimatorListener listener = new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
    	  fadeInLabels(new AnimatorListenerAdapter() {
    		  @Override public void onAnimationEnd(Animator animation) { animateHeaderCollapse(); }
    	  });
      }
    };

    if (params.isReport()) {
      fadeInImage(listener);
    } else {
    	checkmark.animateCheck(listener);
    }
	}

	private void fadeInLabels(Animator.AnimatorListener listener) {
		bottomLabel.animate().alpha(1f).setDuration(300).start();
		// Only the top label carries the listener, so the collapse starts once; both fades last
		// 300 ms.
		topLabel.animate().alpha(1f).setDuration(300).setListener(listener).start();
	}
	
	private void fadeInImage(Animator.AnimatorListener listener) {
		resultImage.animate().alpha(1f).setDuration(1000).setListener(listener).start();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.v2_activity_boost_result);

		toolbar = (Toolbar) findViewById(R.id.v2_toolbar);
		checkmark = (Checkmark) findViewById(R.id.v2_boost_result_checkbox);
		fragmentsContainer = (ViewGroup) findViewById(R.id.v2_fragments_container);
		scrollView = (ViewGroup) findViewById(R.id.v2_scroll_view);
		topLabel = (TextView) findViewById(R.id.v2_boost_top_label);
		bottomLabel = (TextView) findViewById(R.id.v2_boost_bottom_label);
		resultImage = (ImageView) findViewById(R.id.v2_boost_result_image);
		backButton = findViewById(R.id.v2_back_button);
		toolbarShadow = findViewById(R.id.v2_result_shadow_for_toolbar);
		containerShadow = findViewById(R.id.v2_result_shadow_for_container);

		Intent extras = getIntent();
		// Missing or incomplete extras fall back to a mobile savings timer view in AddTime format.
		params = Params.fromIntent(extras, new Params(
		    TimerKind.SavingsTimerMeter,
		    BrowsingMode.Mobile,
		    Format.AddTime));

		if (extras != null) {
			timeAdded = extras.getLongExtra("time.added", 0L);
		}

		// Must be set before setupToolbar and restoreState, which read it through getHeaderHeight.
		compactHeader = params.isSavingsScanOn() || params.isPrivacyScanOn() || params.format == Format.ReportDirect;

		setupHeaderImage();
		setupLabels();
		setupToolbar();
		setupBackButton();

		// screenHeight must be known before prepareIntro or restoreState size the container.
		Point screenSize = new Point();
		getWindowManager().getDefaultDisplay().getSize(screenSize);
		screenHeight = screenSize.y;

		if (savedInstanceState == null) {
			prepareIntro();
		} else {
			restoreState();
		}

		// The toolbar shadow shows once the container's bottom reaches the toolbar's bottom, or
		// the container is off screen; otherwise the container shadow shows instead.
		scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				int toolbarBottom, contentTop;
				visibleRect.setEmpty();
				toolbar.getGlobalVisibleRect(visibleRect);
				toolbarBottom = visibleRect.bottom;
				visibleRect.setEmpty();
				boolean contentVisible = fragmentsContainer.getGlobalVisibleRect(visibleRect);
				contentTop = visibleRect.bottom;

				if (contentVisible) {
					// A toolbar bottom of 200 and a container bottom of 180 count as scrolled.
					final boolean scrolled = contentTop <= toolbarBottom; 
					toolbarShadow.setVisibility(scrolled ? View.VISIBLE : View.INVISIBLE);
					containerShadow.setVisibility(scrolled ? View.INVISIBLE : View.VISIBLE);
				} else {
					toolbarShadow.setVisibility(View.VISIBLE);
					containerShadow.setVisibility(View.INVISIBLE);
				}
			}
		});

		// A direct report shows only its report card followed by ads; every other format takes its
		// cards from CardFactory.
		if (params.format == Format.ReportDirect) {
			if (params.isPrivacy()) {
				addPrivacyReportCard();
			} else {
				addSavingsReportCard();
			}

			addAdCards();
		} else {
			addDefaultCards();
		}
		
		ScreenTracker.enter(SCREEN_NAME);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Closes the screen when the feature is off, except for scan-off and report-direct views,
		// which present the off state.
		if ((params.isPrivacy() ? !UiUtils.isPrivacyEnabled(this) : !UiUtils.isSavingsEnabled(this, params.isMobile()))
		    && params.format != Format.ScanOffState 
		    && params.format != Format.ReportDirect) {
			finish();
		}

		resumed = true;

		for (StatefulCard card : statefulCards) {
			card.onResume();
		}

		// Restarts the label refresh that onPause cancelled.
		updateTimerLabel();

		if (introPending) {
			playIntroAnimation();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		for (StatefulCard card : statefulCards) { card.onPause(); }

		// Stops label refreshes while the screen is not visible.
		labelRefreshTask.cancel();
		resumed = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		for (StatefulCard card : statefulCards) {
			card.onDestroy();
		}
		// Stops any spring still resizing views, and drops a pending ad retry.
		destroySprings();
		handler.removeCallbacks(adRetryRunnable);
		ScreenTracker.leave(SCREEN_NAME);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

  @Override
  public void finish() {
    super.finish();
    // Springs are destroyed on finish, so the collapse listener stops changing layout params of a
    // closing screen.
    destroySprings();
    UiUtils.onActivityFinish(this);
  }

	@Override
	public void requestCardRemoval(View card) {
		removeCard(card);
	}

	/**
	 * Returns false for views that are not direct children of the scroll view; a stateful card is
	 * paused before removal and destroyed after it.
	 */
	private boolean removeCard(View card) {
		if (scrollView.indexOfChild(card) == -1) {
			return false;
		}
		
		if (card instanceof StatefulCard) {
			((StatefulCard)card).onPause();
		}
		
		scrollView.removeView(card);
		
		if (card instanceof StatefulCard) {
			((StatefulCard)card).onDestroy();
			statefulCards.remove(card);
		}
		
		return true;
	}
	
	private void destroySprings() {
	    for (com.facebook.rebound.Spring scrollAnimation : springSystem.getAllSprings()) {
	    	scrollAnimation.destroy();
	    }
	  }
	
	/**
	 * Cards are appended in list order at full width with a top margin of v2_padding_normal; a
	 * null or empty list does nothing.
	 */
	private void addCards(List<View> cards) {
		if (cards == null || cards.isEmpty()) {
			return;
		}
		
		int margin = getResources().getDimensionPixelSize(R.dimen.v2_padding_normal);
		for (View card : cards) {
			ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 
					ViewGroup.LayoutParams.WRAP_CONTENT);
			
			((LinearLayout.LayoutParams)layoutParams).topMargin = margin;
			
			scrollView.addView(card, layoutParams);
			
			if (card instanceof StatefulCard) {
			    StatefulCard cardWithStates = (StatefulCard)card;
			    statefulCards.add(cardWithStates);
				cardWithStates.setContainer(this);
				
				// A card added while resumed missed the loop in onResume, so it is resumed here.
				if (resumed) {
					cardWithStates.onResume();
				}
			}
			
			if (card instanceof RateUsCard) {
				rateUsCardShown = true;
			}
		}
	}

	private void addPrivacyReportCard() {
		List<View> cards = new ArrayList<View>();

		cards.add(createCard(PrivacyReportCard.PROVIDER));

		addCards(cards);
	}

	private void addSavingsReportCard() {
		List<View> cards = new ArrayList<View>();

		cards.add(createCard(SavingsReportCard.PROVIDER));

		addCards(cards);
	}

	/**
	 * The first attempt prepares both providers; a positive ad weight means an ad is ready.
	 * Otherwise the counter rises and a retry is posted one second later while it was below
	 * maxAdRetries.
	 */
	private void addAdCards() {
		if (adRetries == 0) {
			AdCard.PROVIDER.prepare(this, params);
			WhyAdsCard.PROVIDER.prepare(this, params);
		}

		if (!(AdCard.PROVIDER.getWeight(this, params) > 0)) {
			if (adRetries++ < maxAdRetries) {
				handler.postDelayed(adRetryRunnable, 1000);
			}
		} else {
			List<View> cards = new ArrayList<View>();

			cards.add(createCard(AdCard.PROVIDER));

			// The why-ads card is only ever added together with an ad card.
			if (WhyAdsCard.PROVIDER.getWeight(this, params) > 0) {
				cards.add(createCard(WhyAdsCard.PROVIDER));
			}

			addCards(cards);
		}
	}
	
	/**
	 * Each provider builds its view and then binds it to this screen's Params.
	 */
	private View createCard(CardFactory.Provider adProvider) {
	    View adView = adProvider.create(this);
	    adProvider.bind(adView, params);
	    return adView;
	  }
}
