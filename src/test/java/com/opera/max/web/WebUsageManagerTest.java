/*
 * Tests WebUsageManager's store of traffic records, which are written through recordSession or
 * through a VPN report passed to TurboSessionManager.applySettings. The tests read the records
 * back through loadUsage with a filter per DataMode, and also through the app usage and app
 * details screens. The manager runs work on its own queue, so each test queues an empty task with
 * execute(..., true) and idles the main looper before it reads anything. The last tests put the
 * device on mobile with onNetwork and expect the data usage warning toast.
 */
package com.opera.max.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.opera.max.global.R;
import com.opera.max.ui.dashboard.AppDetailsActivity;
import com.opera.max.ui.dashboard.AppsUsageActivity;
import com.opera.max.ui.dashboard.HomeScreensTest;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.StatsDisplayUtils;
import com.opera.max.util.TimeSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import app.boost.vpn.TurboSessionManager;
import ipc.VpnStatus;

/** Recorded usage is read back by network, and live trackers hear of new records. */
@RunWith(RobolectricTestRunner.class)
public class WebUsageManagerTest {
    /**
     * Builds a filter over the carriers that the given data mode covers; comparing a Mobile filter
     * with a Wifi filter shows that a record lands under one network only.
     */
    private static WebUsage.UsageFilter filter(DataMode mode) {
        return new WebUsage.UsageFilter.Builder(mode.getCarriers()).build();
    }

    @Test
    public void recordedUsageIsReadBack() {
        Application app = RuntimeEnvironment.getApplication();
        WebUsageManager manager = WebUsageManager.getInstance(app);
        // A two-hour span that starts an hour ago, so records made now fall inside it.
        TimeSpan hours = new TimeSpan(TimeSpan.now() - 3600_000L, 7200_000L);
        // Usage already in the span is read first, so the asserts below check growth by the
        // recorded amount rather than an absolute total.
        long before = manager.loadUsage(hours, filter(DataMode.Mobile), null).takeCounter().getReceived();
        int[] fired = new int[1];
        // Unlike the reads with a null notifier, this tracker is kept, and each fire call on it
        // raises fired[0].
        WebUsage.SummaryTracker live = manager.loadUsage(hours, filter(DataMode.Mobile), new WebUsage.Notifier() {
            @Override
            public void fire(WebUsage.TrackerBase tracker) {
                fired[0]++;
            }
        });
        // The test uses an empty task queued with true as a barrier, so that earlier queued work,
        // such as the tracker's first load, has finished before it goes on.
        manager.execute(() -> { }, true);
        // The tracker is made active and its counter taken once here, so only the record made
        // below counts as a change.
        live.setActive(true);
        live.takeCounter();

        // 1000 and 10 while not roaming; the asserts show that the 1000 is booked as received.
        manager.recordSession(RoamingStateMonitor.RoamingState.ROAMING_NO, false, 1000, 10);
        manager.execute(() -> { }, true);
        // The main looper is idled before the asserts, so any notification delivered through it
        // has already run.
        ShadowLooper.idleMainLooper();
        assertEquals(before + 1000, manager.loadUsage(hours, filter(DataMode.Mobile), null).takeCounter().getReceived());
        // The Wifi filter sees nothing, so a non-roaming record made by recordSession counts as
        // mobile usage.
        assertEquals(0, manager.loadUsage(hours, filter(DataMode.Wifi), null).takeCounter().getReceived());
        // One record gives exactly one fire.
        assertEquals(1, fired[0]);
        // The live tracker's own counter now matches a fresh read.
        assertEquals(before + 1000, live.takeCounter().getReceived());
    }

