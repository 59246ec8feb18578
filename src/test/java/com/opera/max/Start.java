/*
 * Starts the whole app in Robolectric and prints what it fetched and what its first screen shows,
 * instead of asserting. It waits for countries, server plans, the help URL from the client
 * configuration and a DNS update to arrive, then prints them. It then resolves the app's launcher
 * activity, runs it through setup, and prints each visible non-empty TextView in its view tree. If
 * that activity starts another one at once, it prints that too.
 */
package com.opera.max;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.max.util.ClientConfiguration;
import com.opera.max.web.CountryManager;
import com.opera.max.webapps.WebAppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import app.dns.AppEntry;
import app.dns.DnsManager;
import app.seldevo.PlanUtils;
import app.seldevo.VpnManager;

/**
 * Starts the app in Robolectric as the launcher would, with the stand-in server running and the
 * app pointed at it (ServerApplication), and prints what the app fetched and what the screen shows
 * (README: mvn -q test -Dtest=Start). Not one of the tests: surefire runs it only when it is named.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ServerApplication.class)
public class Start {
    /**
     * Nothing here is asserted, so the run passes whatever the app loads; the printed lines are
     * the result.
     */
    @Test
    public void start() throws Exception {
        BoostApplication app = (BoostApplication) RuntimeEnvironment.getApplication();
        System.out.println("application " + BoostApplication.class.getName() + " started, initialized: "
                + BoostApplication.isInitialized() + ", native library: " + BoostApplication.isNativeLoaded());
        // A one-element array, so the listener lambda can flip the flag that the wait below reads.
        boolean[] dnsCame = {false}; // the bundled providers stand until the server's replace them
        DnsManager.getInstance().addListener(() -> dnsCame[0] = true);
        // waitFor returns false after about 20 seconds, and that result is ignored, so the
        // printout then shows whatever had arrived.
        ServerApplication.waitFor(() -> !CountryManager.getInstance().getCountries().isEmpty() && VpnManager.getInstance().hasServerPlans()
                && ClientConfiguration.getInstance().getString("ui.help_url", null) != null && dnsCame[0]);
        StringBuilder plans = new StringBuilder();
        // getStoreItems yields plain Objects, so each is cast to PlanItem to get its title.
        for (Object plan : PlanUtils.getStoreItems(app)) {
            plans.append(' ').append(((PlanUtils.PlanItem) plan).getTitle(app));
        }
        StringBuilder dns = new StringBuilder();
        // Each DNS server is cast to AppEntry for its label; the list printed is the one held
        // after the listener fired.
        for (Object provider : DnsManager.getInstance().getServers()) {
            dns.append(' ').append(((AppEntry) provider).label);
        }
        System.out.println("from the stand-in server at localhost:" + ServerApplication.server.getPort() + ": help "
                + ClientConfiguration.getInstance().getString("ui.help_url", null) + ", " + CountryManager.getInstance().getCountries().size()
                + " countries, web apps " + WebAppManager.getInstance().getApps().keySet() + ", plans:" + plans + ", DNS providers:" + dns);
        // The launcher query is restricted to the app's own package, so other packages' launcher
        // activities are not picked up.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        // An empty result ends the run with a message rather than a failure.
        if (launchers.isEmpty()) {
            System.out.println("no launcher activity in the manifest yet");
            return;
        }
        // Only the first matching launcher activity is started when several match.
        String name = launchers.get(0).activityInfo.name;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        // setClassName makes the intent explicit; setup takes the activity through create, start,
        // post-create, resume and visible.
        Activity activity = Robolectric.buildActivity(type, main.setClassName(app, name)).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("screen " + name + " (title: " + activity.getTitle() + ")");
        print(activity.getWindow().getDecorView(), "  ");
        // peekNextStartedActivity reads the next started activity without removing it; the
        // component check skips implicit intents.
        Intent next = org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            System.out.println("it starts " + next.getComponent().getClassName() + " over it (first run)");
        }
    }

    /**
     * Walks the view tree depth-first; all lines share one indent, so the output is a flat list in
     * tree order.
     */
    private static void print(View view, String indent) {
        // INVISIBLE and GONE views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextViews with empty text are skipped; since Button extends TextView, button labels are
        // printed as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
