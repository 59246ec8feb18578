/*
 * Checks the application object under Robolectric: its static accessors and start-up flags, and
 * the boost timer running out and being lifted by a premium plan. Under ServerApplication it also
 * checks that the configuration, web apps, countries and DNS servers come from the server.
 * Countries are expected to be fetched again a day later.
 */
package com.opera.max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.opera.max.boost.BaseTimer;
import com.opera.max.boost.BoostTimerManager;
import com.opera.max.util.ClientConfiguration;
import com.opera.max.web.CountryManager;
import com.opera.max.web.PlanManager;
import com.opera.max.webapps.WebAppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import app.dns.AppEntry;
import app.dns.DnsManager;

@RunWith(RobolectricTestRunner.class)
public class BoostApplicationTest {
    @Test
    public void startsAndSetsUpWithoutTheNativeLibrary() {
        BoostApplication app = (BoostApplication) RuntimeEnvironment.getApplication();
        assertSame(app, BoostApplication.getInstance());
        assertSame(app, BoostApplication.getAppContext());
        assertTrue(BoostApplication.isInitialized());
        // The VPN's native library is not in this build: the app runs on without it.
        assertFalse(BoostApplication.isNativeLoaded());
        assertFalse(BoostApplication.isReady());
    }

    @Test
    public void theBoostTimerRunsOutAndAPremiumPlanLiftsIt() {
        BaseTimer timer = BoostTimerManager.getInstance().getTimer();
        // The Optimal refill mode puts the timer at HIGH.
        timer.applyMode(BaseTimer.RefillMode.Optimal);
        assertEquals(BaseTimer.TimerLevel.HIGH, timer.getLevel());
        // Moves the clock one second past the time left, then runs the looper, so the timer sees
        // that it has expired and drops to OFF.
        ShadowSystemClock.advanceBy(Duration.ofMillis(timer.getRemaining() + 1000));
        ShadowLooper.idleMainLooper();
        assertEquals(BaseTimer.TimerLevel.OFF, timer.getLevel());
        // A premium plan turns the timer off entirely instead of refilling it.
        PlanManager.getInstance().setPlan(PlanManager.PlanTier.Premium);
        assertFalse(timer.isEnabled());
    }

    @Test
    @Config(application = ServerApplication.class)
    public void theStartTakesTheConfigurationAndWebAppsOfTheServer() {
        // Polls until the web app list loaded from the server holds an app with id news.
        assertTrue(ServerApplication.waitFor(() -> WebAppManager.getInstance().getApps().containsKey("news")));
        assertEquals("https://help.example.test/max", ClientConfiguration.getInstance().getString("ui.help_url", null));
    }

    @Test
    @Config(application = ServerApplication.class)
    public void countriesOfTheServerAreFetchedAgainADayLater() {
        assertTrue(ServerApplication.waitFor(() -> CountryManager.getInstance().getCountries().size() == 2));
        // Cuts the server's country list from two entries to one; 25 hours of looper time pass the
        // daily refresh, after which the list should hold just that one.
        ServerApplication.server.putDocument("/cs_config", "{\"countries\":[{\"id\":\"us\",\"code\":\"US\","
                + "\"location\":\"Dallas\",\"url\":\"us.vpn.example.test\",\"iconUrl\":\"#\"}]}");
        ShadowLooper.idleMainLooper(25, TimeUnit.HOURS);
        assertTrue(ServerApplication.waitFor(() -> CountryManager.getInstance().getCountries().size() == 1));
    }

    @Test
    @Config(application = ServerApplication.class)
    public void theDnsProvidersOfTheServerReplaceTheBuiltInOnes() {
        // The single DNS entry from the server replaces the built-in list, so the list size is 1
        // and its label is the server's.
        assertTrue(ServerApplication.waitFor(() -> DnsManager.getInstance().getServers().size() == 1));
        assertEquals("Quad9", ((AppEntry) DnsManager.getInstance().getServers().get(0)).label);
    }
}
