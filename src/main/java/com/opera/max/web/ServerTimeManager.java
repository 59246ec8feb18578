/*
 * Keeps a server-time estimate as offsets from the device's elapsed-realtime and wall clocks, and
 * persists both offsets in shared preferences so they survive restarts and reboots. The singleton
 * from getInstance must be started; start registers a daily wall-clock broadcast and syncs right
 * away. Each sync checks connectivity, fetches on a background task and hands the sample back on
 * the main thread to onTimeFetched, which either applies it or drives retries through a
 * connectivity listener and a delayed handler post. Applying a sample re-arms the exact alarm for
 * queued timers and notifies registered callbacks.
 */
package com.opera.max.web;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.ui.StringUtils;
import com.opera.max.util.TurboClient;
import com.opera.max.util.ListenerCollection;
import com.opera.max.util.ListenerNotifier;
import com.opera.max.util.Logger;
import com.opera.max.util.HttpUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class ServerTimeManager implements ConnectivityMonitor.NetworkListener {
    @SuppressLint("StaticFieldLeak")
    private static ServerTimeManager instance;
    private final Handler handler;
    private final Context appContext;
    private final Runnable syncRunnable;
    private final AlarmManager alarmManager;
    /**
     * Server time minus System.currentTimeMillis(); only used to rebuild deltaElapsed after a
     * reboot.
     */
    private long deltaReal;
    private final SharedPreferences.Editor prefsEditor;
    /**
     * True once an offset has come from a successful fetch; cleared when a reboot forces the
     * offset to be rebuilt from the wall clock.
     */
    private boolean certain;
    private final TimerQueue timers = new TimerQueue();
    /**
     * Alarm times in server time, earliest first as rescheduleAlarm reads index 0; equal values
     * may repeat.
     */
    private final ArrayList<Long> alarmTimes = new ArrayList<>();
    private PendingIntent alarmIntent;
    private PendingIntent updateIntent;
    /**
     * Stays true after the delayed sync runs until cancelRetry clears it, so no second post is
     * queued meanwhile.
     */
    private boolean retryScheduled;
    private boolean listening;
    private int retryCount;
    /**
     * Server time minus SystemClock.elapsedRealtime(), the offset getCurrentTime relies on.
     */
    private long deltaElapsed;
    // Daily sync time is randomized per process to spread server load
    private static final int syncHour = new Random().nextInt(24);
    private static final int syncMinute = new Random().nextInt(60);
    private static final int syncSecond = new Random().nextInt(60);
    private final CallbackRegistry syncCallbacks = new CallbackRegistry();
    private final TimeManager.Listener timeChangeListener = new TimeManager.Listener() {
        @Override
        public void onTimeChanged(int type) {
            updateRealDelta();
        }
    };

    private ServerTimeManager(Context context) {
        handler = new Handler(Looper.getMainLooper());
        syncRunnable = () -> requestSync();

        appContext = context.getApplicationContext();
        alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);

        SharedPreferences prefs = appContext.getSharedPreferences("com.opera.boost.stm", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        certain = prefs.getBoolean("stm_certain", false);
        // Boot count from global settings, or -1 when unavailable, used to tell whether elapsed
        // realtime has restarted.
        int bootId = android.provider.Settings.Global.getInt(appContext.getContentResolver(), android.provider.Settings.Global.BOOT_COUNT, -1);

        // After a reboot the elapsed-realtime delta is stale, so rebuild it from the wall-clock delta
        if (prefs.getInt("stm_last_boot", -1) != bootId) {
            deltaReal = prefs.getLong("stm_delta_real", 0);
            prefsEditor.putLong("stm_delta_elapsed", deltaElapsed = (System.currentTimeMillis() + deltaReal) - SystemClock.elapsedRealtime())
                    .putInt("stm_last_boot", bootId).apply();
            setCertain(false);
        } else {
            deltaElapsed = prefs.getLong("stm_delta_elapsed", 0);
            // Same boot: wall clock may have been changed, so deltaReal is refreshed from the
            // still-valid elapsed offset, e.g. deltaElapsed 1000000000, elapsed 5000 and wall time
            // 1000004000 give deltaReal 1000.
            deltaReal = deltaElapsed + SystemClock.elapsedRealtime() - System.currentTimeMillis();
            prefsEditor.putLong("stm_delta_real", deltaReal).apply();
        }
    }

    public static synchronized ServerTimeManager getInstance(Context context) {
        if (instance == null) {
            instance = new ServerTimeManager(context);
        }

        return instance;
    }

    /**
     * Called when the wall clock changes so the persisted deltaReal matches the unchanged
     * elapsed-based estimate.
     */
    private synchronized void updateRealDelta() {
        deltaReal = (deltaElapsed + SystemClock.elapsedRealtime()) - System.currentTimeMillis();
        prefsEditor.putLong("stm_delta_real", deltaReal).apply();
    }

    private synchronized boolean getCertain() {
        return certain;
    }

    private void requestSync() {
        sync(false);
    }

    /**
     * Runs on the main thread. A null sample starts a count of 4 that drops to 3, 2, 1 on
     * successive failures; each of the first three schedules a five-minute retry, and the fourth
     * only waits for a network change, and only if the offset is not yet certain.
     */
    private void onTimeFetched(TimeSample sample) {
        if (sample == null) {
            if (retryCount == 0) {
                retryCount = 4;
            }

            if (--retryCount > 0) {
                sync(true);
            } else if (!getCertain()) {
                checkNetworkAndSchedule(false, true);
            }
        } else {
            retryCount = 0;
            applyServerTime(sample);
        }
    }

    /**
     * Returns true only when neither force nor changed is set and the active network is connected,
     * meaning a fetch may start now. Otherwise it listens for connectivity; force also posts a
     * five-minute retry, while the other cases drop any pending retry.
     */
    private boolean checkNetworkAndSchedule(boolean force, boolean changed) {
        NetworkInfo info = ConnectivityMonitor.getInstance(appContext).getActiveNetworkInfo();

        if (force || changed || info == null || !info.isConnected()) {
            startListening();

            if (force) {
                scheduleRetry();
            } else {
                cancelRetry();
            }

            return false;
        }

        stopListening();
        cancelRetry();
        return true;
    }

    /**
     * The daily broadcast carries the stm_update extra and triggers a sync. Any other broadcast
     * pops every leading entry equal to the earliest time, fires timers registered for exactly
     * that time and arms the alarm for the next one.
     */
    private synchronized void onAlarm(Intent intent) {
        boolean dailyUpdate = intent.getExtras() != null && intent.getExtras().getBoolean("stm_update", false);

        if (dailyUpdate) {
            sync(false);
        } else {
            if (alarmTimes.size() > 0) {
                long time = alarmTimes.get(0);

                while (alarmTimes.size() > 0 && alarmTimes.get(0) == time) {
                    alarmTimes.remove(0);
                }

                timers.cancelAlarm(time);
                rescheduleAlarm();
            }
        }
    }

    /**
     * Both offsets come from the same sample, so afterwards elapsed-based and wall-based estimates
     * agree until the wall clock is changed.
     */
    private synchronized void applyServerTime(TimeSample sample) {
        long serverTime = sample.getServerTime();
        deltaReal = serverTime - System.currentTimeMillis();
        deltaElapsed = serverTime - SystemClock.elapsedRealtime();
        prefsEditor.putLong("stm_delta_real", deltaReal)
                .putLong("stm_delta_elapsed", deltaElapsed)
                .apply();

        setCertain(true);
        rescheduleAlarm();
        syncCallbacks.notifyCallbacks();
    }

    private void stopListening() {
        if (listening) {
            ConnectivityMonitor.getInstance(appContext).removeListener(this);
            listening = false;
        }
    }

    private void cancelRetry() {
        if (retryScheduled) {
            handler.removeCallbacks(syncRunnable);
            retryScheduled = false;
        }
    }

    /**
     * With retry true the check always returns false, so a retry never fetches immediately; the
     * fetch happens when the delayed runnable calls sync(false).
     */
    private void sync(boolean retry) {
        if (checkNetworkAndSchedule(retry, false)) {
            fetchServerTime();
        }
    }

    /**
     * Does nothing before scheduleAlarms or after stop, because alarmIntent is null then.
     */
    private synchronized void rescheduleAlarm() {
        if (alarmIntent != null) {
            if (alarmTimes.size() == 0) {
                alarmManager.cancel(alarmIntent);
            } else {
                alarmManager.cancel(alarmIntent);
                // Converts server time to elapsed realtime by subtracting deltaElapsed, so the
                // alarm still fires at the intended server time if the wall clock is changed.
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTimes.get(0) - deltaElapsed, alarmIntent);
            }
        }
    }

    private void startListening() {
        if (!listening) {
            ConnectivityMonitor.getInstance(appContext).addListener(this);
            listening = true;
        }
    }

    /**
     * Request codes 0 and 1 keep the two broadcasts as distinct PendingIntents even though both
     * target the same receiver.
     */
    private void scheduleAlarms() {
        if (alarmIntent == null) {
            alarmIntent = PendingIntent.getBroadcast(appContext, 0, new Intent(appContext, ServerTimeAlarmReceiver.class), 0);
        }

        if (updateIntent == null) {
            Calendar date = Calendar.getInstance();
            date.set(Calendar.HOUR_OF_DAY, syncHour);
            date.set(Calendar.MINUTE, syncMinute);
            date.set(Calendar.SECOND, syncSecond);
            date.set(Calendar.MILLISECOND, 0);
            long time = date.getTimeInMillis();
            long twelveHours = TimeUnit.HOURS.toMillis(12);
            long oneDay = TimeUnit.DAYS.toMillis(1);
            // A slot closer than twelve hours moves to the next day: with the random slot at 03:00
            // and now 10:00, 03:00 is before 22:00, so the first run is tomorrow 03:00; a 23:00
            // slot stays today.
            if (System.currentTimeMillis() + twelveHours > time) {
                time += oneDay;
            }

            updateIntent = PendingIntent.getBroadcast(appContext, 1, new Intent(appContext, ServerTimeAlarmReceiver.class).putExtra("stm_update", true), 0);
            // RTC_WAKEUP repeats on the wall clock, so a user clock change shifts when the daily
            // sync fires.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, oneDay, updateIntent);
        }
    }

    private void scheduleRetry() {
        if (!retryScheduled) {
            handler.postDelayed(syncRunnable, TimeUnit.MINUTES.toMillis(5));
            retryScheduled = true;
        }
    }

    private synchronized void setCertain(boolean value) {
        if (certain != value) {
            certain = value;
            prefsEditor.putBoolean("stm_certain", certain).apply();
        }
    }

    private void fetchServerTime() {
        new FetchServerTimeTask(result -> onTimeFetched(result)).execute();
    }

    /**
     * Based on elapsed realtime, so the result does not jump when the user changes the wall clock.
     */
    public synchronized long getCurrentTime() {
        return SystemClock.elapsedRealtime() + deltaElapsed;
    }

    @Override
    public void onNetworkChanged(NetworkInfo info) {
        // A network change starts a fresh failure sequence for onTimeFetched.
        retryCount = 0;

        if (info != null) {
            sync(false);
        }
    }

    /**
     * Registers alarms before syncing so a sample arriving later can arm the exact alarm for
     * queued times.
     */
    public synchronized void start() {
        scheduleAlarms();
        rescheduleAlarm();
        TimeManager.getInstance().addListener(timeChangeListener);
        sync(false);
    }

    /**
     * PendingIntents are cancelled and nulled so a later start recreates them and the daily slot
     * is recomputed.
     */
    public synchronized void stop() {
        if (updateIntent != null) {
            alarmManager.cancel(updateIntent);
            updateIntent.cancel();
            updateIntent = null;
        }

        if (alarmIntent != null) {
            alarmManager.cancel(alarmIntent);
            alarmIntent.cancel();
            alarmIntent = null;
        }

        TimeManager.getInstance().removeListener(timeChangeListener);
        stopListening();
        cancelRetry();
    }

    public static class ServerTimeAlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ServerTimeManager.getInstance(context).onAlarm(intent);
        }
    }

    private static class TimerQueue {
        private final List<TimedTask> entries = new ArrayList<>();

        /**
         * Removes and notifies every task whose time equals the given one; tasks at other times
         * stay queued.
         */
        synchronized void cancelAlarm(long time) {
            Iterator<TimedTask> i = entries.iterator();

            while (i.hasNext()) {
                TimedTask task = i.next();

                if (task.getTime() == time) {
                    task.notifyListener();
                    i.remove();
                }
            }
        }
    }

    private static class TimedTask extends ListenerNotifier {
        private long time;
        private TimeListener callback;

        long getTime() {
            return time;
        }

        @Override
        protected void onNotify() {
            callback.onTime(time);
        }
    }

    private static class CallbackTask extends ListenerNotifier {
        private Callback callback;

        @Override
        protected void onNotify() {
            callback.onTick();
        }
    }

    private static class CallbackRegistry implements ListenerCollection<Callback> {
        private final List<CallbackTask> callbacks = new ArrayList<>();

        public synchronized void notifyCallbacks() {
            for (CallbackTask callback : callbacks) {
                callback.notifyListener();
            }
        }
    }

    private static class TimeSample {
        private final long serverTime;
        private final long elapsedAtSync;

        /**
         * Records elapsed realtime at fetch time so the wait before the main thread applies the
         * sample is added back.
         */
        TimeSample(long serverTime) {
            this.serverTime = serverTime;
            this.elapsedAtSync = SystemClock.elapsedRealtime();
        }

        long getServerTime() {
            // E.g. a sample of 1000000 taken at elapsed 200 and read at elapsed 700 yields
            // 1000500.
            return serverTime + (SystemClock.elapsedRealtime() - elapsedAtSync);
        }
    }

    private static class FetchServerTimeTask extends AsyncTask<Void, Void, TimeSample> {
        private final ResultCallback resultCallback;

        FetchServerTimeTask(ResultCallback resultCallback) {
            this.resultCallback = resultCallback;
        }

        @Override
        protected TimeSample doInBackground(Void... voids) {
            TimeSample sample = null;

            try {
                String timeChannelName = String.valueOf(TurboClient.DCChannelId.TIME_SYNC.value);
                // The request query is the time-sync channel id followed by "=0".
                HttpUtils.Request response = HttpUtils.createRequest(timeChannelName + "=0");
                response.execute();
                // The server time in seconds is carried in the Etag header
                String timeString = HttpUtils.extractValue(response.getHeader("Etag"), timeChannelName);
                if (!StringUtils.isEmpty(timeString)) {
                    int time = Integer.parseInt(timeString);
                    // Seconds are widened to long before multiplying by 1000 to get milliseconds.
                    sample = new TimeSample(((long) time) * 1000);
                }
            } catch (Throwable e) {
                // Any failure, including an unparsable value, is logged and leaves the sample
                // null, which onTimeFetched treats as a failed fetch.
                Logger.log("ServerTimeManager", String.valueOf(e));
            }

            return sample;
        }

        @Override
        protected void onPostExecute(TimeSample result) {
            resultCallback.onResult(result);
        }

        public interface ResultCallback {
            void onResult(TimeSample sample);
        }
    }

    public interface TimeListener {
        void onTime(long currentTime);
    }

    public interface Callback {
        void onTick();
    }
}
