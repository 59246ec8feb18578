/*
 * Tests the activities and receivers in WebAppUtils that hand a web app between home screen icons,
 * the web view, the app's own screens and shortcut install. Each test either builds a trampoline
 * activity or calls a receiver with a hand-made intent, then reads the next started intent through
 * started(). The threshold tests first write values into the client configuration preferences with
 * configure(). They then send web view events built by event(), which always names the Main
 * session and one fixed web app id.
 */
package com.opera.max.webapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import com.opera.max.ui.dashboard.MainActivity;
import com.opera.max.webview.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WebAppUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Robolectric's getNextStartedActivity removes the intent it returns, so repeated calls give
     * later intents and then null.
     */
    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    private WebAppManager.WebAppEntry entry(String id) {
        return (WebAppManager.WebAppEntry) WebAppManager.getInstance().getApps().get(id);
    }

    /**
     * The intent targets the event receiver, is marked as coming from the Main web view session,
     * and carries the event name and the web app id.
     */
    private Intent event(String event) {
        Intent intent = new Intent(app, WebAppUtils.WebViewEventReceiver.class);
        WebViewActivity.WebViewSession.Main.applyTo(intent);
        return intent.putExtra("extra.webview.event", event).putExtra("extra.package.name", "facebook");
    }

    private void configure(String key, int value) {
        // commit writes synchronously and returns only when the write is done.
        app.getSharedPreferences("com.opera.max.client_configuration", 0).edit().putInt(key, value).commit();
    }

    @Test
    public void launcherAndGlobalIconHandTheWebAppOnAndClose() {
        // Building the global icon activity starts the launcher activity with GLOBAL_ICON as its
        // launch context, and then finishes itself.
        Activity icon = Robolectric.buildActivity(WebAppGlobalIconActivity.FacebookGlobalIconActivity.class).setup().get();
        Intent launch = started();
        assertEquals(WebAppUtils.WebAppLauncherActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("GLOBAL_ICON", launch.getStringExtra("extra.launch_context"));
        assertTrue(icon.isFinishing());

        Activity launcher = Robolectric.buildActivity(WebAppUtils.WebAppLauncherActivity.class, launch).setup().get();
        // The launcher in turn starts a splash activity for the web app and finishes.
        Intent splash = started();
        assertTrue(splash.getComponent().getClassName().contains("UltraAppSplashActivity"));
        assertEquals("facebook", splash.getStringExtra("extra.package.name"));
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void uiAndExternalLaunchersOpenWhatTheWebViewAsks() {
        Intent home = WebViewActivity.WebViewCommand.OpenMaxHome.createIntent(app);
        Robolectric.buildActivity(WebAppUtils.UiLauncherActivity.class, home).setup();
        // The OpenMaxHome command opens MainActivity.
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());

        // Today's details of a web app open the details of its record.
        Intent details = WebViewActivity.WebViewCommand.OpenTodayDetails.createIntent(app).putExtra("extra.package.name", "wikipedia");
        Robolectric.buildActivity(WebAppUtils.UiLauncherActivity.class, details).setup();
        Intent opened = started();
        assertEquals(com.opera.max.ui.dashboard.AppDetailsActivity.class.getName(), opened.getComponent().getClassName());
        // The details screen built from the started intent shows the label of the web app's
        // record.
        assertEquals("Wikipedia", ((android.widget.TextView) Robolectric.buildActivity(com.opera.max.ui.dashboard.AppDetailsActivity.class, opened)
                .setup().get().findViewById(com.opera.max.global.R.id.app_name)).getText().toString());

        // The web view test's launch intent is redirected to the external launcher and given a
        // page URL.
        Intent external = com.opera.max.webview.WebViewActivityTest.launchIntent(app, "wikipedia").setClass(app, WebAppUtils.WebAppExtLauncherActivity.class)
                .putExtra("extra.url", "https://example.com/page");
        Activity trampoline = Robolectric.buildActivity(WebAppUtils.WebAppExtLauncherActivity.class, external).setup().get();
        opened = started();
        assertTrue(opened.getComponent().getClassName().startsWith(WebViewActivity.class.getName() + "$WebAppExtActivity"));
        assertEquals("https://example.com/page", opened.getStringExtra("extra.url"));
        // The session read back from the started intent is ExternalUrls, unlike the Main session
        // that event() sets.
        assertEquals(WebViewActivity.WebViewSession.ExternalUrls,
                WebViewActivity.WebViewSession.fromIntent(opened, null));
        assertTrue(trampoline.isFinishing());
    }

    @Test
    public void shortcutDialogOffersTheWebAppAndItsButtonInstallsIt() {
        Intent intent = new Intent(app, WebAppUtils.ShortcutDialogActivity.class).putExtra("extra.package.name", "instagram");
        Robolectric.buildActivity(WebAppUtils.ShortcutDialogActivity.class, intent).setup();
        // The dialog appears only after the main looper runs.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // The message is the ultra_app string formatted with the web app's label.
        assertEquals(app.getString(com.opera.max.global.R.string.ultra_app, "Instagram"), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Pressing the positive button installs the shortcut, which shows in the entry's config.
        assertTrue(WebAppUtils.isInstalled(entry("instagram").config));

        Intent unknown = new Intent(app, WebAppUtils.ShortcutDialogActivity.class).putExtra("extra.package.name", "nope");
        // An id with no web app makes the activity finish during setup.
        assertTrue(Robolectric.buildActivity(WebAppUtils.ShortcutDialogActivity.class, unknown).setup().get().isFinishing());
    }

    @Test
    public void commandReceiverInstallsTheShortcut() {
        Intent command = new Intent(app, WebAppUtils.WebViewCommandReceiver.class).putExtra("extra.package.name", "wikipedia");
        // applyTo marks the intent with the InstallShortcut command, and the receiver is then
        // called directly.
        WebViewActivity.WebViewCommand.InstallShortcut.applyTo(command);
        new WebAppUtils.WebViewCommandReceiver().onReceive(app, command);
        assertTrue(WebAppUtils.isInstalled(entry("wikipedia").config));
    }

    /** Start page loads count up to the threshold; the dialog is offered once, 2 s later. */
    @Test
    public void startPageLoadsOfferTheShortcutOnceAtTheThreshold() {
        configure("web.apps.page.load.threshold", 2);
        WebAppUtils.WebViewEventReceiver receiver = new WebAppUtils.WebViewEventReceiver();
        receiver.onReceive(app, event("START_PAGE_LOADED"));
        // 3 s of looper time is past the 2 s delay, and after one load out of two nothing has
        // started.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(started());
        receiver.onReceive(app, event("START_PAGE_LOADED"));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The second load reaches the threshold of 2, and the shortcut dialog starts after the
        // delay.
        Intent dialog = started();
        assertEquals(WebAppUtils.ShortcutDialogActivity.class.getName(), dialog.getComponent().getClassName());
        receiver.onReceive(app, event("START_PAGE_LOADED"));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // A third load offers nothing, because the offer is made only once.
        assertNull(started());
    }

    /** Launches of a popular site make it the web state and turn its own home screen icon on at the threshold. */
    @Test
    public void launchesEnableTheGlobalIconAtTheThreshold() {
        configure("web.apps.global.icon.threshold.facebook", 2);
        // The static webState field is cleared by reflection, so the CREATE event below sets it
        // afresh.
        ReflectionHelpers.setStaticField(WebAppManager.class, "webState", null);
        Class<?> icon = WebAppGlobalIconActivity.FacebookGlobalIconActivity.class;
        WebAppUtils.WebViewEventReceiver receiver = new WebAppUtils.WebViewEventReceiver();
        receiver.onReceive(app, event("CREATE"));
        // After one CREATE the web state uid equals the uid of the web app's record.
        assertEquals(com.opera.max.web.AppManager.getInstance(app).findAppByPackage("facebook", 0).getUid(),
                WebAppManager.getWebStateUid());
        // One launch is below the threshold of 2, so the icon stays off; the second launch turns
        // it on.
        assertTrue(!com.opera.max.util.Clock.isGlobalIconEnabled(app, icon));
        receiver.onReceive(app, event("CREATE"));
        assertTrue(com.opera.max.util.Clock.isGlobalIconEnabled(app, icon));

        configure("web.apps.global.icon.threshold.facebook", 0);
        receiver.onReceive(app, event("CREATE"));
        // With the threshold set to 0, the next launch turns the icon off again.
        assertTrue(!com.opera.max.util.Clock.isGlobalIconEnabled(app, icon));
    }
}
