/*
 * Shows a splash screen before opening the Facebook app. It either reports recent data savings, or
 * walks the user through connecting the VPN and enabling savings. The activity uses the static
 * fragment when the VPN is not in the disconnected state and both mobile and Wi-Fi savings are on,
 * and the animated fragment otherwise. It listens to VPN state and to the two savings settings.
 * When that condition stops holding, it swaps the static fragment for the animated one or restarts
 * the animated setup. The animated fragment runs a Handler-driven step machine that mostly
 * advances once per second until it opens Facebook and finishes the activity.
 */
package com.opera.max.ui.v2;

import com.opera.max.ui.dashboard.ForceUpdateActivity;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.max.BoostApplication;
import com.opera.max.BoostUIService;
import com.opera.max.ads.Ad;
import com.opera.max.ads.AdManager;
import com.opera.max.global.R;
import com.opera.max.ui.v2.cards.AdContainer;
import com.opera.max.ui.v2.custom.AdsNetworkImageView;
import com.opera.max.ui.v2.dialogs.DialogChecker;
import com.opera.max.ui.v2.dialogs.DialogRestartPhone;
import com.opera.max.util.FacebookUtils;
import app.ui.StringUtils;
import com.opera.max.util.TimeSpan;
import com.opera.max.util.TimeSpanFormatter;
import com.opera.max.web.AppManager;
import com.opera.max.web.IPv6Checker;
import com.opera.max.web.PreinstallHandler;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.WebBase;
import com.opera.max.boost.BoostTimerManager;
import com.opera.max.ui.v2.timeline.DataMode;
import app.ui.ChartFormatter;
import com.opera.max.web.VpnState;
import com.opera.max.web.UsageStats;
import com.opera.max.web.WebStats;

import java.util.Map;
import java.util.Random;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.SettingsFacade;

/**
 * Registered as a VPN state listener in onCreate and removed in onDestroy; registration happens
 * only after every early return in onCreate.
 */
