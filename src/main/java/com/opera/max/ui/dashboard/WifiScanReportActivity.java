/*
 * Shows a Wi-Fi scan report in two phases. While loading is true, onResume starts a device scan
 * and a step-by-step progress animation; when that animation ends without being cancelled, the
 * result cards are built and slide in as the progress view fades out, loading becomes false, and
 * the title and scan-again menu update. Cards that are CardHost instances are tracked in cards and
 * follow the activity's resume, pause and destroy calls, and requestCardRemoval takes one out with
 * an animated transition. Connectivity and plan listeners keep the Wi-Fi metadata card and the
 * menu in step with network and plan state.
 */
package com.opera.max.ui.dashboard;

import com.opera.max.global.R;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.ui.listeners.BaseActivity;
import app.ui.listeners.WifiScanReportListener;
import app.ui.ActivityUtils;

import com.opera.max.ui.grace.ResultProgressView;
import com.opera.max.ui.grace.WiFiSummaryCard;
import com.opera.max.ui.v2.cards.CardHost;
import com.opera.max.ui.v2.cards.CardListener;
import com.opera.max.ui.v2.cards.CardScreen;
import com.opera.max.ui.v2.cards.DnsProviderCardSmall;
import com.opera.max.ui.v2.cards.PermissionResultCallback;
import com.opera.max.ui.v2.cards.ResultCallback;
import com.opera.max.ui.v2.cards.SettingsCard;
import com.opera.max.ui.v2.cards.WifiConnectedDevicesCard;
import com.opera.max.ui.v2.cards.WifiHistoryCard;
import com.opera.max.ui.v2.cards.WifiMetadataCard;
import com.opera.max.util.DrawableHelper;
import com.opera.max.util.FeatureFlags;
import com.opera.max.vpn.SystemDnsMonitor;
import com.opera.max.web.AuthTypes;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.PlanManager;
import com.opera.max.web.WifiDeviceScanner;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import app.dns.DnsManager;

import java.util.ArrayList;
import java.util.List;

public class WifiScanReportActivity extends BaseActivity implements CardListener, ResultCallback, PermissionResultCallback {

    private ResultProgressView progressView;
    private View resultContainer;
    private ViewGroup cardContainer;

    private final List<CardHost> cards = new ArrayList<>();
    private WifiMetadataCard wifiMetadataCard;
    /**
     * Last known Wi-Fi state; set in onCreate and changed by connectivityListener only when it
     * differs.
     */
    private boolean wifiConnected;
    /**
     * True between onResume and onPause; decides whether cards added or removed now also get
     * onResume or onPause.
     */
    private boolean resumed;
    /**
     * True until the first progress animation ends uncancelled; it hides the menu, picks the
     * title, and makes each onResume restart the scan and the animation.
     */
    private boolean loading = true;
    /**
     * Menu state read by onCreateOptionsMenu and changed only through updateMenuVisibility.
     */
    private boolean scanMenuVisible;

    private final ConnectivityMonitor.NetworkListener connectivityListener = new ConnectivityMonitor.NetworkListener() {
        @Override
        public void onNetworkChanged(NetworkInfo info) {
            // The metadata card is updated only on a real change, with an animated transition only
            // while resumed; the menu is rechecked on every network event.
            boolean network = ConnectivityMonitor.getInstance(WifiScanReportActivity.this).isWifiConnected();
            if (wifiConnected != network) {
                wifiConnected = network;
                updateWifiCard(resumed);
            }
            updateMenuVisibility();
        }
    };

    private final PlanManager.PlanListener vpnStateListener = new WifiScanReportListener(this);

    /**
     * Static hook that lets code outside the activity re-run updateMenuVisibility.
     */
    public static void requestMenuUpdate(WifiScanReportActivity activity) { activity.updateMenuVisibility(); }

