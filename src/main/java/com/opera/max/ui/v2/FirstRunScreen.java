/*
 * Runs the first-run connection screen, which shows a cloud image, a title, a message and a retry
 * button for one of four states: connecting, network error, server error or geo-IP blocked.
 * launchIfNeeded starts it with a bitmask of connection tasks when setup work is needed, while the
 * show* methods start it marked first in line with a chosen state. In the connecting state, a
 * screen not marked first in line registers a listener with ConnectionTasks. Success goes through
 * proceedToApp to the main activity, and failure goes through handleError, which reports to
 * analytics and picks an error state or the device-blocked dialog. The static firstRunCompleted
 * flag, set on proceeding, is shared by all instances and stops later launchIfNeeded calls from
 * adding the first-run bits.
 */
package com.opera.max.ui.v2;

import com.opera.max.ui.dashboard.AppSettings;
import app.ui.listeners.BaseActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import analytics.AnalyticsParam;
import analytics.AnalyticsParam.ErrorType;
import com.opera.max.global.R;
import com.opera.max.ui.v2.dialogs.DialogDeviceBlockedActivity;
import com.opera.max.util.ServerConnection.GeoIpBlockedException;
import com.opera.max.util.ServerConnection.IMEIBlockedException;
import com.opera.max.util.ServerConnection.HTTPException;
import com.opera.max.util.ServerConnection.ServerResponseException;
import com.opera.max.web.ConnectionListener;
import com.opera.max.web.ConnectionTasks;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.FirstConnectionManager;
import com.opera.max.web.PreinstallHandler;
import com.opera.max.web.PreinstallHandler.OemBranding;
import com.opera.max.web.ReportIntents;
import com.opera.max.web.VpnStateManager;

import java.util.HashMap;
import java.util.Map;

public class FirstRunScreen extends BaseActivity {

    /**
     * Resolved once in onCreate. The network and server error titles reuse the connecting title,
     * so OEM branding of that title carries over to them.
     */
    private String connectingTitle;
    private String networkErrorTitle;
    private String serverErrorTitle;
    private String geoIpBlockedTitle;
    private String connectingMessage;
    private String networkErrorMessage;
    private String serverErrorMessage;
    private String geoIpBlockedMessage;

    private View buttonsLayout;
    private ImageView cloudImage;
    private ImageView mainImage;
    private TextView messageView;
    private TextView titleView;

    private ConnectionTasks connectionTasks;
    private ConnectivityManager connectivityManager;
    /**
     * Read from the intent in onCreate. When true, the screen only displays a state and never
     * registers with the connection tasks, so nothing moves it on to the app.
     */
    boolean firstInLine;

    /**
     * Process-wide, so it resets when the process restarts and holds across screen instances until
     * then.
     */
    private static boolean firstRunCompleted = false;

    private static final String SCREEN_EXTRA = "screen.extra";
    private static final String FIRST_IN_LINE_EXTRA = "first.in.line.extra";
    private static final String CONNECTION_TASKS_EXTRA = "connection.tasks";
    private static final String PRESERVED_EXTRAS = "preserved.extras";

    /**
     * Static bridge that lets the nested static listener classes reach a private instance method
     * of a given screen.
     */
    static void showState(FirstRunScreen screen, ScreenState state) {
        screen.applyState(state);
    }

    static void onConnectionError(FirstRunScreen screen, String progress, Exception e) {
        screen.handleError(progress, e);
    }

    public static void showConnecting(Context context) {
        launch(context, ScreenType.CONNECTING, false);
    }

    public static void showGeoIpBlocked(Context context) {
        launch(context, ScreenType.GEO_IP_BLOCKED, false);
    }

    public static void showNetworkError(Context context) {
        launch(context, ScreenType.NETWORK_ERROR, false);
    }

    public static void showServerError(Context context) {
        launch(context, ScreenType.SERVER_ERROR, false);
    }

