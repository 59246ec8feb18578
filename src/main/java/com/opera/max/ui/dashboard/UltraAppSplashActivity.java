/*
 * Shows a splash screen for a web app while it walks a VPN setup state machine, then offers an
 * Open button that launches the app. onCreate resolves the web app from the intent's package-name
 * extra and may skip straight to the app. Otherwise it starts an ad load, or fills the area below
 * the icon with a web app card or a sunset card. onResume starts the ProgressState machine, and
 * setState chains its steps through postState on one Handler runnable, so at most one transition
 * is queued at a time. VPN callbacks (onPrepareResult, onStateChanged and the VpnMonitor listener)
 * move it further, while ad callbacks and the sunset card share mCardContainer, each hiding the
 * other views when shown.
 */
package com.opera.max.ui.dashboard;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.transition.ChangeBounds;
import android.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.opera.max.BoostUIService;
import com.opera.max.ads.AdManager;
import com.opera.max.ads.NativeAd;
import com.opera.max.ui.SunsetChip;
import com.opera.max.ui.grace.intro.IntroductionActivity;
import com.opera.max.ui.v2.cards.AdContainer;
import com.opera.max.ui.v2.cards.CardListener;
import com.opera.max.ui.v2.cards.SubscriptionTextUtils;
import com.opera.max.ui.v2.cards.SunsetCardBig;
import com.opera.max.ui.v2.cards.WebAppCardBig;
import com.opera.max.util.TextUtil;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.AppManager;
import com.opera.max.web.BoostManager;
import com.opera.max.web.ModeController;
import com.opera.max.web.PlanManager;
import com.opera.max.web.VpnMonitor;
import com.opera.max.web.VpnStateController;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.VpnStateManagerUtils;
import com.opera.max.webapps.WebAppAffinity;
import com.opera.max.webapps.WebAppManager;
import com.opera.max.webapps.WebAppUtils;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import analytics.AnalyticsParam;
import com.opera.max.global.R;
import app.ui.ActivityUtils;
import app.ui.StringUtils;
import app.ui.TintUtils;
import app.seldevo.PaymentsManager;
import model.UrlUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Splash screen shown before opening an ultra app; prepares the VPN and shows an ad or a promo card meanwhile.
 */
public abstract class UltraAppSplashActivity extends VpnStateManagerUtils.VpnDialogActivity implements VpnStateController.StateListener, AdManager.AdListener, AdContainer.AdEventListener, AdManager.AdFetchListener {

    /**
     * Steps of the splash flow, each applied by setState. The normal path runs STARTED,
     * PREPARING_VPN, ESTABLISH_VPN, VPN_READY, READY; READY, VPN_NOT_ALLOWED, FAILED and
     * VPN_PROHIBITED wait for a button tap or a VPN change.
     */
    private enum ProgressState {
        STARTED,
        PREPARING_VPN,
        ESTABLISH_VPN,
        VPN_READY,
        READY,
        VPN_NOT_ALLOWED,
        FAILED,
        VPN_PROHIBITED
    }

    private static final int ADP = AdManager.AdPlacement.FB_MAXSAVINGS.getId();

    /**
     * Carries only stateRunnable, so removeCallbacks(stateRunnable) cancels whatever transition is
     * queued.
     */
    private final Handler mHandler = new Handler();
    /**
     * Added to VpnMonitor in onResume and removed in onPause, so a prohibition is noticed only
     * while this screen is in the foreground.
     */
    private final VpnMonitor.Listener vpnStateCallback = this::checkVpnProhibited;

    /**
     * Assigned late in onCreate; stays null when onCreate finishes early, which is why onDestroy
     * checks it.
     */
    private VpnStateController vpnStatusMonitor;

    /**
     * Forced visible by updateChipVisibility only while no sunset card is shown.
     */
    private SunsetChip mSunsetChip;
    private SunsetCardBig mSunsetCard;

    private LinearLayout mCardContainer;

    private AppCompatImageView mAppIcon;
    private TextView mTitleView;
    private View mProgressView;

    /**
     * The three progress dots are always started and stopped together by startSpinners and
     * stopSpinners.
     */
    private AnimatedVectorDrawableCompat mSpinnerDrawable1;
    private AnimatedVectorDrawableCompat mSpinnerDrawable2;
    private AnimatedVectorDrawableCompat mSpinnerDrawable3;

    private UltraAppSplashStatsView mStatsView;

    private View mWebAppCardFrame;
    private AdContainer mAdContainer;

    private TextView mActionButton;

    /**
     * True between onResume and onPause; keeps the sunset card's lifecycle in step when the card
     * is added or removed mid-life.
     */
    private boolean mResumed;
    /**
     * Set once the user taps the ad; on the next onResume the app is opened directly if the VPN
     * flow is ready.
     */
    private boolean mAdClicked;
    private AdManager mAdManager;
    /**
     * Last state applied by setState; null until the first onResume.
     */
    private ProgressState mState;
    /**
     * State queued for stateRunnable, null when nothing is queued. onPause cancels the runnable
     * but leaves this set, and onResume then restarts the flow from STARTED.
     */
    private ProgressState mPendingState;

