/*
 * Pings the server's /ping path on a Handler loop until it answers 200, then stops and turns off
 * the periodic GeoIP check setting. start posts the first ping at once, and each PingTask runs the
 * request in the background and picks the next step from the status in onPostExecute. The running
 * flag is shared by start, stop and schedulePing, so no retry is posted once the loop has ended.
 */
package com.opera.max.web;

import android.os.AsyncTask;
import android.os.Handler;

import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.util.Logger;
import com.opera.max.util.ServerConnection;

public class GeoIpManager {
    private static GeoIpManager instance = null;

    /**
     * Created without a Looper argument, so it posts to the Looper of whichever thread first calls
     * getInstance.
     */
    private Handler handler = new Handler();
    private boolean running;

    private Runnable pingRunnable = new Runnable() {
        @Override
        public void run() {
            new PingTask().execute();
        }
    };

    private class PingTask extends AsyncTask<Void, Void, Integer> {

        protected Integer doInBackground(Void... params) {
            // Stays 0 if the request throws, which the switch below treats like any status other
            // than 200 or 503: a retry after one hour.
            int errCode = 0;
            try {
                errCode = ServerConnection.forPath("/ping")
                        .open()
                        .getResult()
                        .getStatusCode();
            } catch (Exception e) {
                Logger.log("MAX-GeoIpManager", e.getMessage());
            }
            return errCode;
        }


        protected void onPostExecute(Integer result) {
            // 200 ends the loop and disables the setting, 503 waits a day, and everything else,
            // including 0, waits an hour.
            switch (result) {
                default:
                    schedulePing(true);
                    break;
                case 200:
                    clearSchedule();
                    break;
                case 503:
                    schedulePing(false);
                    break;
            }
        }
    }

    private void schedulePing(boolean urgent) {
        if (!running) {
            return;
        }
        // Removes any pending ping before posting, so only one is queued; the urgent delay is
        // 3,600,000 ms (one hour) and the other is 86,400,000 ms (24 hours).
        handler.removeCallbacks(pingRunnable);
        if (urgent) {
            handler.postDelayed(pingRunnable, 60 * 60 * 1000);
        } else {
            handler.postDelayed(pingRunnable, 60 * 60 * 24 * 1000);
        }
    }

    private void clearSchedule() {
        handler.removeCallbacks(pingRunnable);
        running = false;
        AppSettings.peekInstance().setSetting(AppSettings.SettingKey.PERIODIC_GEOIP_CHECK_ENABLED, false);
    }

    private GeoIpManager() {
    }

    public static GeoIpManager getInstance() {
        if (instance == null) {
            instance = new GeoIpManager();
        }
        return instance;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(pingRunnable, 0);
        }
    }

    public void stop() {
        if (running) {
            clearSchedule();
        }
    }
}
