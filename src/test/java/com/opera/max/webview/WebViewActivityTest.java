/*
 * Robolectric tests that launch WebViewActivity's nested activity classes with an intent built
 * from a registered web app's config. They check the loaded page, the CREATE broadcast, the badge
 * taken from the page title and the shortcut pinned from the toolbar menu. launchIntent is shared
 * by all three tests, and the last test also checks that the bare base class finishes when started
 * with no web app.
 */
package com.opera.max.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Bundle;
import android.view.Menu;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import appconfig.BundleHelper;

import com.opera.max.global.R;
import com.opera.max.webapps.WebAppBadges;
import com.opera.max.webapps.WebAppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The web app's intent, made as WebAppUtils.startWebApp makes it. */
    public static Intent launchIntent(Application app, String id) {
        // The id must name a registered web app, since its entry is cast and its config is read
        // with no null check.
        WebAppManager.WebAppEntry entry = (WebAppManager.WebAppEntry) WebAppManager.getInstance().getApps().get(id);
        Bundle config = new Bundle();
        BundleHelper.putConfig(config, entry.config, WebAppManager.getInstance().getSettings(id), null);
        Intent intent = new Intent(app, WebViewActivity.WebAppActivityMainProcess.class);
        // Applies the Main session to the intent; the config bundle is then added to the intent as
        // extras.
        WebViewActivity.WebViewSession.Main.applyTo(intent);
        BundleHelper.putIntoIntent(intent, config);
        return intent;
    }

    @Test
    public void opensTheWebAppPageAndTellsTheAppSide() {
        Intent intent = launchIntent(app, "facebook");
        // setup() drives the activity through create, start and resume, so the web view has been
        // asked to load before the assertions run.
        Activity activity = Robolectric.buildActivity(WebViewActivity.WebAppActivityMainProcess.class, intent).setup().get();
        assertEquals("Facebook", activity.getTitle().toString());
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.web_view));
        assertEquals("https://m.facebook.com/?ref=s_max_bookmark", web.getLastLoadedUrl());
        boolean created = false;
        // Robolectric records every broadcast the app sent; the test passes if any one of them
        // carries the CREATE event, wherever it falls in the list.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            created |= "CREATE".equals(sent.getStringExtra("extra.webview.event"));
        }
        assertTrue(created);

        // A title such as "(5) Facebook" sets the web app's badge.
        web.getWebChromeClient().onReceivedTitle((WebView) activity.findViewById(R.id.web_view), "(5) Facebook");
        // Runs any work the title handler posted to the main thread, so the badge count is read
        // only after it has been stored.
        ShadowLooper.idleMainLooper();
        assertEquals(5, WebAppBadges.getInstance().getBadgeCount(
                (WebAppManager.WebAppEntry) WebAppManager.getInstance().getApps().get("facebook")));
    }

    /** The action bar's menu item pins the web app's shortcut. */
    @Test
    public void menuItemPinsTheWebAppShortcut() {
        Activity activity = Robolectric.buildActivity(WebViewActivity.WebAppActivityMainProcess.class, launchIntent(app, "wikipedia")).setup().get();
        // The shortcut button is read from the toolbar's own menu, where it is expected to be item
        // 0.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertEquals(app.getString(R.string.web_app_button_shortcut), menu.getItem(0).getTitle().toString());
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        ShadowLooper.idleMainLooper();
        List<String> pinned = new ArrayList<>();
        for (ShortcutInfo shortcut : app.getSystemService(ShortcutManager.class).getPinnedShortcuts()) {
            pinned.add(shortcut.getId());
        }
        // On failure, the message lists the ids that were pinned.
        assertTrue(pinned.toString(), pinned.contains("wikipedia"));
    }

    @Test
    public void everyCopyOpensAndNoneOpensWithoutAWebApp() throws Exception {
        Intent intent = launchIntent(app, "wikipedia");
        // getDeclaredClasses also returns nested types that are not activities, so only subclasses
        // of WebViewActivity are launched.
        for (Class<?> copy : WebViewActivity.class.getDeclaredClasses()) {
            if (WebViewActivity.class.isAssignableFrom(copy)) {
                @SuppressWarnings("unchecked")
                Activity activity = Robolectric.buildActivity((Class<? extends Activity>) copy,
                        new Intent(intent).setClass(app, copy)).setup().get();
                assertFalse(copy.getSimpleName(), activity.isFinishing());
            }
        }
        // With no intent extras, the base class has no web app to show and must already be
        // finishing right after onCreate.
        assertTrue(Robolectric.buildActivity(WebViewActivity.class).create().get().isFinishing());
    }
}
