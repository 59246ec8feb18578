package com.opera.max.webapps;

import android.app.Activity;
import android.os.Bundle;

/**
 * A home screen icon of its own for a popular web app. Each icon's component stays disabled until
 * the app has been launched often enough (WebAppUtils counts the launches); a tap starts the web
 * app and closes this trampoline.
 */
public abstract class WebAppGlobalIconActivity extends Activity {
    private final String key;

    protected WebAppGlobalIconActivity(String key) {
        this.key = key;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebAppUtils.launchWebApp(this, key, "GLOBAL_ICON");
        finish();
    }

    public static class FacebookGlobalIconActivity extends WebAppGlobalIconActivity {
        public FacebookGlobalIconActivity() {
            super("facebook");
        }
    }

    public static class InstagramGlobalIconActivity extends WebAppGlobalIconActivity {
        public InstagramGlobalIconActivity() {
            super("instagram");
        }
    }

    public static class TwitterGlobalIconActivity extends WebAppGlobalIconActivity {
        public TwitterGlobalIconActivity() {
            super("twitter");
        }
    }

    public static class WikipediaGlobalIconActivity extends WebAppGlobalIconActivity {
        public WikipediaGlobalIconActivity() {
            super("wikipedia");
        }
    }
}