    private void addCards(List<View> cardViews) {
        // A null or empty list adds nothing.
        if (cardViews == null || cardViews.isEmpty()) {
            return;
        }

        int cardPadding = getResources().getDimensionPixelSize(R.dimen.cardSpacing);

        for (View cardView : cardViews) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = cardPadding;
            cardContainer.addView(cardView, params);

            // Plain views are only laid out; CardHost cards are also tracked and hosted, and
            // resumed at once if the activity is already resumed, so they match its lifecycle.
            if (cardView instanceof CardHost) {
                CardHost container = (CardHost) cardView;
                cards.add(container);

                container.setHost(this);
                if (resumed) {
                    container.onResume();
                }
            }
        }
    }

    private void cancelProgressAnimation() {
        Animator animator = progressView.getProgressAnimation();
        // Cancelling makes the end listener below skip building results; loading stays true, so
        // the next onResume starts the scan over.
        animator.cancel();
    }

    private void startProgressAnimation() {
        Animator animator = progressView.getProgressAnimation();
        // Each start adds a listener with its own cancelled flag, and it removes itself in
        // onAnimationEnd, which Animator also calls after a cancel.
        animator.addListener(new AnimatorListenerAdapter() {
            boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    // The cards are built while resultContainer is still INVISIBLE and then
                    // revealed together.
                    buildResultCards();

                    DecelerateInterpolator interpolator = new DecelerateInterpolator();
                    // The progress view shrinks to half size and fades out over 800 ms while the
                    // results rise from one container height below into place with the same
                    // interpolator.
                    progressView.animate()
                            .setDuration(800)
                            .scaleX(0.5f)
                            .scaleY(0.5f)
                            .alpha(0)
                            .setInterpolator(interpolator)
                            .start();

                    resultContainer.setVisibility(View.VISIBLE);
                    resultContainer.setAlpha(0f);
                    // This works because onCreate made the container INVISIBLE rather than GONE,
                    // so it is laid out and has a height.
                    resultContainer.setTranslationY(resultContainer.getHeight());
                    resultContainer.animate()
                            .alpha(1.0f)
                            .setDuration(800)
                            .translationY(0)
                            .setInterpolator(interpolator)
                            .start();

                    // Leaving the loading phase lets the menu appear and switches the title to the
                    // done text.
                    loading = false;
                    updateMenuVisibility();
                    updateTitle();
                }
                animation.removeListener(this);
            }
        });
        // Waits 300 ms before the animation starts.
        animator.setStartDelay(300);

        animator.start();
    }

    private boolean removeCardView(View cardView) {
        int cardViewIndex = cardContainer.indexOfChild(cardView);
        // A view that is not in cardContainer is left alone and reported with false.
        if (cardViewIndex == -1) {
            return false;
        }

        boolean fromList = cardView instanceof CardHost;
        if (fromList) {
            CardHost controller = (CardHost) cardView;
            // Paused before removal only if it was resumed, keeping its pause and resume calls
            // paired.
            if (resumed) {
                controller.onPause();
            }
        }

        // Begins a delayed transition with the default transition so the removal below animates.
        onResult((Transition) null);
        cardContainer.removeView(cardView);

        if (fromList) {
            CardHost controller = (CardHost) cardView;
            controller.onDestroy();
            // Removed from cards after onDestroy so later lifecycle loops skip it.
            cards.remove(cardView);
        }

        return true;
    }

    /**
     * Builds the cards that show the results of the scan while the result container is still
     * hidden; they are brought into view by the transition that follows.
     */
    private void buildResultCards() {
        wifiMetadataCard = new WifiMetadataCard(this);
        wifiMetadataCard.setPlacement(CardScreen.WiFiScanResult);

        DnsProviderCardSmall dnsProviderCard = null;
        // The DNS provider card appears only in full builds when no DNS server is selected and the
        // system DNS monitor is inactive.
        if (FeatureFlags.isFullBuild()
                && DnsManager.getInstance().getSelectedServer() == null
                && !SystemDnsMonitor.getInstance().isActive()) {

            dnsProviderCard = new DnsProviderCardSmall(this);
            dnsProviderCard.setPlacement(CardScreen.WiFiScanResult);
        }

        SettingsCard settingsCard = null;
        // The settings card needs UDS off and either a non-OEM build or no network connection.
        if ((!FeatureFlags.getInstance().isOemBuild()
                || !UiUtils.isNetworkConnected(this))
                && !FeatureFlags.getInstance().isUdsEnabled()) {
            settingsCard = new SettingsCard(this);
        }

        // Fixed order: summary, connected devices, metadata, history, then the optional DNS and
        // settings cards; six slots cover the case where both are added.
        List<View> cards = new ArrayList<>(6);
        cards.add(new WiFiSummaryCard(this));
        cards.add(new WifiConnectedDevicesCard(this));
        cards.add(wifiMetadataCard);
        cards.add(new WifiHistoryCard(this));

        if (dnsProviderCard != null) {
            cards.add(dnsProviderCard);
        }

        if (settingsCard != null) {
            cards.add(settingsCard);
        }

        addCards(cards);
    }

    private void setupProgressView() {

        Drawable[] imageDrawables = new Drawable[] {
                DrawableHelper.getTintedDrawable(this, R.drawable.iconStep1,
                        R.dimen.progressIconSize, R.color.progressIconTint),
                DrawableHelper.getTintedDrawable(this, R.drawable.iconStep2,
                        R.dimen.progressIconSize, R.color.progressIconTint),
                DrawableHelper.getTintedDrawable(this, R.drawable.iconStep3,
                        R.dimen.progressIconSize, R.color.progressIconTint)
        };
        String[] labels = new String[] {
                getString(R.string.wifiScanTitle),
                getString(R.string.wifiScanStepTwo),
                getString(R.string.wifiScanStepThree)
        };

        progressView.setContent(imageDrawables, labels);
        progressView.setDurations(2100, 800);
    }

    public static void start(Context context) {
        ActivityUtils.startActivityWithExitTransition(context,
                new Intent(context, WifiScanReportActivity.class));
    }

    private void updateMenuVisibility() {
        // The scan-again item shows only after loading, for premium or freemium plans, and while
        // Wi-Fi is connected; invalidateOptionsMenu runs only on a change and rebuilds the menu
        // through onCreateOptionsMenu.
        boolean visible = !loading &&
                PlanManager.getInstance().isPremiumOrFreemium() &&
                ConnectivityMonitor.getInstance(this).isWifiConnected();

        if (scanMenuVisible != visible) {
            scanMenuVisible = visible;
            invalidateOptionsMenu();
        }
    }

    private void updateTitle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            int titleRes = loading ? R.string.wifiScanTitle : R.string.wifiScanDoneTitle;
            String title = getString(titleRes);
            actionBar.setTitle(title);
        }
    }

    private void updateWifiCard(boolean clearCardSelection) {
        // Before buildResultCards runs there is no metadata card, so network changes during
        // loading only affect the menu.
        if (wifiMetadataCard != null) {
            if (clearCardSelection) {
                onResult((Transition) null);
            }

            // The card is hidden without Wi-Fi and refreshed each time this runs with Wi-Fi
            // connected.
            wifiMetadataCard.setVisibility(wifiConnected ? View.VISIBLE : View.GONE);
            if (wifiConnected) {
                wifiMetadataCard.refresh();
            }
        }
    }

    @Override
    public void onResult(Transition provider) {
        // Guards calls made before onCreate has found the container; a null provider makes
        // TransitionManager use its default transition.
        if (cardContainer != null) {
            TransitionManager.beginDelayedTransition(cardContainer, provider);
        }
    }

    @Override
    public void finish() {
        super.finish();
        ActivityUtils.overrideEnterTransition(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_wifi_scan_report);

        progressView = (ResultProgressView) findViewById(R.id.scanProgress);

        resultContainer = findViewById(R.id.scanResults);
        resultContainer.setVisibility(View.INVISIBLE);

        cardContainer = (ViewGroup) findViewById(R.id.cardContainer);

        setupProgressView();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        UiUtils.setupOptionalToolbar(this, toolbar, true);
        updateTitle();

        // The initial Wi-Fi state is read before the listener is added, so later callbacks compare
        // against it.
        wifiConnected = ConnectivityMonitor.getInstance(this).isWifiConnected();
        ConnectivityMonitor.getInstance(this).addListener(connectivityListener);

        // Record that we (now) show the WiFi result screen
        UiTracker.getInstance().recordShown(UiTracker.TrackedCard.WIFI_RESULT_SCREEN);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With the menu hidden nothing is inflated; otherwise the scan-again icon is tinted and
        // matched to the current layout direction before it is set.
        if (scanMenuVisible) {
            super.onCreateOptionsMenu(menu);

            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.menuWifiScanReport, menu);

            MenuItem refreshItem = menu.findItem(R.id.scanAgain);
            if (refreshItem != null) {
                Drawable icon = DrawableHelper.getTintedDrawable(this,
                        R.drawable.iconMenuScan,
                        R.dimen.menuIconSize,
                        R.color.menuIconTint);
                if (icon != null) {
                    androidx.core.graphics.drawable.DrawableCompat.setLayoutDirection(icon,
                            getResources().getConfiguration().getLayoutDirection());
                    refreshItem.setIcon(icon);
                }
            }

            return true;
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ConnectivityMonitor.getInstance(this).removeListener(connectivityListener);

        // Ends pending transitions on the container before the cards are destroyed.
        if (cardContainer != null) {
            TransitionManager.endTransitions(cardContainer);
        }

        for (CardHost controller: cards) {
            controller.onDestroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else if (itemId == R.id.scanAgain) {
            // Repeat the scan
            WifiDeviceScanner.getInstance(this).startScan();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        resumed = false;

        // Stops the progress animation if a scan is still showing; see cancelProgressAnimation.
        cancelProgressAnimation();

        for (CardHost controller: cards) {
            controller.onPause();
        }

        // The plan listener is registered only while resumed; onResume adds it back.
        PlanManager.getInstance().removePlanListener(vpnStateListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results of requests started by onResult(String[], int) go on to AuthTypes with this
        // activity as the callback.
        AuthTypes.onRequestPermissionsResult(this, requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        resumed = true;

        // Only the loading phase restarts the scan and the animation; once results are shown,
        // resuming just resumes the cards.
        if (loading) {
            WifiDeviceScanner.getInstance(this).startScan();
            startProgressAnimation();
        }

        for (CardHost controller: cards) {
            controller.onResume();
        }

        PlanManager.getInstance().addPlanListener(vpnStateListener);
        // Rechecks the menu because plan or network state may have changed while paused.
        updateMenuVisibility();
    }

    @Override
    public void requestCardRemoval(View cardView) {
        removeCardView(cardView);
    }

    @Override
    public void onResult(String[] permissions, int requestCode) {
        // Requests the permissions; the answer comes back through onRequestPermissionsResult.
        androidx.core.app.ActivityCompat.requestPermissions(this, permissions, requestCode);
    }
}
