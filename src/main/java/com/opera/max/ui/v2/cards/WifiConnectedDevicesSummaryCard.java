/*
 * A dashboard card that summarizes the devices found on the current Wi-Fi network, or explains
 * what stops it from doing so. refresh() picks one of four states in priority order, starts a
 * device scan when it enters ShowData, reads the scanner's device counts, switches the scan
 * animation on or off, and re-renders only when the state or a count changed. updateViews() and
 * clickListener both branch on the same state, so the text, the button and the click action stay
 * in step. onResume registers four listeners whose events lead back to refresh(), and onPause
 * removes them and stops the animation.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import app.ui.StringUtils;

import com.opera.max.BoostApplication;
import com.opera.max.ui.dashboard.PremiumActivity;
import com.opera.max.ui.dashboard.ReportActivity.ReportParams;
import com.opera.max.ui.dashboard.WifiConnectedDevicesActivity;
import com.opera.max.ui.v2.cards.CardRegistry.CardCategory;
import com.opera.max.ui.v2.cards.CardRegistry.CardContext;
import com.opera.max.ui.v2.cards.CardRegistry.CardItem;
import com.opera.max.ui.v2.cards.CardRegistry.CardRuleBase;
import com.opera.max.ui.v2.cards.CardRegistry.CardState;
import app.resources.ColorRes;
import app.resources.DimenRes;
import resources.DrawableRes;
import resources.PluralsRes;
import app.resources.ResourceIds;
import res.ViewIds;
import com.opera.max.ui.v2.cards.CardFactory.BaseCardProvider;
import com.opera.max.ui.v2.cards.CardFactory.CardId;
import com.opera.max.ui.v2.cards.CardFactory.CardProvider;
import com.opera.max.util.DrawableHelper;
import com.opera.max.util.TextUtil;
import com.opera.max.web.AlertManager;
import com.opera.max.web.AuthTypes;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.NotificationActions;
import com.opera.max.web.PlanManager;
import com.opera.max.web.WifiDeviceScanner;

import java.util.Arrays;
import java.util.List;

public final class WifiConnectedDevicesSummaryCard extends BaseCard implements CardHost {
    /**
     * Resolved once in setupViews; colors the device counts, while highlightColor colors the
     * network name inside the message.
     */
    private int accentColor;
    private int highlightColor;
    /**
     * Mirrors whether clickListener is currently attached, so setClickEnabled can skip calls that
     * would change nothing.
     */
    private boolean clickEnabled;
    /**
     * Known-vendor devices with the self device removed, or -1 while a scan runs and none has been
     * found yet; starts at 0.
     */
    private int deviceCount;
    private int otherDeviceCount;
    private WifiDeviceScanner dataManager;
    /**
     * Null until the first refresh(), so that first call always counts as a change and renders the
     * views.
     */
    private ConnectionState state;
    /**
     * When false, the ShowData state hides the details button and clicks do nothing.
     */
    private boolean defaultClickable = true;
    private boolean animating;
    /**
     * True only between onResume and onPause; refresh() uses it so the scan animation never starts
     * while the card is paused.
     */
    private boolean resumed;
    /**
     * Set by setHost when the owner implements PermissionResultCallback, cleared in onDestroy, and
     * passed along with the location permission request.
     */
    private PermissionResultCallback callback;
    private ImageView animationView;
    private AnimatedVectorDrawableCompat animatedDrawable;

    /**
     * Listed in the order refresh() tests for them: a missing plan wins over a missing permission,
     * which wins over a missing Wi-Fi connection.
     */
    private static enum ConnectionState {
        NeedPremium,
        NeedPermission,
        NoWifi,
        ShowData,
    }

    /**
     * Kept through code shrinking; the single-Context constructor runs setupViews right after the
     * base card is built.
     */
    @Keep
    public WifiConnectedDevicesSummaryCard(Context context) {
        super(context);
        setupViews();
    }

    /**
     * The animation view and drawable are set up before refresh(), because refresh() may call
     * updateAnimation, which uses both.
     */
    private void setupViews() {
        Context context = getContext();
        accentColor = ContextCompat.getColor(context, ColorRes.accent);
        highlightColor = ContextCompat.getColor(context, ColorRes.highlight);

        dataManager = WifiDeviceScanner.getInstance(context);

        iconView.setImageResource(DrawableRes.wifiDevicesIcon);
        setIconTint(ColorRes.accent);

        animationView = findViewById(ViewIds.animation);
        int animationPadding = context.getResources().getDimensionPixelSize(DimenRes.animationPadding);
        animationView.setPadding(animationPadding, 0, animationPadding, 0);

        // create() can return null; updateAnimation then does nothing, so the card works without
        // the animation.
        animatedDrawable = AnimatedVectorDrawableCompat.create(context, DrawableRes.scanAnimation);
        if (animatedDrawable != null) {
            DrawableCompat.setTint(
                    animatedDrawable,
                    ContextCompat.getColor(context, ColorRes.accent));
            animationView.setImageDrawable(animatedDrawable);
            animationView.setVisibility(View.INVISIBLE);
        }
        // resumed is still false here, so this first pass picks the state and renders the views
        // but never starts the animation.
        refresh();
    }

    @Override
    public void onDestroy() {
        callback = null;
    }

    /**
     * resumed is cleared first; the animation is stopped directly here because refresh() is not
     * called on pause.
     */
    @Override
    public void onPause() {
        resumed = false;
        AlertManager.getInstance(getContext()).removeListener(wifiListener);
        dataManager.removeListener(dataListener);
        PlanManager.getInstance().removePlanListener(stateListener);
        ConnectivityMonitor.getInstance(getContext()).removeListener(connectivityListener);
        if (animating) {
            animating = false;
            updateAnimation();
        }
    }

    /**
     * resumed is set before refresh() so that a scan already running starts the animation at once.
     */
    @Override
    public void onResume() {
        resumed = true;
        ConnectivityMonitor.getInstance(getContext()).addListener(connectivityListener);
        PlanManager.getInstance().addPlanListener(stateListener);
        dataManager.addListener(dataListener);
        AlertManager.getInstance(getContext()).addListener(wifiListener);
        refresh();
    }

    /**
     * Re-renders only on a real change; the flag controls the ShowData button and the click
     * action.
     */
    public void setDefaultClickable(boolean clickable) {
        if (defaultClickable != clickable) {
            defaultClickable = clickable;
            updateViews();
        }
    }

    /**
     * Enabling attaches clickListener through the primary-button helper; disabling clears the
     * card's own click listener and makes the card unclickable.
     */
    private void setClickEnabled(boolean enabled) {
        if (enabled != clickEnabled) {
            clickEnabled = enabled;
            if (clickEnabled)
                setPrimaryButtonOnClickListener(clickListener);
            else
                setOnClickListener(null);
            setClickable(clickEnabled);
        }
    }

    /**
     * Does nothing when the animated drawable could not be created.
     */
    private void updateAnimation() {
        if (animatedDrawable != null) {
            if (animating) {
                animatedDrawable.start();
                animationView.setVisibility(View.VISIBLE);
            } else {
                animationView.setVisibility(View.INVISIBLE);
                animatedDrawable.stop();
            }
        }
    }

    private void refresh() {
        ConnectionState newState;
        if (!PlanManager.getInstance().isPremiumOrFreemium())
            newState = ConnectionState.NeedPremium;
        else if (!AuthTypes.isLocationAvailable())
            newState = ConnectionState.NeedPermission;
        else if (!isWifiConnected())
            newState = ConnectionState.NoWifi;
        else
            newState = ConnectionState.ShowData;

        // A scan is started only on the transition into ShowData, not on every refresh.
        boolean update = state != newState;
        if (update) {
            state = newState;
            if (state == ConnectionState.ShowData)
                dataManager.startScan();
        }

        // Stays false outside ShowData, so leaving that state stops a running animation.
        boolean needAnimation = false;
        if (state == ConnectionState.ShowData) {
            // A null list counts as 0 devices.
            List devices = WifiDeviceScanner.removeSelfDevice(dataManager.getKnownVendorDevices());
            int count = devices != null ? devices.size() : 0;
            // Example: scanning while resumed with 0 known devices gives count -1 and turns the
            // animation on; when the scan ends with 3 devices, count becomes 3, the animation
            // stops and the views update.
            if (dataManager.isScanning()) {
                needAnimation = resumed;
                // -1 marks a scan still running with no devices found yet
                if (count == 0)
                    count = -1;
            }
            if (deviceCount != count) {
                deviceCount = count;
                update = true;
            }

            List other = dataManager.getUnknownVendorDevices();
            count = other != null ? other.size() : 0;
            if (count != otherDeviceCount) {
                otherDeviceCount = count;
                update = true;
            }
        }
        // Only a real change touches the drawable, so repeated progress events do not restart the
        // animation.
        if (animating != needAnimation) {
            animating = needAnimation;
            updateAnimation();
        }

        // Views are rebuilt only when the state or a count changed, so progress events that leave
        // the counts the same render nothing.
        if (update)
            updateViews();
    }

    /**
     * Uses the application context, so it needs no instance and can be static.
     */
    private static boolean isWifiConnected() {
        return ConnectivityMonitor.getInstance(BoostApplication.getAppContext()).isWifiConnected();
    }

    /**
     * The NetworkInfo argument is not read; every check in refresh() is simply run again.
     */
    private void onNetworkChanged(NetworkInfo networkInfo) {
        refresh();
    }

    private void updateViews() {
        final Context context = getContext();

        if (state == ConnectionState.NeedPremium)
            showRibbon(ResourceIds.premiumRibbon);
        else
            hideRibbon();

        if (state == ConnectionState.NeedPremium) {
            titleView.setText(ResourceIds.wifiDevicesTitle);
            messageView.setText(ResourceIds.wifiDevicesPremiumMessage);
            primaryButton.setVisibility(View.VISIBLE);
            applyPrimaryButtonStyle();
            primaryButton.setText(ResourceIds.premiumButton);
            setClickEnabled(true);
        } else if (state == ConnectionState.NeedPermission) {
            // Two non-breaking spaces follow the title, and the span below turns the last one into
            // the tinted permission icon, so the icon stays on the title's line.
            SpannableStringBuilder builder = new SpannableStringBuilder(context.getString(ResourceIds.wifiDevicesTitle));
            builder.append("\u00A0\u00A0");
            Drawable drawable = DrawableHelper.getTintedDrawable(context, DrawableRes.permissionIcon, DimenRes.titleIconSize, ColorRes.titleIcon);
            builder.setSpan(new TextUtil.TintedImageSpan(context, drawable, DynamicDrawableSpan.ALIGN_BASELINE), builder.length() - 1, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleView.setText(builder);
            messageView.setText(ResourceIds.permissionMessage);
            primaryButton.setVisibility(View.VISIBLE);
            applyPrimaryButtonStyle();
            primaryButton.setText(ResourceIds.permissionButton);
            setClickEnabled(true);
        } else if (state == ConnectionState.NoWifi) {
            titleView.setText(ResourceIds.noWifiTitle);
            messageView.setText(ResourceIds.noWifiMessage);
            primaryButton.setVisibility(View.GONE);
            setClickEnabled(false);
        } else if (state == ConnectionState.ShowData) {

            AuthTypes currentHost = AuthTypes.getInstance();
            String ssid = currentHost.getSsid();
            // Without an SSID the no-Wi-Fi title is shown instead; the message later reuses
            // whatever title was set here.
            if (ssid == null)
                titleView.setText(ResourceIds.noWifiTitle);
            else
                titleView.setText(ssid);

            String wifiInfoName = null;
            WifiInfo info = currentHost.getConnectionInfo();
            if (info != null)
                wifiInfoName = AuthTypes.getIpAddress(info);

            // When an IP address is known it comes first, followed by a blank line at half size
            // that spaces it from the device text.
            SpannableStringBuilder builder = new SpannableStringBuilder();

            if (!StringUtils.isEmpty(wifiInfoName)) {
                builder.append(wifiInfoName).append("\n").append("\n", new RelativeSizeSpan(0.5f), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // A negative count means scanning with nothing found yet, so the scanning text
            // replaces the count sentence.
            if (deviceCount < 0)
                builder.append(context.getString(ResourceIds.scanningMessage));
            else {
                // The plural form is chosen by deviceCount; %1$d becomes the formatted count in
                // accentColor, and %2$s becomes the title text (SSID or fallback) in
                // highlightColor.
                SpannableStringBuilder message = new SpannableStringBuilder(getResources().getQuantityString(PluralsRes.connectedDevices, deviceCount));

                StringUtils.replacePlaceholder(
                        message, "%1$d", StringUtils.formatCount(deviceCount),
                        new ForegroundColorSpan(accentColor));

                StringUtils.replacePlaceholder(
                        message, "%2$s", titleView.getText(),
                        new ForegroundColorSpan(highlightColor));

                // A trailing colon is dropped and a period added unless one is already there, so
                // text ending in "X:" becomes "X." and "X." stays unchanged.
                if (message.length() > 0 && message.charAt(message.length() - 1) == ':')
                    message.delete(message.length() - 1, message.length());

                if (message.length() > 0 && message.charAt(message.length() - 1) != '.')
                    message.append('.');

                builder.append(message);

                // The unknown-vendor sentence is added after a space only when at least one such
                // device exists.
                if (otherDeviceCount > 0) {
                    message = new SpannableStringBuilder(getResources().getQuantityString(PluralsRes.otherDevices, otherDeviceCount));
                    StringUtils.replacePlaceholder(
                            message, "%d", StringUtils.formatCount(otherDeviceCount),
                            new ForegroundColorSpan(accentColor));
                    builder.append(" ").append(message);
                }
            }
            messageView.setText(builder);

            // Clicks are enabled together with the visible details button, so the card is never
            // clickable without it.
            if (defaultClickable) {
                primaryButton.setVisibility(View.VISIBLE);
                resetPrimaryButtonStyle();
                primaryButton.setText(ResourceIds.detailsButton);
                setClickEnabled(true);
            } else {
                primaryButton.setVisibility(View.GONE);
                setClickEnabled(false);
            }
        }
    }

    /**
     * Both listener objects are built with this card and are added and removed in onResume and
     * onPause.
     */
    private final PlanManager.PlanListener stateListener = new WifiSummaryListener(this);

    private final ConnectivityMonitor.NetworkListener connectivityListener = new WifiDevicesListener(this);

    /**
     * Scan events and progress updates both re-run refresh(), which reads the counts and the
     * scanning flag again.
     */
    private final WifiDeviceScanner.ScanListener dataListener = new WifiDeviceScanner.ScanListener() {
        @Override
        public void onEvent(WifiDeviceScanner.ScanEvent scanEvent) {
            refresh();
        }

        @Override
        public void onProgress(WifiDeviceScanner.ScanProgress scanProgress) {
            refresh();
        }
    };

    /**
     * Connected and SSIDUpdated alerts and state changes trigger refresh(); stop, selection and
     * dismiss are passed to NotificationActions.
     */
    private final AlertManager.AlertListener wifiListener = new AlertManager.AlertListener() {
        @Override
        public void onAlert(AlertManager.AlertEvent event) {
            if (event == AlertManager.AlertEvent.Connected || event == AlertManager.AlertEvent.SSIDUpdated)
                refresh();
        }

        @Override
        public void onStop() {
            NotificationActions.handleStop(this);
        }

        @Override
        public void onSelection(AuthTypes.HostState currentHost, String ssid, boolean addToAuthorized) {
            NotificationActions.handleSelection(this, currentHost, ssid, addToAuthorized);
        }

        @Override
        public void onStateChanged() {
            refresh();
        }

        @Override
        public void onDismiss() {
            NotificationActions.handleDismiss(this);
        }

    };

    /**
     * Branches on the current state when clicked; NoWifi does nothing, and ShowData opens the
     * details only while defaultClickable is true.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Context context = v.getContext();
            if (state == ConnectionState.NeedPremium)
                PremiumActivity.start(context);
            else if (state == ConnectionState.NeedPermission)
                AuthTypes.requestLocationPermission(context, callback);
            else if (state == ConnectionState.ShowData) {
                if (defaultClickable)
                    WifiConnectedDevicesActivity.launch(context);
            }
        }
    };

    /**
     * Always reports priority -1 and files the card under the WiFiDeviceScanner category.
     */
    public static CardItem cardDescriptor = new CardRuleBase(WifiConnectedDevicesSummaryCard.class) {
        @Override
        public int getPriority(Context context, CardState record, CardContext cardContext) {
            return -1;
        }

        @Override
        public CardCategory getCategory() {
            return CardCategory.WiFiDeviceScanner;
        }
    };

    /**
     * Weight is always 0, and the WifiConnectedDevices and WifiMetadata cards are listed as
     * excluded whatever the report parameters are.
     */
    public static CardProvider reportDescriptor = new BaseCardProvider(WifiConnectedDevicesSummaryCard.class) {
        @Override
        public float getWeight(Context context, ReportParams reportParams) {
            return 0;
        }

        @Override
        public List<CardId> getExcludedCards(ReportParams reportParams) {
            return Arrays.asList(CardId.WifiConnectedDevices, CardId.WifiMetadata);
        }
    };

    @Override
    public void setHost(Object owner) {
        if (owner instanceof PermissionResultCallback)
            this.callback = (PermissionResultCallback) owner;
    }

    /**
     * Static entry points that run the private refresh() and onNetworkChanged on the given card.
     */
    public static void notifyRefresh(WifiConnectedDevicesSummaryCard card) {
        card.refresh();
    }

    public static void notifyNetworkChanged(WifiConnectedDevicesSummaryCard card, NetworkInfo networkInfo) {
        card.onNetworkChanged(networkInfo);
    }
}