    /**
     * Config of the web app being launched; its key also indexes the fallback counters.
     */
    private UrlUtils mWebApp;

    /**
     * Static, so shared by every instance in the process; starts at a random 0 to 2. onCreate
     * shows the sunset card when the value is divisible by 3 and then increments it, so a start of
     * 1 shows the card on the second splash, then every third one.
     */
    private static int cardRotation = new Random().nextInt(3);


    /**
     * These subclasses add nothing; startSplash launches the class returned by the chosen
     * WebAppAffinity, or UltraAppSplashActivityMainProcess when web apps are disabled.
     */
    public static class UltraAppSplashActivity0 extends UltraAppSplashActivity {}
    public static class UltraAppSplashActivity1 extends UltraAppSplashActivity {}
    public static class UltraAppSplashActivity2 extends UltraAppSplashActivity {}
    public static class UltraAppSplashActivity3 extends UltraAppSplashActivity {}
    public static class UltraAppSplashActivity4 extends UltraAppSplashActivity {}
    public static class UltraAppSplashActivity5 extends UltraAppSplashActivity {}
    public static class UltraAppSplashActivity6 extends UltraAppSplashActivity {}
    public static class UltraAppSplashActivity7 extends UltraAppSplashActivity {}
    public static class UltraAppSplashActivity8 extends UltraAppSplashActivity {}
    public static class UltraAppSplashActivity9 extends UltraAppSplashActivity {}
    public static class UltraAppSplashActivityMainProcess extends UltraAppSplashActivity {}

    public UltraAppSplashActivity() {
        super(false);
    }



    /**
     * Fades out a visible action button and shows the dots when the fade ends; with no button
     * showing, fades the progress view in to half opacity and starts the spinners at once.
     */
    private void toggleProgress() {
        if (mActionButton.getVisibility() == View.VISIBLE) {
            mActionButton.animate()
                    .alpha(0)
                    .withEndAction(this::showProgressIndicator);
        } else {
            mProgressView.setVisibility(View.VISIBLE);
            mProgressView.setAlpha(0f);
            mProgressView.animate()
                    .alpha(0.5f)
                    .start();
            startSpinners();
        }
    }

    /**
     * Turns the button into Open, handled by onContinueClicked. For special apps it reveals the
     * checkbox preloaded from freeBasicsLimitBg, whose value onContinueClicked writes back.
     */
    private void showReadyState() {
        showStatusText("");
        setActionButton(R.string.v_open, this::onContinueClicked);

        if (mWebApp.isSpecial()) {
            CheckBox checkBox = (CheckBox) findViewById(R.id.v_freemium_bg_checkbox);
            checkBox.setChecked(SettingsFacade.getSettings().freeBasicsLimitBg.getValue());
            checkBox.setVisibility(View.VISIBLE);
        }
    }

    /**
     * onCreate leaves the icon at scale 0, so only the first run, while the scale is below 1,
     * grows it after 500 ms. With stats content it grows linearly to half size and slideIconIn
     * then moves it aside; without content it overshoots to full size and stays centered. Retries
     * only change the progress and status text.
     */
    private void animateIcon() {
        toggleProgress();
        showStatusText(getString(R.string.SS_GETTING_YOUR_APP_READY_DOT_DOT_DOT));
        if (mAppIcon.getScaleX() < 1.0f) {
            final boolean hasContent = mStatsView.hasContent();
            ViewPropertyAnimator animator = mAppIcon.animate();
            animator.setStartDelay(500)
                    .scaleX(hasContent ? 0.5f : 1.0f)
                    .scaleY(hasContent ? 0.5f : 1.0f)
                    .withEndAction(() -> slideIconIn(hasContent));
            if (hasContent) {
                animator.setInterpolator(new LinearInterpolator());
            } else {
                animator.setInterpolator(new OvershootInterpolator());
            }
            animator.start();
        }
    }

    /**
     * Does nothing when a card is already shown. It stops ad callbacks so a late ad cannot replace
     * the card, hides the ad and web app card with GONE and appends the card with margins. If the
     * activity is already resumed, it calls onResume so the card's lifecycle matches.
     */
    private void showSunsetCard() {
        if (mSunsetCard == null) {
            if (mAdManager != null) {
                mAdManager.removeListener(this);
            }
            mSunsetCard = new SunsetCardBig(mCardContainer.getContext());
            mSunsetCard.applyLargeLayout();
            updateChipVisibility();

            // Phones get extra padding inside the card content; tablets keep the card's own
            // layout.
            if (!UiUtils.isTablet(getResources())) {
                int padding = getResources().getDimensionPixelOffset(R.dimen.sunset_card_padding);
                View cardContent = mSunsetCard.findViewById(R.id.card_content);
                cardContent.setPadding(padding, padding, padding, padding);
            }

            mSunsetCard.setHost((CardListener) this::onCardClosed);
            // Must come before the visibility and child changes below, so ChangeBounds animates
            // them.
            TransitionManager.beginDelayedTransition(mCardContainer, new ChangeBounds());


            mAdContainer.setVisibility(View.GONE);
            mWebAppCardFrame.setVisibility(View.GONE);

            int marginHorizontal = getResources().getDimensionPixelOffset(R.dimen.sunset_card_margin_horizontal);
            int marginBottom = getResources().getDimensionPixelOffset(R.dimen.sunset_card_margin_bottom);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            layoutParams.setMargins(marginHorizontal, 0, marginHorizontal, marginBottom);

            // Index -1 appends the card after the existing children.
            mCardContainer.addView(mSunsetCard, -1, layoutParams);

            if (mResumed) {
                mSunsetCard.onResume();
            }
        }
    }