    /** The device joins a network of the type (ConnectivityManager.TYPE_WIFI, TYPE_MOBILE). */
    public static void onNetwork(Application app, int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow's active network is set to a connected network of the given type.
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        // The broadcast tells the app's receivers that connectivity changed, and idling the main
        // looper lets those receivers run before the helper returns.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theVpnsReportIsListedUnderEachApp() throws Exception {
        // The device is on Wi-Fi before the report is applied, and the details screen below is
        // opened with DataMode.Wifi.
        onNetwork(RuntimeEnvironment.getApplication(), ConnectivityManager.TYPE_WIFI);
        AppManagerTest.install("com.example.chat", "Chat", 10123);
        // Both apps are installed with fixed uids; only the video app's id is kept, for opening
        // its details later.
        int video = AppManagerTest.install("com.example.video", "Video", 10124).getId();
        // The VPN reports a rule entry (received, sent) and a socket entry (received, sent, duration).
        VpnStatus.VpnState report = new VpnStatus.VpnState();
        // A shift by 20 multiplies by 1,048,576, so the chat app gets 12 MiB received and 1 MiB
        // sent.
        report.mergeRule("com.example.chat", 12L << 20, 1L << 20);
        // The video app gets 7 MiB received and 3 MiB sent over 90 000 ms.
        report.mergeSocket("com.example.video", 7L << 20, 3L << 20, 90_000L);
        TurboSessionManager.applySettings(report);
        WebUsageManager manager = WebUsageManager.getInstance(RuntimeEnvironment.getApplication());
        // The queue is flushed so the report's records exist before any screen reads them.
        manager.execute(() -> { }, true);

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // startAppUsage only records an intent on the host; Robolectric does not launch started
        // activities, so the test takes that intent and builds the activity itself.
        AppsUsageActivity.startAppUsage(host, DataMode.Both);
        Intent next = Shadows.shadowOf(host).getNextStartedActivity();
        AppsUsageActivity usage = Robolectric.buildActivity(AppsUsageActivity.class, next).setup().get();
        // The queue is flushed and the looper idled again, so the screen's own load has finished
        // before its views are searched.
        manager.execute(() -> { }, true);
        ShadowLooper.idleMainLooper();
        assertTrue(HomeScreensTest.shows(usage.getWindow().getDecorView(), "Chat"));
        assertTrue(HomeScreensTest.shows(usage.getWindow().getDecorView(), "Video"));

        // The socket entry's app used what it received and sent.
        AppDetailsActivity.launch(host, DataMode.Wifi, StatsDisplayUtils.DisplayVariant.USAGE,
                StatsDisplayUtils.DisplayFormat.BYTES, video, TimeSpan.thisMonth().getStart(), false);
        next = Shadows.shadowOf(host).getNextStartedActivity();
        AppDetailsActivity details = Robolectric.buildActivity(AppDetailsActivity.class, next).setup().get();
        manager.execute(() -> { }, true);
        ShadowLooper.idleMainLooper();
        View header = details.findViewById(R.id.savings_summary_card);
        // 7 MiB received plus 3 MiB sent gives the 10 MB shown in the BYTES format for this
        // month's usage of the video app.
        assertEquals("10 MB", ((TextView) header.findViewById(R.id.value_text)).getText().toString());
    }

    @Test
    public void smallRecordsAreStoredWithTheirUploadAndOutliveTheProcess() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TimeSpan hours = new TimeSpan(TimeSpan.now() - 3600_000L, 7200_000L);
        WebUsageManager manager = WebUsageManager.getInstance(app);
        // The counter taken before recording, so the asserts below check growth.
        WebUsage.TrafficCounter before = manager.loadUsage(hours, filter(DataMode.Mobile), null).takeCounter();
        // 100 KB down and 20 KB up, then 50 s later 80 KB and 5 KB: below the size at which the
        // store writes at once
        manager.recordSession(RoamingStateMonitor.RoamingState.ROAMING_NO, false, 100_000, 20_000);
        manager.execute(() -> { }, true);
        // Looper time moves on 50 s, so the second record comes 50 s after the first.
        ShadowLooper.idleMainLooper(50, TimeUnit.SECONDS);
        manager.recordSession(RoamingStateMonitor.RoamingState.ROAMING_NO, false, 80_000, 5_000);
        manager.execute(() -> { }, true);
        ShadowLooper.idleMainLooper(50, TimeUnit.SECONDS);
        // After a further 50 s, that is 100 s after the first record, the queue is flushed once
        // more before the process is restarted.
        manager.execute(() -> { }, true);

        // The process ends 100 s after the first record; the next one reads the store.
        app.onCreate();
        // A new getInstance after onCreate reads the figures that the store kept.
        WebUsage.TrafficCounter after = WebUsageManager.getInstance(app).loadUsage(hours, filter(DataMode.Mobile), null).takeCounter();
        // 180 000 = 100 000 + 80 000, the first argument of both records, appears in getSent.
        assertEquals(before.getSent() + 180_000, after.getSent());
        // 25 000 = 20 000 + 5 000, the second argument of both records, appears in getPending.
        assertEquals(before.getPending() + 25_000, after.getPending());
    }

    /** An app's foreground data on mobile past 2 MiB brings the data usage warning. */
    @Test
    public void foregroundMobileDataPastTheLimitBringsTheWarning() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device is on mobile, so the report below counts as mobile data.
        onNetwork(app, ConnectivityManager.TYPE_MOBILE);
        // The app may not use background data on mobile, so all its data there is foreground data.
        AppManagerTest.install("com.example.chat", "Chat", 10123).setBackgroundAccess(false, true);
        VpnStatus.VpnState report = new VpnStatus.VpnState();
        // 3 MiB received on its own is already past the 2 MiB limit.
        report.mergeRule("com.example.chat", 3L << 20, 1L << 20);
        TurboSessionManager.applySettings(report);
        // Idling lets the toast be shown before its text is read.
        ShadowLooper.idleMainLooper();
        // ShadowToast keeps the text of the latest toast, which must equal the warning string.
        assertEquals(app.getString(R.string.dataUsageWarning), ShadowToast.getTextOfLatestToast());
    }

    /** The user who lets the app send diagnostic data gets the same warning: this platform restricts custom toasts. */
    @Test
    public void theWarningWithDiagnosticsOnIsThePlainToast() throws Exception {
        // Diagnostics are turned on, and then the whole scenario above runs again and must end
        // with the same plain toast.
        SettingsFacade.setEnabled(true);
        foregroundMobileDataPastTheLimitBringsTheWarning();
    }
}
