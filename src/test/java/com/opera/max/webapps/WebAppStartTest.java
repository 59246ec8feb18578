/*
 * Checks that a web app id resolves to an app record through AppManager, with the web app's label,
 * and that WebAppUtils.startWebApp starts a WebViewActivity nested class whose name begins with
 * WebAppActivity, with the URL in the extra.url extra.
 */
package com.opera.max.webapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.opera.max.web.AppManager;
import com.opera.max.webview.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebAppStartTest {
    @Test
    public void startWebAppOpensItsWebViewThroughItsAppRecord() {
        Application app = RuntimeEnvironment.getApplication();
        // The web app id is used as the package name, with 0 as the second argument.
        AppManager.AppInfo record = AppManager.getInstance(app).findAppByPackage("wikipedia", 0);
        assertEquals("Wikipedia", record.getLabel());

        WebAppUtils.startWebApp(app, "wikipedia", "https://www.wikipedia.org/wiki/X", false);
        Intent started = shadowOf(app).getNextStartedActivity();
        // The component class is matched by prefix, so any nested class whose name begins with
        // WebAppActivity passes.
        assertTrue(started.getComponent().getClassName().startsWith(WebViewActivity.class.getName() + "$WebAppActivity"));
        assertEquals("https://www.wikipedia.org/wiki/X", started.getStringExtra("extra.url"));
    }
}