    /**
     * Undoes slideIconIn by resetting the stats view and returning the icon to full size and zero
     * translation; the only way out offered is OK, which closes the screen.
     */
    private void showVpnProhibited() {
        showStatusText(getString(R.string.SS_COULDNT_CONNECT_TO_THE_VPN_UNTRANSLATED));
        mStatsView.stopAnimation();
        mStatsView.resetViews();
        ViewPropertyAnimator animator = mAppIcon.animate();
        animator.setStartDelay(500)
                .scaleX(1.0f)
                .scaleY(1.0f)
                .translationX(0);
        animator.setInterpolator(new OvershootInterpolator());
        animator.start();
        setActionButton(R.string.v_ok,
                this::onCloseClicked);
    }

    private void showPreparing() {
        showStatusText(getString(R.string.SS_PREPARING_DOT_DOT_DOT));
    }

    private void startSpinners() {
        mSpinnerDrawable1.start();
        mSpinnerDrawable2.start();
        mSpinnerDrawable3.start();
    }

    private void stopSpinners() {
        mSpinnerDrawable1.stop();
        mSpinnerDrawable2.stop();
        mSpinnerDrawable3.stop();
    }

    /**
     * Must be called after every change of mSunsetCard; the chip may be absent, hence the null
     * check.
     */
    private void updateChipVisibility() {
        if (mSunsetChip != null) {
            mSunsetChip.setForceVisible(mSunsetCard == null);
        }
    }

    /**
     * Only ever moves into VPN_PROHIBITED; leaving it happens in onResume once the monitor no
     * longer reports a prohibition.
     */
    private void checkVpnProhibited() {
        if (VpnMonitor.getInstance(this).isProhibited()) {
            setState(ProgressState.VPN_PROHIBITED);
        }
    }

    /**
     * Runs as the end action of setActionButton's fade-out. INVISIBLE keeps the progress view's
     * space so the layout does not jump, and the spinners stop only once the button has faded in.
     */
    private void showActionButton() {
        mProgressView.setVisibility(View.INVISIBLE);
        mActionButton.setVisibility(View.VISIBLE);
        mActionButton.setAlpha(0f);
        mActionButton.animate()
                .alpha(1.0f)
                .setStartDelay(500)
                .withEndAction(this::stopSpinners)
                .start();
    }

    /**
     * Allow on the not-allowed screen restarts the flow, which reaches PREPARING_VPN again and
     * requests preparation anew.
     */
    private void onStartClicked(View button) {
        setState(ProgressState.STARTED);
    }

    private void showTitle(CharSequence title) {
        mTitleView.setText(title);
        mTitleView.animate().alpha(1f).start();
    }

    private void onRetryClicked(View button) {
        setState(ProgressState.STARTED);
    }

    /**
     * End action of toggleProgress once the action button has faded out.
     */
    private void showProgressIndicator() {
        mActionButton.setVisibility(View.INVISIBLE);
        mProgressView.setVisibility(View.VISIBLE);
        mProgressView.setAlpha(0f);
        mProgressView.animate()
                .alpha(0.5f)
                .start();
        startSpinners();
    }

    /**
     * For special apps the checkbox choice is saved before launch; the web app opens with
     * animation and the splash finishes.
     */
    private void onContinueClicked(View button) {
        Analytics.start(AnalyticsEvent.ULTRA_APP_SPLASH_CONTINUE_CLICKED)
                .send();

        if (mWebApp.isSpecial()) {
            CheckBox checkBox = (CheckBox) findViewById(R.id.v_freemium_bg_checkbox);
            boolean checked = checkBox.isChecked();
            SettingsFacade.getSettings().freeBasicsLimitBg.setValue(checked);
        }

        WebAppUtils.openWebApp(this, mWebApp, true);
        finish();
    }

    /**
     * mReady is the hasContent flag from animateIcon. Example: left 100 and width 80 give delta
     * 140, so the icon shifts by -70 in left-to-right layouts and +70 in right-to-left ones while
     * growing back to full size.
     */
    private void slideIconIn(boolean mReady) {
        if (mReady) {
            mStatsView.startAnimation();
            int delta = mAppIcon.getLeft() + (mAppIcon.getWidth() / 2);
            mAppIcon.animate()
                    .setStartDelay(100)
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .setInterpolator(new OvershootInterpolator())
                    .translationX((isLayoutRtl() ? 0.5f : -0.5f) * delta)
                    .start();
        }
    }