public final class FacebookSplashActivity extends BaseDialogActivity implements VpnState.VpnStateListener {
    /**
     * launchContext is stored for analytics. With animated true, the animation flag is also stored
     * and the transition helper starts the activity, so onCreate and onBackPressed can read the
     * flag later.
     */
    public static void launch(Context context, boolean animated, String launchContext) {
        Intent intent = createIntent(context);
        intent.putExtra("extra.launch_context", launchContext);
        if (animated) {
            intent.putExtra("extra.animation", true);
            ActivityTransitions.startActivityAnimated(context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    private static Intent createIntent(Context context) {
        Intent intent = new Intent(context, FacebookSplashActivity.class);
        // NEW_TASK lets the intent start from a Context that is not an Activity; the same intent
        // is also handed to the introduction screen as its next step.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Reacts only to mobile or Wi-Fi savings being switched off; added in onCreate and removed in
     * onDestroy.
     */
    private final SavingsListener savingsListener = new SavingsListener();
    /**
     * True when the current intent asked for an animated entry; read by onBackPressed and
     * refreshed in onNewIntent.
     */
    private boolean animated;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PreinstallHandler preinstallHandler = PreinstallHandler.getInstance(this);
        // For preinstalled builds whose settings disable the first-run experience, the flag is
        // marked shown before the introduction check below runs.
        if (preinstallHandler.isInstalled() && preinstallHandler.getSettings().disableFre)
            SettingsFacade.getSettings().setSetting(AppSettings.SettingKey.FIRST_RUN_EXPERIENCE_SHOWN, true);

        // When the introduction is shown, it receives an intent back to this activity as its next
        // step, so this instance finishes and nothing below runs.
        if (IntroductionActivity.showIfFirstRun(this, new IntroductionActivity.FinishActions().nextIntent(createIntent(this)))) {
            finish();
            return;
        }

        BoostUIService.start(this);

        animated = getIntent() != null && getIntent().getBooleanExtra("extra.animation", false);

        // The splash is skipped and Facebook opens directly when isFirstRunPending holds and the
        // WEBVIEW_FACEBOOK counter is 5 or less. For example, a count of 5 skips the splash, while
        // 6 shows the static fragment.
        if (isFirstRunPending() && !isFrequentFacebookUser()) {
            FacebookUtils.openFacebook(this, animated);
            finish();
            Analytics.logEvent(AnalyticsEvent.FACEBOOK_SPLASH_AUTO_SKIPPED);
            return;
        }

        setContentView(R.layout.v2_activity_facebook_splash);
        ActivityTransitions.prepareEnterAnimation(findViewById(R.id.fragment_container));

        // Uses the same condition as the auto-skip: the static fragment reports savings, the
        // animated one performs the setup.
        if (isFirstRunPending())
            showFragment(new StaticSplashFragment());
        else
            showFragment(new AnimatedSplashFragment());

        // Both listeners drive refreshFragment, which can swap or restart the fragment while the
        // activity lives.
        VpnState.getInstance((Context)this).addListener(this);
        AppSettings.getInstance(this).addListener(savingsListener);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The animation flag and the stored intent are both refreshed, so back handling and the
        // LAUNCH_CONTEXT analytics parameter follow the newest launch.
        animated = intent != null && intent.getBooleanExtra("extra.animation", false);
        setIntent(intent);
        Analytics.logScreen(this, getScreenName(), getEventParams(), getScreenExtras());
    }

    private boolean isFrequentFacebookUser() {
        // Strictly greater than 5, so exactly five uses still counts as infrequent.
        return AnalyticsTracker.getInstance().getCount(AnalyticsTracker.Counter.WEBVIEW_FACEBOOK) > 5;
    }

    private void showFragment(Fragment fragment) {
        // Replaces whatever fragment is in fragment_container; commit schedules the change rather
        // than running it at once.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    @Override
    protected Map<Analytics.TrackingKey, String> getEventParams() {
        // LAUNCH_CONTEXT is added only when the extra is non-empty. MODE depends on whichever
        // fragment the container currently holds; with no known fragment, MODE is left out.
        Map<Analytics.TrackingKey, String> params = super.getEventParams();
        Intent intent = getIntent();
        if (intent != null && !TextUtils.isEmpty(intent.getStringExtra("extra.launch_context"))) {
            params.put(Analytics.TrackingKey.LAUNCH_CONTEXT, intent.getStringExtra("extra.launch_context"));
        }
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof AnimatedSplashFragment) {
            params.put(Analytics.TrackingKey.MODE, "Animated");
        } else if (fragment instanceof StaticSplashFragment) {
            params.put(Analytics.TrackingKey.MODE, "Static");
        }
        return params;
    }

    /**
     * True only when the VPN is not in the disconnected state and both mobile and Wi-Fi savings
     * are on. This drives the auto-skip, the initial fragment choice and refreshFragment.
     */
    private boolean isFirstRunPending() {
        return !VpnState.getInstance((Context)this).isDisconnected() &&
                SettingsFacade.isMobileSavingsOn() &&
                SettingsFacade.isWifiSavingsOn();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The immersive flag needs API 19 (KitKat), hence the version check; the flags are
        // reapplied on every resume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppSettings.getInstance(this).removeListener(savingsListener);
        VpnState.getInstance((Context)this).removeListener(this);
    }

    /**
     * Does nothing while isFirstRunPending still holds. Otherwise a static fragment is replaced by
     * a new animated one, or an existing animated fragment restarts its setup from the current VPN
     * state; either case logs the screen again.
     */
    private void refreshFragment() {
        if (isFirstRunPending())
            return;

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof StaticSplashFragment) {
            showFragment(new AnimatedSplashFragment());
            Analytics.logScreen(this, getClass().getSimpleName(), getEventParams(), getScreenExtras());
        } else if (fragment instanceof AnimatedSplashFragment) {
            ((AnimatedSplashFragment) fragment).startSetup();
            Analytics.logScreen(this, getClass().getSimpleName(), getEventParams(), getScreenExtras());
        }
    }

    @Override
    public void onVpnStateChanged() {
        refreshFragment();
    }

    @Override
    public void onBackPressed() {
        // With an animated entry, the normal back handling and the exit transition run first. In
        // every case the task is then moved to the back.
        if (animated) {
            super.onBackPressed();
            ActivityTransitions.applyExitTransition(this);
        }
        moveTaskToBack(true);
    }

    /**
     * Shows a spinner that animates to the share of bytes saved for one app over the previous and
     * current day. It also shows an optional ad, and a button that opens Facebook and finishes the
     * activity.
     */
    public static final class StaticSplashFragment extends Fragment implements AdManager.AdListener, AdContainer.AdEventListener {
        /**
         * The pending savings query, null when none is pending. showSavingsProgress reads it once
         * and cancels it, so results are shown once per resume.
         */
        private UsageStats.Query savingsRequest;
        private int account_id;
        private SplashProgressView progressView;
        private TextView headerText;
        private TextView usageText;
        private Button gotoButton;
        private AdContainer adContainer;
        private AdManager adManager;
        /**
         * Set by onAdClicked; the next onResume then opens Facebook and finishes instead of
         * showing the splash again.
         */
        private boolean adClicked;

        /**
         * A headline and a message are drawn independently at random when the saved share is below
         * 10%.
         */
        private static final int[] headlines = {
                R.string.v2_facebook_status_great_to_have_you_back,
                R.string.v2_facebook_status_browse_freely
        };
        private static final int[] messages = {
                R.string.v2_facebook_status_enjoy_surfing,
                R.string.v2_facebook_status_waiting_to_save_data
        };

        /**
         * Reveals the ad container only after its image loads successfully, fading it in over 1000
         * ms; on failure the container stays hidden as setAd left it.
         */
        private AdsNetworkImageView.ImageListener imageListener = new AdsNetworkImageView.ImageListener() {
        @Override
        public void onImageLoaded(boolean failed) {
            if (!failed) {
                adContainer.setAlpha(0.0f);
                adContainer.animate().setDuration(1000).alpha(1.0f).start();
                adContainer.setVisibility(View.VISIBLE);
                adContainer.notifyShown();
            }
        }
    };

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.v2_fragment_facebook_static_splash, container, false);
            TextView forAppText = (TextView) rootView.findViewById(R.id.v2_subtitle);
            forAppText.setText(getString(R.string.v2_for_app, getString(R.string.v2_facebook)));
            progressView = (SplashProgressView) rootView.findViewById(R.id.v2_splash_progress);
            headerText = (TextView) rootView.findViewById(R.id.status_text_header);
            usageText = (TextView) rootView.findViewById(R.id.usage_message);
            gotoButton = (Button) rootView.findViewById(R.id.facebook_splash_goto_button);
            gotoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FacebookUtils.openFacebook(getActivity(), true);
                    getActivity().finish();
                    Analytics.logEvent(AnalyticsEvent.FACEBOOK_SPLASH_CONTINUE_CLICKED);
                }
            });
            adContainer = (AdContainer)rootView.findViewById(R.id.ad);
            // When no manager is returned, no ad is wired and every ad path in this fragment is
            // skipped by its null check.
            adManager = AdManager.getInstance(AdManager.AdSource.FbSplash);
            if (adManager != null) {
                adContainer.setAdManager(adManager);
                adContainer.setImageListener(imageListener);
                adContainer.setAdEventListener(this);
                adManager.load();
            }
            // This id restricts the savings query in loadSavingsStats to a single app.
            account_id = AppManager.getInstance(getContext()).getLastId();
            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();

            // Returning from an ad click goes straight to Facebook, skipping the spinner and the
            // query.
            if (adClicked) {
                FacebookUtils.openFacebook(getActivity(), true);
                getActivity().finish();
                return;
            }

            progressView.startSpinning();

            // Takes a ready ad at once, or subscribes to onAdReady while a load is in flight; if
            // neither holds, no ad is shown on this resume.
            if (adManager != null) {
                if (adManager.getAvailableCount() > 0) {
                    setAd(adManager.takeAd(2));
                } else if (adManager.isLoading()) {
                    adManager.addListener(this);
                }
            }

            BoostTimerManager.getInstance().getTimer().refill(false);
            // A fresh query is created and activated. It is shown immediately if its data is
            // already ready; otherwise its stats listener calls showSavingsProgress later.
            loadSavingsStats();
            savingsRequest.setActive(true);
            if (savingsRequest.isReady()) {
                showSavingsProgress();
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            // Stops ad callbacks and requests another load, cancels the query, and clears the
            // spinner, texts and button, so the next onResume replays the reveal from the start.
            if (adManager != null) {
                adManager.removeListener(this);
                adManager.load();
            }
            cancelSavingsQuery();
            progressView.stopSpinning();
            progressView.reset();
            headerText.setText(null);
            usageText.setText(null);
            gotoButton.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            adContainer.setImageListener(null);
        }

        private void setAd(Ad ad) {
            // A null or different ad hides the container until imageListener reveals it again;
            // setting the ad already shown keeps it visible.
            if (ad == null || ad != adContainer.getAd())
                adContainer.setVisibility(View.INVISIBLE);

            adContainer.setAd(ad);
        }

        @Override
        public void onAdReady() {
            // Called when the load that onResume subscribed to makes an ad available.
            setAd(adManager.takeAd(2));
        }

        private void loadSavingsStats() {
            cancelSavingsQuery();
            long curTime = System.currentTimeMillis();
            // curTime % DAY_IN_MILLIS is the time since the last UTC midnight, so the day
            // boundaries are UTC ones. The two-day span then covers the previous and the current
            // day; for example, curTime of 3.5 days gives toTime of 2 days and a period ending at
            // 4 days.
            long toTime = curTime - (curTime % DateUtils.DAY_IN_MILLIS) - DateUtils.DAY_IN_MILLIS; // beginning of prev. day
            TimeSpan period = new TimeSpan(toTime, DateUtils.DAY_IN_MILLIS * 2);
            UsageStats.StatsRange range = UsageStats.StatsRange.forApp(account_id, null);
            savingsRequest = WebStats.getInstance(getActivity()).querySavings(period, range, new UsageStats.StatsListener() {
                @Override
                public void onStatsChanged(UsageStats.StatsResult statsResult) {
                    showSavingsProgress();
                }
            });
        }

        /**
         * Does nothing when no query is pending, so it can be called before every new query and on
         * pause.
         */
        private void cancelSavingsQuery() {
            if (savingsRequest != null) {
                savingsRequest.cancel();
                savingsRequest = null;
            }
        }

        private void showSavingsProgress() {
            // The null check limits this to one run per query: totals are read, then the query is
            // cancelled and cleared, so any later stats callback finds null and returns.
            if (savingsRequest != null) {
                UsageStats.Totals stats = savingsRequest.getTotals();
                cancelSavingsQuery();

        long savedBytes = stats.getSavedBytes();
        long total = stats.getTotalBytes();
        // The share of saved bytes, or 0 when the total is 0; for example, 150 saved of 1000 gives
        // 0.15.
        final float progress = total > 0 ? (float) savedBytes / total : 0;

        progressView.animateTo(progress, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Once the spinner stops, the button pops in from zero height and 60% width to
                // full size.
                gotoButton.setVisibility(View.VISIBLE);
                gotoButton.setScaleY(0);
                gotoButton.setScaleX(0.6f);
                gotoButton.animate().scaleY(1).scaleX(1).start();

                // At 10% or more, the saved amount is shown in bold inside the "you saved" text.
                // For example, 0.15 takes this branch, while 0.05 shows a random headline and
                // message.
                if (progress >= 0.1f) {
                    headerText.setText(R.string.v2_facebook_status_nice_job);
                    String savedBytesStr = ChartFormatter.formatBytes(savedBytes);
                    SpannableStringBuilder saved_string = new SpannableStringBuilder(getString(R.string.v2_facebook_you_saved));
                    SpannableStringBuilder number = (SpannableStringBuilder) ChartFormatter.formatStyled(true, savedBytesStr);
                    number.setSpan(new StyleSpan(Typeface.BOLD), 0, number.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Puts the bold byte count in place of the "%1$s" placeholder of the loaded
                    // string.
                    StringUtils.replacePlaceholder(saved_string, "%1$s", number, new CharacterStyle[0]);
                    usageText.setText(saved_string);
                } else {
                    Random random = new Random();
                    headerText.setText(headlines[random.nextInt(headlines.length)]);
                    usageText.setText(messages[random.nextInt(messages.length)]);
                }
                    }
                });
            }
        }

        @Override
        public void onAdClicked(AdContainer adContainer, Ad ad, int slotNo) {
            adClicked = true;
            Analytics.logEventWithParams(adContainer.getContext(), AnalyticsEvent.FB_MAX_SAVINGS_AD_CLICKED, AdManager.createEventParams(ad));
        }

        @Override
        public void onAdDisplayed(AdContainer adContainer, Ad ad, int slotNo) {
            // The logged event depends on whether the container has images.
            Analytics.logEventWithParams(getContext(),
                    this.adContainer.hasImages() ?
                            AnalyticsEvent.FB_MAX_SAVINGS_AD_DISPLAYED :
                            AnalyticsEvent.FB_MAX_SAVINGS_AD_DISPLAYED_NO_IMAGES,
                    AdManager.createEventParams(ad));
        }

        @Override
        public void onAdImagesLoaded(AdContainer adContainer, Ad ad, int slotNo, long millis) {
            // Logs the image load time passed in as millis along with the ad parameters.
            Analytics.logEventWithParams(adContainer.getContext(), AnalyticsEvent.FB_MAX_SAVINGS_AD_IMAGES_LOADED,
                    AdManager.createEventParams(ad).with(Analytics.EventParam.TIME_DIFF, millis));
        }
    }

    /**
     * Connects the VPN if needed, enables both savings, refills the boost timer, and then opens
     * Facebook. Each stage is shown as a status text with a logo, a spinner, or a retry button.
     */
    public static final class AnimatedSplashFragment extends WebBase.VpnPreparationFragment {
        /**
         * setStep handles each step. Most steps schedule the next one after 1000 ms.
         * VPN_NOT_ALLOWED, FAILED and FINISHED schedule none, and PREPARING_VPN may wait for
         * onVpnResult instead.
         */
        private enum Step {
            STARTED,
            PREPARING_VPN,
            CONNECTING,
            CHECKING_CONNECTION,
            CONNECTED,
            ENABLING_SAVINGS,
            REFILLING_TIMER,
            VPN_NOT_ALLOWED,
            FAILED,
            COMPLETED,
            FINISHED,
        }

        /**
         * Null until the first setStep, which is how onResume tells a first start from a return.
         */
        private Step step;
        /**
         * The time returned by the last timer refill; COMPLETED compares it with one hour.
         */
        private long savedTime;

        /**
         * The single pending transition; its step field names the step that will run when it is
         * posted.
         */
        private final class StepRunnable implements Runnable {
            private Step step;
            @Override
            public void run() {
                setStep(step);
            }
        }

        private View logoPreloader;
        private ImageView logo;
        private TextView statusText;
        private Button actionButton;
        private View poweredByLabel;
        private TextView operaMaxLabel;

        /**
         * A no-argument Handler binds to the looper of the thread that creates the fragment, so
         * delayed steps run on that thread.
         */
        private final Handler handler = new Handler();
        private final StepRunnable stepRunnable = new StepRunnable();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.v2_fragment_facebook_animated_splash, container, false);

            TextView forAppLabel = (TextView) rootView.findViewById(R.id.for_facebook_label);
            forAppLabel.setText(getString(R.string.v2_for_app, getString(R.string.v2_facebook)));
            actionButton = (Button) rootView.findViewById(R.id.facebook_splash_goto_button);
            logoPreloader = rootView.findViewById(R.id.logo_preloader);
            logo = (ImageView)rootView.findViewById(R.id.logo);
            statusText = (TextView)rootView.findViewById(R.id.status_text);
            poweredByLabel = rootView.findViewById(R.id.powered_by_label);
            operaMaxLabel = (TextView)rootView.findViewById(R.id.opera_max_label);

            // let's put an icon before "Opera Max"
            SpannableStringBuilder operaMaxSpan = new SpannableStringBuilder(getActivity().getString(R.string.v2_app_name));
            Drawable iconDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_max_white_36);
            iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());
            StringUtils.insertDrawable(getActivity(), operaMaxSpan, iconDrawable, 0);
            operaMaxLabel.setText(operaMaxSpan);

            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();

            // The first resume starts the setup. Otherwise, a delayed step that onPause removed
            // (pending and different from the current step) is posted again after 1000 ms. With
            // nothing pending, only a COMPLETED step while the VPN is not disconnected restarts
            // from STARTED.
            if (step == null) {
                startSetup();
            } else {
                if (stepRunnable.step == null || stepRunnable.step.equals(step)) {
                    if (step.equals(Step.COMPLETED) && !isNotConnected()) {
                        setStep(Step.STARTED);
                    }
                } else {
                    handler.postDelayed(stepRunnable, 1000);
                }
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            // Cancels the posted transition but keeps stepRunnable.step, so onResume can post it
            // again.
            handler.removeCallbacks(stepRunnable);
        }

        private void setStatusText(int resId) {
            animateStatusText(getText(resId));
        }

        private void animateStatusText(final CharSequence text) {
            // Any running fade is cancelled first. The text then fades out over 200 ms, is
            // swapped, and fades back in over 200 ms.
            statusText.animate().cancel();
            statusText.animate().setDuration(200).alpha(0).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    statusText.setText(text);
                    // The listener is cleared before fading in, so the end of the fade-in does not
                    // set the text again.
                    statusText.animate().setListener(null).setDuration(200).alpha(1).start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();
        }

        private void setLogo(int resId) {
            logo.setImageResource(resId);
        }

        /**
         * The button takes the place of the "powered by" labels; showPreloader reverses this.
         */
        private void showButton(int resId) {
            actionButton.setText(resId);
            actionButton.setVisibility(View.VISIBLE);
            poweredByLabel.setVisibility(View.INVISIBLE);
            operaMaxLabel.setVisibility(View.INVISIBLE);
        }

        /**
         * Records the step, runs its UI and action, then replaces any pending transition with
         * delayedStep posted after 1000 ms, or with nothing when null. Starting from a VPN that is
         * not disconnected, CONNECTED, ENABLING_SAVINGS, REFILLING_TIMER, COMPLETED and FINISHED
         * take about four seconds in total.
         */
        private void setStep(Step step) {
            this.step = step;
            Step delayedStep = null;
            switch (step) {
                case STARTED:
                    setLogo(R.drawable.ic_fb_white_48);
                    setStatusText(R.string.v2_facebook_status_preparing_vpn);
                    showPreloader();
                    // When a precondition blocks, FAILED still follows one second later, offering
                    // a retry.
                    if (checkPreconditions()) {
                        delayedStep = Step.PREPARING_VPN;
                    } else {
                        delayedStep = Step.FAILED;
                    }
                    break;
                case PREPARING_VPN:
                    // If the request throws, onVpnFailed has already set FAILED inside this call;
                    // the code below then leaves nothing pending.
                    if (prepareVpn()) {
                        // wait for vpn preparation requests result
                        delayedStep = null;
                    } else {
                        // vpn prepared already
                        delayedStep = Step.CONNECTING;
                    }
                    break;
                case CONNECTING:
                    setStatusText(R.string.v2_facebook_status_connecting);
                    requestVpnConnection();
                    delayedStep = Step.CHECKING_CONNECTION;
                    break;
                case CHECKING_CONNECTION:
                    // A VPN that is not disconnected after the connect request moves on to
                    // savings; a disconnected one goes to FAILED.
                    if (isNotConnected()) {
                        delayedStep = Step.ENABLING_SAVINGS;
                    } else {
                        delayedStep = Step.FAILED;
                    }
                    break;
                case CONNECTED:
                    setLogo(R.drawable.ic_fb_white_48);
                    setStatusText(R.string.v2_facebook_status_connecting);
                    showPreloader();
                    delayedStep = Step.ENABLING_SAVINGS;
                    break;
                case ENABLING_SAVINGS:
                    setStatusText(R.string.v2_facebook_status_enabling_savings);
                    enableSavings();
                    delayedStep = Step.REFILLING_TIMER;
                    break;
                case REFILLING_TIMER:
                    setStatusText(R.string.v2_facebook_status_refilling_timer);
                    refillTimer();
                    delayedStep = Step.COMPLETED;
                    break;
                case VPN_NOT_ALLOWED:
                    setLogo(R.drawable.ic_vpn_error_white_48);
                    setStatusText(R.string.v2_facebook_status_allow_vpn);
                    showButton(R.string.v2_facebook_grant_vpn_button_label);
                    showVpnNotAllowed();
                    break;
                case FAILED:
                    setLogo(R.drawable.ic_sth_went_wrong_white_48);
                    setStatusText(R.string.v2_something_went_wrong);
                    showButton(R.string.v2_migration_retry);
                    showFailed();
                    break;
                case COMPLETED:
                    setLogo(R.drawable.ic_checkmark_white_48);
                    // A refill of more than one hour shows the formatted duration, for example two
                    // hours. Thirty minutes, or exactly one hour, shows the plain savings-enabled
                    // text.
                    if (savedTime > (DateUtils.HOUR_IN_MILLIS)) {
                        animateStatusText(getString(R.string.v2_facebook_status_timer_refilled,
                                TimeSpanFormatter.format(getActivity(), savedTime, false, false, true)));
                    } else {
                        setStatusText(R.string.v2_facebook_status_savings_enabled);
                    }
                    hidePreloader();
                    delayedStep = Step.FINISHED;
                    break;
                case FINISHED:
                    finishSplash();
                    break;
            }

            // Removing the callback before posting keeps at most one transition pending, so a step
            // set directly, as from onVpnResult, overrides the scheduled one.
            stepRunnable.step = delayedStep;
            handler.removeCallbacks(stepRunnable);
            if (delayedStep != null) {
                handler.postDelayed(stepRunnable, 1000);
            }

        }

        /**
         * Skips the preconditions and VPN preparation when the VPN is already not in the
         * disconnected state.
         */
        private void startSetup() {
            if (isNotConnected()) {
                setStep(Step.CONNECTED);
            } else {
                setStep(Step.STARTED);
            }
        }

        /**
         * Restores the alpha that hidePreloader faded to 0, restarts the rotation, and swaps the
         * button back for the labels.
         */
        private void showPreloader() {
            logoPreloader.setAlpha(1);
            logoPreloader.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.continuous_rotation));
            actionButton.setVisibility(View.INVISIBLE);
            poweredByLabel.setVisibility(View.VISIBLE);
            operaMaxLabel.setVisibility(View.VISIBLE);
        }

        /**
         * The checks run in order and stop at the first that blocks: forced update, application
         * not ready (restart dialog), unsupported VPN, IPv6 problem, other pending dialogs, then
         * the PERIODIC_GEOIP_CHECK_ENABLED setting. Returns true only when none of them blocks.
         */
        private boolean checkPreconditions() {
            boolean wait = ForceUpdateActivity.showIfNeeded(getActivity());

            if (!wait) {
                if (!BoostApplication.isReady()) {
                    DialogRestartPhone.launch(getActivity());
                    wait = true;
                }
            }

            if (!wait) {
                if (!VpnStateManager.isVpnSupported()) {
                    wait = true;
                }
            }

            if (!wait) {
                if (IPv6Checker.getInstance(getActivity()).hasIPv6Problem()) {
                    IPv6DialogActivity.start(getActivity());
                    wait = true;
                }
            }

            if (!wait) {
                wait = DialogChecker.showIfNeeded(getActivity());
            }

            if (!wait) {
                if (AppSettings.getInstance(getActivity()).getSetting(AppSettings.SettingKey.PERIODIC_GEOIP_CHECK_ENABLED)) {
                    wait = true;
                }
            }

            return !wait;
        }

        /**
         * Returns true whenever preparation was needed, even if the request threw. PREPARING_VPN
         * then schedules nothing and waits for onVpnResult or the failure path.
         */
        private boolean prepareVpn() {
            boolean vpnRequested = false;
            if (needsVpnPreparation()) {
                try {
                    requestConnection(DataMode.Both);
                } catch (WebBase.PreparationException e) {
                    onVpnFailed();
                }
                vpnRequested = true;
            }
            return vpnRequested;
        }

        @Override
        public void onVpnResult(boolean ok) {
            super.onVpnResult(ok);
            if (ok) {
                setStep(Step.CONNECTING);
            } else {
                setStep(Step.VPN_NOT_ALLOWED);
            }
        }

        @Override
        public boolean onVpnFailed() {
            setStep(Step.FAILED);
            return super.onVpnFailed();
        }

        private void requestVpnConnection() {
            VpnState.getInstance(getActivity()).connect(getActivity(), this, null);
        }

        /**
         * True in every VpnState except disconnected.
         */
        private boolean isNotConnected() {
            return !VpnState.getInstance(getActivity()).isDisconnected();
        }

        private void enableSavings() {
            SettingsFacade.setMobileSavings(true);
            SettingsFacade.setWifiSavings(true);
        }

        private void refillTimer() {
            // The returned amount is kept for the COMPLETED message.
            savedTime =  BoostTimerManager.getInstance().getTimer().refill(false);
        }

        private void showVpnNotAllowed() {
            hidePreloader();
            // Retry runs startSetup again, choosing the path from the current VPN state.
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startSetup();
                }
            });
        }

        private void finishSplash() {
            // The final step: Facebook opens with animation and the host activity finishes.
            FacebookUtils.openFacebook(getActivity(), true);
            getActivity().finish();
        }

        private void showFailed() {
            hidePreloader();
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startSetup();
                }
            });
        }

        private void hidePreloader() {
            // Fades the preloader out over 200 ms, then stops its rotation; showPreloader restores
            // the alpha.
            logoPreloader.animate().setDuration(200).alpha(0).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    logoPreloader.clearAnimation();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();
        }
    }

    /**
     * Only mobile or Wi-Fi savings being turned off triggers refreshFragment; turning either on is
     * ignored.
     */
    private final class SavingsListener extends AppSettings.SettingsListenerAdapter {
        @Override
        public void onSettingChanged(AppSettings.SettingKey setting, boolean enabled) {
            if (AppSettings.SettingKey.MOBILE_SAVINGS.equals(setting)
                    || AppSettings.SettingKey.WIFI_SAVINGS.equals(setting)) {
                if (!enabled) {
                    refreshFragment();
                }
            }
        }
    }

}
