/*
 * Tracks whether the device has completed its first successful server connection, and drives the
 * background task that attempts it. The constructor derives a pending flag from the persisted data
 * version. While that flag is pending, it enables the shared TaskState and registers an error
 * callback on its TaskHolder. Results arrive through onRequestFailed into handleResult: success
 * persists the version, clears the flag and unregisters; an IMEI block unregisters without
 * clearing; a geo-IP block turns on periodic geo-IP checks. Failures are reported to analytics,
 * tagged with the current state.
 */
package com.opera.max.web;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import analytics.AnalyticsParam;
import app.ui.BitUtils;
import com.opera.max.BoostApplication;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.util.Clock;
import com.opera.max.util.ServerConnection;
import com.opera.max.web.TaskHolder;
import com.opera.max.web.TaskState;

public class FirstConnectionManager {

    private final Context context;
    private final ConnectivityManager connectivityManager;

    private int stateFlags;

    private static final int STATE_FIRST_CONNECTION = 1;

    private boolean imeiBlocked;
    private boolean geoIpBlocked;

    private Exception lastException;

    private static FirstConnectionManager instance;

    /**
     * Held as a single instance so that removeCallback in completeSetup removes the same object
     * that registerConnectionListener added.
     */
    private final TaskHolder.ErrorCallback connectionListener = this::onRequestFailed;

    private FirstConnectionManager() {
        context = BoostApplication.getAppContext();
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        AppSettings settings = SettingsFacade.getSettings();

        // isOne(1) is always true, so only a stored pass version of 2 matters here; it marks the
        // data version as 1, which leaves the pending flag unset below and skips registration.
        if (settings.storedPassVersion.getValue() == 2 && isOne(1)) {
            settings.trsAndPassesDataVersion.setValue(1L);
        }

        // set state flags
        stateFlags = 0;
        if (settings.trsAndPassesDataVersion.getValue() != 1) {
            stateFlags |= STATE_FIRST_CONNECTION;
        }

        registerConnectionListener();
    }

    private void completeSetup(boolean setFirstConnectionFlag) {
        // Captured before any change so that the done event below fires only on a transition from
        // pending to done, not on repeat calls.
        boolean firstConnectionDone = isFirstConnectionDone();

        AppSettings settings = SettingsFacade.getSettings();

        // remove first connection listener if it exists
        if (getConnectionState() == STATE_FIRST_CONNECTION) {
            // With false, as for an IMEI block, the task is stopped but the flag and persisted
            // version stay, so isFirstConnectionDone remains false and a new process registers
            // again.
            if (setFirstConnectionFlag) {
                settings.trsAndPassesDataVersion.setValue(1L);
                stateFlags &= ~STATE_FIRST_CONNECTION;
            }
            TaskState taskState = TaskState.of(context);
            taskState.getTaskHolder().removeCallback(connectionListener);
            taskState.setEnabled(false, true);
        }

        if (isFirstConnectionDone() && !firstConnectionDone) {
            // log that the whole setup is completed
            Analytics.track(AnalyticsEvent.FIRST_CONNECTION_DONE);
        }

    }

    private int getConnectionState() {
        if (BitUtils.hasFlag(stateFlags, STATE_FIRST_CONNECTION)) {
            return STATE_FIRST_CONNECTION;
        }

        return 0;
    }

    private String getStateTag() {
        if (getConnectionState() == STATE_FIRST_CONNECTION) {
            return "trs";
        }

        return "";
    }

    public static FirstConnectionManager getInstance() {
        if (instance == null) {
            instance = new FirstConnectionManager();
        }

        return instance;
    }

    private void handleResult(Exception e) {
        lastException = e;

        if (e == null) {
            // Stops the geo-IP manager only if an earlier result had flagged a geo-IP block.
            setGeoIpCheckEnabled(false);
            completeSetup(true);
            registerConnectionListener();
        } else {
            reportException(e);
            if (e instanceof ServerConnection.IMEIBlockedException) {
                imeiBlocked = true;
                // Keeps the pending flag; a geo-IP block instead leaves the listener registered so
                // later results still arrive, and any other error is only reported.
                completeSetup(false);
            } else if (e instanceof ServerConnection.GeoIpBlockedException) {
                setGeoIpCheckEnabled(true);
            }
        }
    }

    private boolean isNetworkConnected() {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    private static boolean isOne(int flag) {
        return flag == 1;
    }

    void onRequestFailed(TaskHolder.Request request, Exception e) {
        handleResult(e);
    }

    private void reportException(Exception e) {
        final String tag = getStateTag();
        try {
            // Rethrowing dispatches on the runtime type; the first matching catch wins, so the
            // block types are tested before the general HTTP and server-response cases.
            throw e;

        } catch (ServerConnection.IMEIBlockedException ex) {
            logError(tag, AnalyticsParam.ErrorType.IMEI_BLOCKED, "HTTP CODE " + ex.httpCode);
        } catch (ServerConnection.GeoIpBlockedException ex) {
            logError(tag, AnalyticsParam.ErrorType.GEO_IP_BLOCKED, "HTTP CODE " + ex.httpCode);
        } catch (ServerConnection.HTTPException ex) {
            logError(tag, AnalyticsParam.ErrorType.SERVER_ERROR, "HTTP CODE " + ex.httpCode);
        } catch (ServerConnection.ServerResponseException ex) {
            logError(tag, AnalyticsParam.ErrorType.SERVER_ERROR, ex.toString());
        } catch (Exception ex) {
            // Other failures count as network errors only while a network is connected, so offline
            // attempts are not logged.
            if (isNetworkConnected()) {
                logError(tag, AnalyticsParam.ErrorType.NETWORK_ERROR, ex.toString());
            }

        }
    }

    private void logError(String tag, AnalyticsParam.ErrorType value, String meta) {

        Analytics.event(AnalyticsEvent.FIRST_CONNECTION_ERROR)
                .put(AnalyticsParam.TAG, tag)
                .put(AnalyticsParam.ERROR_TYPE, value)
                .put(AnalyticsParam.ERROR_META, meta)
                .send();
    }

    private void setGeoIpCheckEnabled(boolean enabled) {
        // Acts only on a change; geoIpBlocked starts false, so a first success with no earlier
        // block does nothing.
        if (enabled != geoIpBlocked) {
            geoIpBlocked = enabled;
            if (geoIpBlocked) {
                SettingsFacade.getSettings().setSetting(AppSettings.SettingKey.PERIODIC_GEOIP_CHECK_ENABLED, true);
            } else {
                GeoIpManager.getInstance().stop();
            }
        }
    }

    public static void ensureInstance() {
        if (instance == null) {
            instance = new FirstConnectionManager();
        }
    }



    private void registerConnectionListener() {
        if (getConnectionState() == STATE_FIRST_CONNECTION) {
            TaskState taskState = TaskState.of(context);
            taskState.setEnabled(true, true);
            taskState.getTaskHolder().addCallback(connectionListener);
            taskState.getTaskHolder().start();
        }
    }

    public boolean isImeiBlocked() {
        return imeiBlocked;
    }

    /** How the last attempt ended: null on success, the server's block once the device is blocked. */
    public Exception getLastException() {
        return lastException;
    }

    public boolean isFirstConnectionDone() {
        // Zero means no bit is pending, so this is true from the start when the persisted data
        // version is already 1.
        return stateFlags == 0;
    }
}