    /**
     * Called by the sunset card when it closes. A present ad becomes visible again; otherwise the
     * container stays INVISIBLE so its reserved space is kept.
     */
    private void onCardClosed(View v) {
        if (mSunsetCard != null) {
            if (mResumed) {
                mSunsetCard.onPause();
            }
            mSunsetCard.onDestroy();
            TransitionManager.beginDelayedTransition(mCardContainer, new ChangeBounds());
            mCardContainer.removeView(mSunsetCard);
            mSunsetCard = null;
            updateChipVisibility();
            if (mAdContainer.getAd() != null) {
                mAdContainer.setVisibility(View.VISIBLE);
            } else {
                mAdContainer.setVisibility(View.INVISIBLE);
            }

            // The same condition as in onResume: go straight to the app when READY, or when still
            // at STARTED with no preparation needed and no disconnect reason.
            if (mState == ProgressState.READY
                    || (mState == ProgressState.STARTED
                    && !needsVpnPreparation()
                    && !vpnStatusMonitor.hasDisconnectReason())) {
                WebAppUtils.openWebApp(this, mWebApp, true);
                finish();
            }
        }
    }

    private void onCloseClicked(View v) {
        finish();
    }

    /**
     * Reads webAppAdFallbackAttempts as "key=count;" entries, for example "a=2;b=3;" gives {a=2,
     * b=3}. Entries that do not split into exactly two parts, or whose count is not an integer,
     * are skipped.
     */
    private Map<String, Integer> parseCounters() {
        Map<String, Integer> counters = new HashMap<>();
        List<String> entries = StringUtils.split(SettingsFacade.getSettings().webAppAdFallbackAttempts.getValue(), ';', false);
        for (String line : entries) {
            List<String> items = StringUtils.split(line, '=', false);
            if (items.size() == 2) {
                try {
                    counters.put(items.get(0), Integer.parseInt(items.get(1)));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return counters;
    }

    /**
     * Short 100 ms hop between steps, still routed through the single queued runnable.
     */
    private void setStateDelayed(ProgressState state) {
        postState(state, 100);
    }

    /**
     * Replaces any queued transition, so the last posted state wins.
     */
    private void postState(ProgressState state, long delay) {
        mHandler.removeCallbacks(stateRunnable);
        mPendingState = state;
        mHandler.postDelayed(stateRunnable, delay);
    }

    /*package*/ final Runnable stateRunnable = new Runnable() {
        @Override
        public void run() {
            // mPendingState is cleared before setState so the handler can queue the next step, and
            // so onResume sees null once the step has run.
            ProgressState state = mPendingState;
            mPendingState = null;
            setState(state);
        }
    };


    /**
     * mState is written before the switch, so anything the handler calls sees the new state; a
     * nested setState, as in ESTABLISH_VPN, overwrites it.
     */
    private void setState(ProgressState state) {
        mState = state;

        switch (state) {
            case STARTED: {
                animateIcon();
                // The 2 s pause lets the icon and status text animations play before preparation
                // starts.
                postState(ProgressState.PREPARING_VPN, 2000);
                break;
            }

            case PREPARING_VPN: {
                if (needsVpnPreparation()) {
                    try {
                        // onPrepareResult continues the flow with ESTABLISH_VPN or
                        // VPN_NOT_ALLOWED.
                        prepareVpn(null);
                    } catch (VpnStateManagerUtils.VpnPreparationException ex) {
                        handlePreparationFailure();
                        setStateDelayed(ProgressState.FAILED);
                    }
                } else {
                    setStateDelayed(ProgressState.ESTABLISH_VPN);
                }
                break;
            }

            case ESTABLISH_VPN: {
                // While the monitor has a disconnect reason, this starts the VPN and clears the
                // user-disconnected flag. If it still has one right after, the state
                // becomes FAILED, and the pending dialog is shown only when no preparation is
                // needed.
                if (vpnStatusMonitor.hasDisconnectReason()) {
                    VpnStateManager.startVpn();
                    SettingsFacade.setDisconnectedByUser(this, false);
                    if (vpnStatusMonitor.hasDisconnectReason()) {
                        setState(ProgressState.FAILED);
                        if (!needsVpnPreparation()) {
                            vpnStatusMonitor.showPendingDialog(this, null, null);
                        }
                    }
                } else {
                    // With no disconnect reason the VPN is usable as is, so the flow moves on
                    // without starting it.
                    setStateDelayed(ProgressState.VPN_READY);
                }
                break;
            }

            // Shows the Preparing text for 1 s before the Open button appears.
            case VPN_READY:
                showPreparing();
                postState(ProgressState.READY, 1000);
                break;

            case READY:
                showReadyState();
                break;

            case VPN_NOT_ALLOWED:
                showVpnNotAllowed();
                break;

            case FAILED:
                showFailed();
                break;

            case VPN_PROHIBITED:
                showVpnProhibited();
                break;
        }
    }

    /**
     * Stats shown on the splash cover today only.
     */
    private TimeSpan getStatsProvider() {
        return TimeSpan.today();
    }

    /**
     * As task root the activity finishes; otherwise the whole task goes to the back and the
     * activity is kept.
     */
    private void onBackPressedAction() {
        if (isTaskRoot()) {
            finish();
        } else {
            moveTaskToBack(true);
        }

        if (ActivityUtils.getAnimationExtra(getIntent())) {
            ActivityUtils.overrideEnterTransition(this);
        }
    }

    /**
     * Used only by onCreate: no VPN disconnect reason and the mode controller wants to be active.
     */
    private boolean shouldAutoSkip() {
        return !VpnStateController.getInstance(this).hasDisconnectReason()
                && ModeController.getInstance().shouldBeActive();
    }

    private boolean isLayoutRtl() {
        return ActivityUtils.isRtl(getResources().getConfiguration());
    }

    /**
     * Passing the ad already shown does nothing. Null reserves space and hides the container with
     * INVISIBLE. An ad equal to the current one swaps in without a fade, while a different one
     * hides the web app card and fades in over 1 s.
     */
    private void setAd(NativeAd nativeAd) {
        NativeAd currentAd = mAdContainer.getAd();
        if (nativeAd == currentAd) {
            return; // no change
        }

        TransitionManager.beginDelayedTransition(mCardContainer, new ChangeBounds());

        mAdContainer.setReserveSpace(nativeAd == null);
        mAdContainer.setAd(nativeAd);
        if (nativeAd != null) {
            if (!nativeAd.equals(currentAd)) {
                mWebAppCardFrame.setVisibility(View.GONE);
                mAdContainer.setVisibility(View.VISIBLE);
                mAdContainer.setAlpha(0f);
                mAdContainer.animate()
                        .setDuration(1000)
                        .alpha(1f)
                        .start();
            }
        } else {
            mAdContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Starts the splash activity for the given app from the specified context.
     *
     * @param context context to start the activity from
     * @param packageName application package name
     * @param animate whether to use a transition animation
     * @param launchContext analytics context
     */
    public static void startSplash(Context context, String packageName, boolean animate, String launchContext) {
        // A package with no URL falls back to AFFINITY0. NEW_TASK lets a non-activity context
        // start it, and onCreate and onNewIntent read the two extras back.
        Intent intent;
        if (WebAppUtils.isWebAppsEnabled()) {
            String url = UrlUtils.urlForPackage(packageName);
            WebAppAffinity affinity = url != null ?
                    WebAppManager.getInstance().chooseWebApp(url) : WebAppAffinity.AFFINITY0;
            intent = new Intent(context, affinity.getActivityClass());
        } else {
            intent = new Intent(context, UltraAppSplashActivityMainProcess.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("extra.package.name", packageName);
        intent.putExtra("extra.launch_context", launchContext);
        ActivityUtils.putAnimationExtra(intent, animate);
        if (animate) {
            ActivityUtils.startActivityWithExitTransition(context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Called when there is no ad manager or an ad failed. A shown ad wins; an inactive plan gets
     * the sunset card; an eligible app gets a random other web app card; otherwise one more
     * fallback attempt is counted for this app.
     */
    private void showWebAppCardOrFallback() {
        if (mAdContainer.getAd() != null) {
            return; // An ad is shown
        }

        if (!SubscriptionTextUtils.isPlanActive()) {
            showSunsetCard();
            return;
        }

        if (isWebAppCardEligible()) {
            List<AppManager.AppInfo> filteredWebApps = WebAppUtils.getFilteredWebApps(this, null);
            // remove current web app
            for (Iterator<AppManager.AppInfo> it = filteredWebApps.iterator(); it.hasNext(); ) {
                WebAppManager.WebAppEntry webApp = it.next().getWebAppEntry();
                if (webApp != null && mWebApp.key.equals(webApp.config.key)) {
                    it.remove();
                    break;
                }
            }

            AppManager.AppInfo webApp = null;
            Collections.shuffle(filteredWebApps);
            // If no other web app remains, webApp stays null and nothing is shown or counted.
            if (!filteredWebApps.isEmpty()) {
                webApp = filteredWebApps.get(new Random().nextInt(filteredWebApps.size()));
            }

            if (webApp != null) {
                WebAppCardBig webAppCard = new WebAppCardBig(this);
                webAppCard.bindWebApp(webApp);
                webAppCard.enableFinishOnClick();

                // Replaces any previous card in the frame.
                ViewGroup cardContainer = (FrameLayout) mWebAppCardFrame.findViewById(R.id.web_app_card_container);
                cardContainer.removeAllViews();
                cardContainer.addView(webAppCard);

                mAdContainer.setVisibility(View.GONE);
                mWebAppCardFrame.setVisibility(View.VISIBLE);
            }
        } else {
            saveCounters();
        }
    }

    /**
     * Rewrites the whole setting with this app's count raised by one, for example "a=2;" becomes
     * "a=3;" for key a. Entry order follows HashMap iteration, and entries that parseCounters
     * skipped are dropped.
     */
    private void saveCounters() {
        Map<String, Integer> counters = parseCounters();

        String key = mWebApp.key;
        Integer value = counters.get(key);
        int newValue = value != null ? value.intValue() + 1 : 1;
        counters.put(key, newValue);

        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, Integer> entry : counters.entrySet()) {
            builder.append(entry.getKey()).append("=").append(entry.getValue()).append(";");
        }

        SettingsFacade.getSettings().webAppAdFallbackAttempts.setValue(builder.toString());
    }

    /**
     * Premium or higher always qualifies. Otherwise an app needs at least 3 counted fallbacks, so
     * the fourth fallback for a key is the first to show a card.
     */
    private boolean isWebAppCardEligible() {
        if (PlanManager.getInstance().isPremiumOrAbove()) {
            return true;
        }
        String key = mWebApp.key;
        Map<String, Integer> counters = parseCounters();
        Integer value = counters.get(key);
        return value != null && value.intValue() >= 3;
    }

    /**
     * True from 6 tracked counts upward.
     */
    private boolean isWebViewUsedOften() {
        return UiTracker.getInstance().getCount(UiTracker.TrackedCard.WEBVIEW_MAIN) > 5L;
    }

    /**
     * Text and listener change at once. A visible progress view fades out over 500 ms and
     * showActionButton then reveals the button; otherwise the button fades in directly.
     */
    private void setActionButton(int text, View.OnClickListener clickListener) {
        mActionButton.setText(text);
        mActionButton.setOnClickListener(clickListener);
        if (mProgressView.getVisibility() == View.VISIBLE) {
            mProgressView.animate()
                    .alpha(0f)
                    .setDuration(500)
                    .withEndAction(this::showActionButton);
        } else {
            mActionButton.setVisibility(View.VISIBLE);
            mActionButton.setAlpha(0f);
            mActionButton.animate()
                    .alpha(1f)
                    .start();
        }
    }

    private void showFailed() {
        showStatusText(getString(R.string.SS_COULDNT_CONNECT_DOT_TAP_TO_RETRY));
        setActionButton(R.string.DREAM_plan_spree_try_again_MSG,
                this::onRetryClicked);
    }

    /**
     * The new text is applied only after the title has faded out, then the title fades back in.
     */
    private void showStatusText(CharSequence statusText) {
        mTitleView.animate()
                .alpha(0)
                .withEndAction(() -> showTitle(statusText));
    }

    private void showVpnNotAllowed() {
        showStatusText(getString(R.string.SS_VPN_NOT_ALLOWED_DOT_TAP_TO_RETRY));
        setActionButton(R.string.SS_Allow,
                this::onStartClicked);
    }

    /**
     * Early exits leave most fields null, which onDestroy allows for. Steps: settings, the
     * introduction redirect, ad intents, resolving the web app, an auto-skip check, then building
     * the UI and starting ads.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BoostManager boostManager = BoostManager.getInstance(this);
        if (boostManager.isEnabled() && boostManager.getState().disableFre) {
            SettingsFacade.getSettings().setSetting(AppSettings.SettingKey.FIRST_RUN_EXPERIENCE_SHOWN, true);
            SettingsFacade.enableAutoStart(this, true, true);
        }

        if (IntroductionActivity.shouldRedirect(this, getIntent(), true, true)) {
            finish();
            return;
        }

        if (AdManager.handleIntent(this, getIntent())) {
            finish();
            return;
        }

        AppManager appManager = AppManager.getInstance(this);

        String packageName = getIntent().getStringExtra("extra.package.name");
        AppManager.AppInfo appInfo = appManager.findAppByPackage(packageName, 0);
        // Only an active app that is a web app yields a config; anything else closes the splash.
        mWebApp = appInfo != null && appInfo.isActive() && appInfo.isWebApp() ? appInfo.getWebAppEntry().config : null;
        if (appInfo == null || mWebApp == null) {
            finish();
            return;
        }
        BoostUIService.startBoostIfAllowed(this);

        // Opens the app directly when there is no disconnect reason, the mode should be active and
        // the VPN is not prohibited. It also needs one of: light webview use; a restricted or
        // non-basic-plan app that is not special; or WebAppUtils.isEnabled().
        if (shouldAutoSkip()
                && !VpnMonitor.getInstance(this).isProhibited()
                && (!isWebViewUsedOften()
                    || ((mWebApp.isRestricted() || !PlanManager.getInstance().isBasicOrFreemium()) && !mWebApp.isSpecial())
                    || WebAppUtils.isEnabled())) {
            boolean animate = ActivityUtils.getAnimationExtra(getIntent());
            WebAppUtils.openWebApp(this, mWebApp, animate);
            finish();
            Analytics.start(AnalyticsEvent.ULTRA_APP_SPLASH_AUTO_SKIPPED).send();
            return;
        }
        // Marks this splash as an active mode source; onDestroy clears it.
        ModeController.getInstance().setSource(ModeController.ModeSource.ULTRA_SPLASH, true);

        int iconSize = ActivityUtils.getAppIconSize(this);
        Bitmap webAppIcon = ActivityUtils.drawableToBitmap(
                getResources(), mWebApp.getIcon(this), iconSize, iconSize);
        // Gives the task the web app's label and icon.
        setTaskDescription(new ActivityManager.TaskDescription(
                mWebApp.getLabel(this), webAppIcon, 0xffffffff));
        setContentView(R.layout.ultra_splash_activity);

        mCardContainer = (LinearLayout) findViewById(R.id.card_container);

        Toolbar toolbar = (Toolbar) findViewById(R.id.v_toolbar);
        toolbar.setTitle(mWebApp.getLabel(this));

        mSunsetChip = (SunsetChip) toolbar.findViewById(R.id.sunset_chip);
        updateChipVisibility();

        mAppIcon = (AppCompatImageView) findViewById(R.id.app_icon);
        mAppIcon.setImageDrawable(mWebApp.getIcon(this));
        // Starts invisible so animateIcon can grow it.
        mAppIcon.setScaleX(0);
        mAppIcon.setScaleY(0);

        mProgressView = findViewById(R.id.progress_indicator);

        mSpinnerDrawable1 = AnimatedVectorDrawableCompat.create(this, R.drawable.splash_progress_dot);
        AppCompatImageView tv = (AppCompatImageView) findViewById(R.id.spinner_1);
        tv.setImageDrawable(mSpinnerDrawable1);

        mSpinnerDrawable2 = AnimatedVectorDrawableCompat.create(this, R.drawable.splash_progress_dot);
        tv = (AppCompatImageView) findViewById(R.id.spinner_2);
        tv.setImageDrawable(mSpinnerDrawable2);

        mSpinnerDrawable3 = AnimatedVectorDrawableCompat.create(this, R.drawable.splash_progress_dot);
        tv = (AppCompatImageView) findViewById(R.id.spinner_3);
        tv.setImageDrawable(mSpinnerDrawable3);

        mTitleView = (TextView) findViewById(R.id.v_title);
        mActionButton = (TextView) findViewById(R.id.v_button);
        if (mWebApp.isSpecial()) {
            TintUtils.setBackgroundTintResource(mActionButton, R.color.freemium_accent);
        }

        mWebAppCardFrame = findViewById(R.id.web_app_card_frame);
        mAdContainer = (AdContainer) findViewById(R.id.ad_container);
        // Keeps room for an ad until one arrives or the fallback decides otherwise.
        mAdContainer.setReserveSpace(true);

        AdManager.AdSource source;
        if (WebAppUtils.isWebAppsEnabled()) {
            WebAppAffinity affinity = WebAppManager.getInstance().chooseWebApp(mWebApp.key);
            source = affinity.getAdSource();
        } else {
            source = AdManager.AdSource.UltraAppSplashMainProcess;
        }

        // Restricted apps never get ads, leaving mAdManager null.
        if (!mWebApp.isRestricted() && PlanManager.getInstance().canShowAd(source)) {
            mAdManager = AdManager.getInstance(source);
        }

        // With ads, the result arrives through onAdLoaded or onAdFailed; without them the fallback
        // is chosen at once.
        if (mAdManager != null) {
            PaymentsManager.getInstance().refreshIfActive();
            mAdContainer.setAdEventListener(this);
            mAdManager.addListener(this);
            mAdManager.load();
        } else {
            showWebAppCardOrFallback();
        }

        vpnStatusMonitor = VpnStateController.getInstance(this);
        vpnStatusMonitor.addListener(this);

        mStatsView = (UltraAppSplashStatsView) findViewById(R.id.stats_view);
        mStatsView.setStats(mWebApp, getStatsProvider(), appInfo.getId());

        if (mWebApp.isSpecial()) {
            findViewById(R.id.v_freemium_bg_checkbox).setVisibility(View.INVISIBLE);
        }

        // With no active plan, the shared rotation decides whether this splash opens with the
        // sunset card.
        if (!SubscriptionTextUtils.isPlanActive()) {
            if (cardRotation % 3 == 0) {
                showSunsetCard();
            }
            cardRotation++;
        }

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackPressedAction();
            }
        });
    }

    /**
     * Cancels any queued transition so stateRunnable cannot run after destruction, and releases
     * listeners and the mode source.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mSunsetCard != null) {
            mSunsetCard.onDestroy();
        }
        if (mAdManager != null) {
            mAdManager.removeListener(this);
        }
        mHandler.removeCallbacks(stateRunnable);
        if (vpnStatusMonitor != null) {
            vpnStatusMonitor.removeListener(this);
        }
        if (mStatsView != null) {
            mStatsView.stopAnimation();
        }
        ModeController.getInstance().setSource(ModeController.ModeSource.ULTRA_SPLASH, false);
    }

    /**
     * A different package finishes this instance and relaunches the new intent, so a fresh splash
     * handles it. The same package keeps the current flow and only logs another display with its
     * launch context.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String newPackageName = intent.getStringExtra("extra.package.name");
        String oldPackageName = getIntent().getStringExtra("extra.package.name");

        if (!StringUtils.equals(newPackageName, oldPackageName)) {
            finish();
            if (ActivityUtils.getAnimationExtra(intent)) {
                ActivityUtils.startActivityWithExitTransition(this, intent);
            } else {
                startActivity(intent);
            }
        } else {
            setIntent(intent);

            Analytics.EventBuilder builder = Analytics.start(AnalyticsEvent.ULTRA_APP_SPLASH_ACTIVITY_DISPLAYED);

            String launchContext = getIntent().getStringExtra("extra.launch_context");
            if (!TextUtil.isEmpty(launchContext)) {
                builder.put(AnalyticsParam.CONTEXT, launchContext);
            }

            builder.send();
        }
    }

    /**
     * Cancels the queued transition while keeping mPendingState for onResume. Spinners keep
     * running in PREPARING_VPN, the state in which a preparation request is outstanding.
     */
    @Override
    protected void onPause() {
        super.onPause();

        mResumed = false;
        if (mSunsetCard != null) {
            mSunsetCard.onPause();
        }
        mHandler.removeCallbacks(stateRunnable);
        if (mState != ProgressState.PREPARING_VPN) {
            stopSpinners();
        }

        if (mAdManager != null) {
            mAdManager.removeListener(this);
            // Unless finishing, loads another ad for a later splash.
            if (!isFinishing()) {
                mAdManager.load();
            }
        }

        VpnMonitor.getInstance(this).removeListener(vpnStateCallback);
    }

    /**
     * Prohibition wins. A transition cancelled by onPause restarts at STARTED, and FAILED or
     * VPN_NOT_ALLOWED restart only once no disconnect reason remains. READY stays as is, and any
     * other state, including the first resume with mState null, starts over.
     */
    @Override
    protected void onResume() {
        super.onResume();

        mResumed = true;
        if (mSunsetCard != null) {
            mSunsetCard.onResume();
        }
        VpnMonitor.getInstance(this).addListener(vpnStateCallback);

        if (VpnMonitor.getInstance(this).isProhibited()) {
            setState(ProgressState.VPN_PROHIBITED);
        } else if (mPendingState != null) {
            setState(ProgressState.STARTED);
        } else if (mState == ProgressState.FAILED
                || mState == ProgressState.VPN_NOT_ALLOWED
                || mState == ProgressState.READY) {
            if ((mState == ProgressState.FAILED
                    || mState == ProgressState.VPN_NOT_ALLOWED)
                    && !vpnStatusMonitor.hasDisconnectReason()) {
                setState(ProgressState.STARTED);
            }
        } else {
            setState(ProgressState.STARTED);
        }

        if (mAdManager != null) {
            // After an ad tap the app opens if the flow is ready; otherwise the screen stays,
            // without refreshing the ad.
            if (mAdClicked) {
                if (mState == ProgressState.READY
                        || (mState == ProgressState.STARTED
                        && !needsVpnPreparation()
                        && !vpnStatusMonitor.hasDisconnectReason())) {
                    WebAppUtils.openWebApp(this, mWebApp, true);
                    finish();
                }
            } else if (mSunsetCard == null) {
                NativeAd ad = mAdManager.takeAd(2);
                if (ad != null) {
                    setAd(ad);
                } else {
                    if (mAdManager.canFetchAd()) {
                        mAdManager.fetchAd(this);
                    } else {
                        setAd(null);
                    }
                }
            }
        }
    }

    /**
     * Granted access goes straight to ESTABLISH_VPN; refusal shows the Allow retry screen.
     */
    @Override
    public void onPrepareResult(boolean grantedVpnAccess) {
        super.onPrepareResult(grantedVpnAccess);

        if (grantedVpnAccess) {
            setState(ProgressState.ESTABLISH_VPN);
        } else {
            setState(ProgressState.VPN_NOT_ALLOWED);
        }
    }

    @Override
    public void onStateChanged() {
        // A disconnect reason arising after VPN_READY or READY drops back to FAILED. The last one
        // clearing during ESTABLISH_VPN moves on to VPN_READY.
        if (vpnStatusMonitor.hasDisconnectReason()) {
            if (mState == ProgressState.VPN_READY || mState == ProgressState.READY) {
                setState(ProgressState.FAILED);
            }
        } else if (mState == ProgressState.ESTABLISH_VPN) {
            setState(ProgressState.VPN_READY);
        }
    }

    @Override
    public void onAdDisplayed(AdContainer adContainer, NativeAd nativeAd, int remainingCount) {
        Analytics.track(AnalyticsEvent.ULTRA_APP_SPLASH_AD_DISPLAYED, AdManager.toAnalyticsParams(nativeAd));
    }

    @Override
    public void onAdFailed() {
        showWebAppCardOrFallback();
    }

    /**
     * Once an ad is taken the listener is removed so later loads cannot replace it; if none is
     * available the activity keeps listening.
     */
    @Override
    public void onAdLoaded() {
        NativeAd nativeAd = mAdManager.takeAd(2);
        if (nativeAd != null) {
            setAd(nativeAd);
            mAdManager.removeListener(this);
        }
    }

    /**
     * Only records the tap; onResume acts on it when the user returns.
     */
    @Override
    public void onAdClicked(AdContainer adContainer, NativeAd nativeAd, int remainingCount) {
        mAdClicked = true;
        Analytics.track(AnalyticsEvent.ULTRA_APP_SPLASH_AD_CLICKED, AdManager.toAnalyticsParams(nativeAd));
    }
}