    /**
     * The intent is always marked first in line through IntentExtras, and the screen type travels
     * as its enum ordinal.
     */
    private static void launch(Context context, ScreenType type, boolean firstInLine) {
        Intent intent = new Intent(context, FirstRunScreen.class);
        IntentExtras.setFirstInLine(intent);
        intent.putExtra(SCREEN_EXTRA, type.ordinal());
        intent.putExtra(FIRST_IN_LINE_EXTRA, firstInLine);
        context.startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        firstInLine = IntentExtras.isFirstInLine(getIntent());

        // Intents from the show* methods carry no task bitmask, so they build ConnectionTasks with
        // 0.
        connectionTasks = new ConnectionTasks(this,
                getIntent().getIntExtra(CONNECTION_TASKS_EXTRA, 0));

        // A screen not marked first in line closes before inflating its layout when the tasks
        // report pending work. The finish override still works here because connectionTasks is
        // already assigned.
        if (connectionTasks.hasPending() && !firstInLine) {
            finish();
            return;
        }

        connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        setContentView(R.layout.v2_first_run_screen);

        // OEM strings override the connecting title and message by key, falling back to the string
        // resources.
        OemBranding oemBranding = PreinstallHandler.getInstance(this).getBranding();
        if (oemBranding != null) {
            connectingTitle = oemBranding.getStringOrResource(this, "oem_branding_fre_connecting_title", R.string.v2_first_run_screen_title_connecting);
            connectingMessage = oemBranding.getStringOrResource(this, "oem_branding_fre_connecting_message", R.string.v2_first_run_screen_message_connecting);
        } else {
            connectingTitle = getResources().getString(R.string.v2_first_run_screen_title_connecting);
            connectingMessage = getResources().getString(R.string.v2_first_run_screen_message_connecting);
        }

        networkErrorTitle = connectingTitle;
        serverErrorTitle = connectingTitle;
        geoIpBlockedTitle = getResources().getString(R.string.v2_first_run_screen_title_geo_ip_blocked);

        networkErrorMessage = getResources().getString(R.string.v2_first_run_screen_message_network_error);
        serverErrorMessage = getResources().getString(R.string.v2_first_run_screen_message_server_error);
        geoIpBlockedMessage = getResources().getString(R.string.v2_first_run_screen_message_geo_ip_blocked);

        cloudImage = (ImageView)findViewById(R.id.v2_in_cloud);
        mainImage = (ImageView)findViewById(R.id.v2_main_image);
        messageView = (TextView)findViewById(R.id.v2_first_run_screen_message);
        titleView = (TextView)findViewById(R.id.v2_first_screen_title);
        buttonsLayout = findViewById(R.id.v2_first_screen_buttons_layout);

        View retryButton = findViewById(R.id.v2_first_screen_retry_button);
        retryButton.setOnClickListener(new RetryClickListener(this));

        // The OEM color fills the background and tints the cloud with SRC_ATOP, which keeps the
        // image's own alpha shape.
        if(oemBranding != null && oemBranding.getColor() != null){
            findViewById(R.id.v2_first_run_screen_background).setBackgroundColor(oemBranding.getColor().intValue());
            cloudImage.setColorFilter(oemBranding.getColor().intValue(), PorterDuff.Mode.SRC_ATOP);
        }

        if (!firstInLine) {
            applyState(ScreenState.CONNECTING);
        } else {
            Intent intent = getIntent();
            // A missing intent, a missing extra or an unknown ordinal all end in the connecting
            // state.
            int screenType = intent != null ?
                    intent.getIntExtra(SCREEN_EXTRA, ScreenType.CONNECTING.ordinal()) :
                    ScreenType.CONNECTING.ordinal();

            if (screenType == ScreenType.GEO_IP_BLOCKED.ordinal()) {
                applyState(ScreenState.GEO_IP_BLOCKED);
            } else if (screenType == ScreenType.NETWORK_ERROR.ordinal()) {
                applyState(ScreenState.NETWORK_ERROR);
            } else if (screenType == ScreenType.SERVER_ERROR.ordinal()) {
                applyState(ScreenState.SERVER_ERROR);
            } else {
                applyState(ScreenState.CONNECTING);
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish(). Since onDestroy also cancels, the tasks may be cancelled
        // twice.
        connectionTasks.cancel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        connectionTasks.cancel();
    }

    private boolean isNetworkConnected() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network (a null NetworkInfo) counts as disconnected.
        return networkInfo != null && networkInfo.isConnected();
    }

    private void applyState(ScreenState state) {

        // Before the UI changes, a connecting request without a network becomes a network error.
        // The recursion ends after one step because NETWORK_ERROR is not of the CONNECTING type.
        if (!firstInLine && state.getType() == ScreenType.CONNECTING && !isNetworkConnected()) {
            applyState(ScreenState.NETWORK_ERROR);
            return;
        }

        switch (state.getType()) {
            case CONNECTING: {
                mainImage.setImageResource(R.drawable.v2_cloud);
                cloudImage.setVisibility(View.VISIBLE);
                cloudImage.setImageResource(R.drawable.v2_animation_cloud);
                // The cast relies on the drawable just set being frame-based, and the animation
                // has to be started explicitly.
                AnimationDrawable animationDrawable = (AnimationDrawable)cloudImage.getDrawable();
                animationDrawable.start();
                messageView.setText(connectingMessage);
                titleView.setText(connectingTitle);
                buttonsLayout.setVisibility(View.GONE);
                if (!firstInLine) {
                    // When addListener returns false, the screen goes straight to the app instead
                    // of waiting for a callback.
                    if (!connectionTasks.addListener(connectionListener)) {
                        proceedToApp();
                    }
                }
                break;
            }
            case NETWORK_ERROR: {
                mainImage.setImageResource(R.drawable.v2_cloud);
                cloudImage.setVisibility(View.VISIBLE);
                cloudImage.setImageResource(R.drawable.v2_loading_static);
                messageView.setText(networkErrorMessage);
                titleView.setText(networkErrorTitle);
                // Only the two error states show the retry button; the geo-IP block state hides it
                // like connecting does.
                buttonsLayout.setVisibility(View.VISIBLE);
                break;
            }
            case SERVER_ERROR: {
                mainImage.setImageResource(R.drawable.v2_cloud);
                cloudImage.setVisibility(View.VISIBLE);
                cloudImage.setImageResource(R.drawable.v2_loading_static);
                messageView.setText(serverErrorMessage);
                titleView.setText(serverErrorTitle);
                buttonsLayout.setVisibility(View.VISIBLE);
                break;
            }
            case GEO_IP_BLOCKED: {
                mainImage.setImageResource(R.drawable.v2_cloud);
                cloudImage.setVisibility(View.VISIBLE);
                cloudImage.setImageResource(R.drawable.v2_disabled);
                messageView.setText(geoIpBlockedMessage);
                titleView.setText(geoIpBlockedTitle);
                buttonsLayout.setVisibility(View.GONE);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Closes this screen and then starts the blocked dialog from its context.
     */
    private void openDeviceBlocked() {
        finish();
        DialogDeviceBlockedActivity.launch(this);
    }

    final void proceedToApp() {
        // Set first, so any launchIfNeeded call from here on no longer adds the first-run bits.
        firstRunCompleted = true;

        finish();

        Intent mainIntent = ReportIntents.createMainIntent(this, false);

        Intent intent = getIntent();
        // Extras handed to launchIfNeeded are forwarded to the main intent, so the app still
        // receives what the original launch carried.
        if (intent != null && intent.hasExtra(PRESERVED_EXTRAS)) {
            mainIntent.putExtras(intent.getBundleExtra(PRESERVED_EXTRAS));
        }

        PreinstallHandler handler = PreinstallHandler.getInstance(this);
        // FIRST_RUN_EXPERIENCE_SHOWN is stored only when the preinstall branding is enabled or the
        // device is blocked. Otherwise only the static flag records completion.
        if (handler.isBrandingEnabled() || FirstConnectionManager.getInstance().isImeiBlocked()) {
            AppSettings.getInstance(this).setSetting(AppSettings.SettingKey.FIRST_RUN_EXPERIENCE_SHOWN, true);
        }

        startActivity(mainIntent);
    }

    /**
     * Returns true only when it started the screen. Bit 4 is set while the service is active. Bits
     * 3 are added when there is no network, wifi-only is on, or on the first run, unless the first
     * run already completed in this process. For example, an active service on the first run
     * gives 4 | 3 = 7. An inactive service with a network, after the first run and with wifi-only
     * off gives 0, and nothing starts.
     */
    public static boolean launchIfNeeded(Context context, Bundle preservedExtras) {
        // For example, with the VPN inactive, no network and the first run not completed in this
        // process, only 3 is set and the screen starts.
        int defaultTasks = 0;

        if (VpnStateManager.isVpnActive())
            defaultTasks |= 4;

        boolean fewLaunches =
                AppSettings.getInstance(context).isFirstRun();

        if ((!ConnectivityMonitor.getInstance(context).isConnected() || AppSettings.getInstance(context).wifiOnly.getValue()
                || fewLaunches) && !firstRunCompleted) {
            defaultTasks |= 3;
        }

        // Only a nonzero mask starts the screen, and the mask travels as CONNECTION_TASKS_EXTRA
        // for onCreate to rebuild ConnectionTasks.
        if (defaultTasks != 0) {
            Intent intent = new Intent(context, FirstRunScreen.class);
            intent.putExtra(CONNECTION_TASKS_EXTRA, defaultTasks);
            if (preservedExtras != null)
                intent.putExtra(PRESERVED_EXTRAS, preservedExtras);
            context.startActivity(intent);
            return true;
        }

        return false;
    }

    /**
     * Created once per instance during construction, so it already exists when onCreate reaches
     * applyState. Every registration passes this same object.
     */
    private final ConnectionListener connectionListener = new ConnectionStateListener(this);

    /**
     * Rethrows the exception to dispatch on its type. The specific server exceptions are caught
     * before ServerResponseException and the general catch. Anything else, including a null e (throw null
     * raises NullPointerException), is reported and shown as a network error. An IMEI block leaves
     * this screen for the blocked dialog.
     */
    private void handleError(String progress, Exception e) {
        try {
            throw e;
        } catch (IMEIBlockedException e1) {
            // For the three exception types that carry httpCode, the analytics meta is "HTTP CODE
            // " followed by that code. The other two cases use toString().
            reportProgress(progress, ErrorType.IMEI_BLOCKED, "HTTP CODE " + e1.httpCode);
            openDeviceBlocked();
        } catch (GeoIpBlockedException e1) {
            reportProgress(progress, ErrorType.GEO_IP_BLOCKED, "HTTP CODE " + e1.httpCode);
            applyState(ScreenState.GEO_IP_BLOCKED);
        } catch (HTTPException e1) {
            reportProgress(progress, ErrorType.SERVER_ERROR, "HTTP CODE " + e1.httpCode);
            applyState(ScreenState.SERVER_ERROR);
        } catch (ServerResponseException e1) {
            reportProgress(progress, ErrorType.SERVER_ERROR, e1.toString());
            applyState(ScreenState.SERVER_ERROR);
        } catch (Exception e2) {
            reportProgress(progress, ErrorType.NETWORK_ERROR, e2.toString());
            applyState(ScreenState.NETWORK_ERROR);
        }
    }

    /**
     * Builds one analytics event with the progress label and the error type's enum name.
     */
    private void reportProgress(String progress, ErrorType errorCode, String errorMeta) {
        Map<AnalyticsParam, String> report = new HashMap<>();
        report.put(AnalyticsParam.PROGRESS, progress);
        report.put(AnalyticsParam.ERROR_TYPE, errorCode.name());
        // A null meta leaves the key out rather than storing a null value.
        if (errorMeta != null)
            report.put(AnalyticsParam.ERROR_META, errorMeta);
        Analytics.track(AnalyticsEvent.FIRST_RUN_SCREEN_PROGRESS, report);
    }

    /** What the screen shows; it travels in the intent as its ordinal. */
    enum ScreenType {
        /**
         * Ordinals are written into intents, so reordering these constants changes what an
         * already-sent int means.
         */
        CONNECTING, NETWORK_ERROR, SERVER_ERROR, GEO_IP_BLOCKED
    }

    /** A state the screen is put in, by the type of what it shows. */
    enum ScreenState {
        /**
         * Each state maps to exactly one type, and applyState switches on that type.
         */
        CONNECTING(ScreenType.CONNECTING), NETWORK_ERROR(ScreenType.NETWORK_ERROR),
        SERVER_ERROR(ScreenType.SERVER_ERROR), GEO_IP_BLOCKED(ScreenType.GEO_IP_BLOCKED);

        private final ScreenType type;

        ScreenState(ScreenType type) {
            this.type = type;
        }

        ScreenType getType() {
            return type;
        }
    }

    /** Marks the intent of a screen shown first in line: by itself, not on the way to the app. */
    static final class IntentExtras {
        private static final String FIRST_IN_LINE = "com.opera.max.first.in.line";

        static void setFirstInLine(Intent intent) {
            intent.putExtra(FIRST_IN_LINE, true);
        }

        static boolean isFirstInLine(Intent intent) {
            // A null intent or a missing key reads as not first in line.
            return intent != null && intent.getBooleanExtra(FIRST_IN_LINE, false);
        }
    }

    /** Tries the connection again. */
    static final class RetryClickListener implements View.OnClickListener {
        private final FirstRunScreen screen;

        RetryClickListener(FirstRunScreen screen) {
            this.screen = screen;
        }

        @Override
        public void onClick(View v) {
            // Re-runs applyState(CONNECTING), which checks the network again and, when the screen
            // is not first in line, registers the listener again.
            showState(screen, ScreenState.CONNECTING);
        }
    }

    /** Opens the app once the connection is up, and shows what went wrong when an attempt fails. */
    static final class ConnectionStateListener implements ConnectionListener {
        private final FirstRunScreen screen;

        ConnectionStateListener(FirstRunScreen screen) {
            this.screen = screen;
        }

        @Override
        public void onConnected() {
            // Any connection success leaves this screen for the main activity.
            screen.proceedToApp();
        }

        @Override
        public void onError(String progress, Exception e) {
            // Routed through the static bridge into handleError, which picks the error state
            // shown.
            onConnectionError(screen, progress, e);
        }
    }
}
