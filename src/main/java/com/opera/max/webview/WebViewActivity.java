/*
 * Hosts one web app session per activity. onCreate reads the session kind and the web app record
 * from the intent, then sets up a WebView with JavaScript enabled and loads either the passed URL
 * or the app's start URL. Client routes clicked links: non-web schemes go to other apps, and in a
 * main session off-site pages go to a new external session that carries the same config bundle.
 * Lifecycle steps, unseen counts from titles and the shortcut menu item each become a broadcast
 * tagged with the web app's id. Geolocation prompts go through GeolocationPermissionManager and
 * are answered once the runtime location permission is known.
 */
package com.opera.max.webview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.ui.ActivityUtils;
import app.ui.StringUtils;
import appconfig.BundleHelper;
import model.UrlUtils;

import com.opera.max.global.R;
import com.opera.max.webapps.WebAppBadges;
import com.opera.max.webapps.WebAppUtils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows a web app in a WebView. A main session (WebAppActivity*) shows the web app's own pages and
 * hands links to other sites to an external session (WebAppExtActivity*), which shows any page.
 * The numbered classes give each web app affinity its own task; the MainProcess ones are used when
 * web views do not run in a process of their own. The app side learns of the session through the
 * lifecycle events sent to WebAppUtils.WebViewEventReceiver.
 */
public class WebViewActivity extends AppCompatActivity implements JsBridge.BridgeListener {
    /**
     * Intent extra keys used by the enums below and by the intents this class builds; the
     * fromIntent methods read them back.
     */
    private static final String EXTRA_SESSION = "extra.webview.session";
    private static final String EXTRA_EVENT = "extra.webview.event";
    private static final String EXTRA_COMMAND = "extra.webview.command";
    private static final String EXTRA_TIMELINE_SOURCE = "extra.webview.timeline_source";
    private static final String EXTRA_PACKAGE_NAME = "extra.package.name";
    private static final String EXTRA_URL = "extra.url";
    /** A title such as "(3) Facebook" tells of unseen items. */
    private static final Pattern TITLE_COUNT = Pattern.compile("^\\((\\d{1,4})\\+?\\)");
    /**
     * Lets onRequestPermissionsResult tell the location request apart from other requests.
     */
    private static final int REQUEST_LOCATION = 1;
    /**
     * The id of the only menu item this activity adds; onOptionsItemSelected compares against it.
     */
    private static final int MENU_ADD_SHORTCUT = Menu.FIRST;

    /**
     * Stored in EXTRA_SESSION by constant name, so renaming a constant stops intents built with
     * the old name from matching.
     */
    public enum WebViewSession {
        Main,
        ExternalUrls;

        public void applyTo(Intent intent) {
            intent.putExtra(EXTRA_SESSION, name());
        }

        public boolean isMain() {
            return this == Main;
        }

        /**
         * An intent without the extra, or with a name matching no constant, gets fallback;
         * onCreate passes Main.
         */
        public static WebViewSession fromIntent(Intent intent, WebViewSession fallback) {
            return find(WebViewSession.class, intent.getStringExtra(EXTRA_SESSION), fallback);
        }
    }

    public enum LifecycleEvent {
        CREATE,
        START_PAGE_LOADED,
        RESUME,
        PAUSE;

        /**
         * Returns null when the extra is missing or unknown, so callers must handle null.
         */
        public static LifecycleEvent fromIntent(Intent intent) {
            return find(LifecycleEvent.class, intent.getStringExtra(EXTRA_EVENT), null);
        }
    }

    /** What the web view asks of the app's side, carried to WebAppUtils.UiLauncherActivity. */
    public enum WebViewCommand {
        InstallShortcut,
        OpenTodayDetails,
        OpenPrivacyProtection,
        OpenMaxHome,
        OpenUrl;

        public void applyTo(Intent intent) {
            intent.putExtra(EXTRA_COMMAND, name());
        }

        /**
         * An explicit intent to UiLauncherActivity that carries only the command name; the caller
         * adds any other extras.
         */
        public Intent createIntent(Context context) {
            Intent intent = new Intent(context, WebAppUtils.UiLauncherActivity.class);
            applyTo(intent);
            return intent;
        }

        /**
         * Returns null for a missing or unknown command name.
         */
        public static WebViewCommand fromIntent(Intent intent) {
            return find(WebViewCommand.class, intent.getStringExtra(EXTRA_COMMAND), null);
        }
    }

    /** The network whose usage a details command shows. */
    public enum TimelineSource {
        Mobile,
        Wifi;

        public boolean isMobile() {
            return this == Mobile;
        }

        public void applyTo(Intent intent) {
            intent.putExtra(EXTRA_TIMELINE_SOURCE, name());
        }

        /**
         * A missing or unknown name gives fallback.
         */
        public static TimelineSource fromIntent(Intent intent, TimelineSource fallback) {
            return find(TimelineSource.class, intent.getStringExtra(EXTRA_TIMELINE_SOURCE), fallback);
        }
    }

    /**
     * All of these behave the same; only the class name differs.
     */
    public static class WebAppActivity0 extends WebViewActivity {}
    public static class WebAppActivity1 extends WebViewActivity {}
    public static class WebAppActivity2 extends WebViewActivity {}
    public static class WebAppActivity3 extends WebViewActivity {}
    public static class WebAppActivity4 extends WebViewActivity {}
    public static class WebAppActivity5 extends WebViewActivity {}
    public static class WebAppActivity6 extends WebViewActivity {}
    public static class WebAppActivity7 extends WebViewActivity {}
    public static class WebAppActivity8 extends WebViewActivity {}
    public static class WebAppActivity9 extends WebViewActivity {}
    public static class WebAppActivityMainProcess extends WebViewActivity {}

    /**
     * The external-session counterparts also differ only in class name.
     */
    public static class WebAppExtActivity0 extends WebViewActivity {}
    public static class WebAppExtActivity1 extends WebViewActivity {}
    public static class WebAppExtActivity2 extends WebViewActivity {}
    public static class WebAppExtActivity3 extends WebViewActivity {}
    public static class WebAppExtActivity4 extends WebViewActivity {}
    public static class WebAppExtActivity5 extends WebViewActivity {}
    public static class WebAppExtActivity6 extends WebViewActivity {}
    public static class WebAppExtActivity7 extends WebViewActivity {}
    public static class WebAppExtActivity8 extends WebViewActivity {}
    public static class WebAppExtActivity9 extends WebViewActivity {}
    public static class WebAppExtActivityMainProcess extends WebViewActivity {}

    /**
     * These are set in onCreate; webView stays null if onCreate finishes early.
     */
    private WebView webView;
    private WebViewSession session;
    /**
     * The raw config bundle from the intent, which openExternal passes on unchanged.
     */
    private Bundle config;
    /**
     * The record read from config; its name, url, id and domains are used below.
     */
    private UrlUtils webApp;
    private GeolocationPermissionManager geolocation;
    /**
     * Makes START_PAGE_LOADED fire only on the first finished page, not on later navigations.
     */
    private boolean startPageLoaded;
    /**
     * True between onResume and onPause; isInForeground reports it.
     */
    private boolean resumed;
    /**
     * Stops onWindowFocusChanged from asking for the runtime permission again each time focus
     * returns during one geolocation prompt; a new prompt resets it.
     */
    private boolean locationAsked;

    /**
     * A linear search by exact, case-sensitive constant name. A null name or no match gives
     * fallback; for example "main" does not match Main.
     */
    private static <E extends Enum<E>> E find(Class<E> type, String name, E fallback) {
        if (name != null) {
            for (E value : type.getEnumConstants()) {
                if (value.name().equals(name)) {
                    return value;
                }
            }
        }
        return fallback;
    }

    boolean isInForeground() {
        return resumed;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        session = WebViewSession.fromIntent(intent, WebViewSession.Main);
        // The session is read first, so sendEvent can tag events even on the first call.
        config = BundleHelper.readBundle(intent);
        webApp = config != null ? BundleHelper.readRecord(config) : null;
        // Without a readable record the activity finishes before any view is set up, which is why
        // onDestroy and onBackPressed check webView for null.
        if (webApp == null) {
            finish();
            return;
        }
        setContentView(R.layout.webview_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(webApp.name);
        geolocation = new GeolocationPermissionManager(this);
        webView = (WebView) findViewById(R.id.web_view);
        // JavaScript, DOM storage and geolocation are switched on; geolocation prompts then reach
        // ChromeClient.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new Client());
        webView.setWebChromeClient(new ChromeClient());
        // Downloads are not saved by the view; the URL is handed to an app that views it.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, length) -> openOutside(url));
        // Installed before loadUrl below, so the bridge is in place before the first page loads.
        new JsBridge(webView, this).install();
        // Sent before loading starts, so CREATE always comes ahead of START_PAGE_LOADED.
        sendEvent(LifecycleEvent.CREATE);
        String url = intent.getStringExtra(EXTRA_URL);
        // A missing or empty EXTRA_URL falls back to the start URL; external sessions get the
        // clicked URL here.
        webView.loadUrl(StringUtils.isEmpty(url) ? webApp.url : url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        webView.onResume();
        sendEvent(LifecycleEvent.RESUME);
    }

    @Override
    protected void onPause() {
        // The foreground flag is cleared and the event sent before super.onPause runs.
        resumed = false;
        webView.onPause();
        sendEvent(LifecycleEvent.PAUSE);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Any pending prompt is cancelled with true before the view is destroyed; both fields are
        // null-checked because onCreate may finish early.
        if (geolocation != null) {
            geolocation.cancelRequest(true);
        }
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first and leaves the activity only when there is none.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only main sessions offer adding a shortcut.
        if (session.isMain()) {
            menu.add(Menu.NONE, MENU_ADD_SHORTCUT, Menu.NONE, R.string.web_app_button_shortcut);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ADD_SHORTCUT) {
            // The request goes as a broadcast to WebViewCommandReceiver, with the web app id under
            // EXTRA_PACKAGE_NAME.
            Intent command = new Intent(this, WebAppUtils.WebViewCommandReceiver.class);
            WebViewCommand.InstallShortcut.applyTo(command);
            command.putExtra(EXTRA_PACKAGE_NAME, webApp.id);
            sendBroadcast(command);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The geolocation dialog closed: a site that was allowed gets its answer once the app has the
     * location permission, which is asked for once per request.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && geolocation != null && geolocation.isAllowPending()) {
            // The permission is already granted, so the site gets its answer at once.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                geolocation.resolveRequest(true);
            } else if (!locationAsked) {
                // Set before the request, because focus comes back when the system dialog closes;
                // this stops a denial from triggering a second request.
                locationAsked = true;
                requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_LOCATION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as when the request is cancelled, counts as a denial.
        if (requestCode == REQUEST_LOCATION) {
            geolocation.resolveRequest(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    /**
     * Each event carries the session name, the event name and the web app id to
     * WebViewEventReceiver.
     */
    private void sendEvent(LifecycleEvent event) {
        Intent intent = new Intent(this, WebAppUtils.WebViewEventReceiver.class);
        session.applyTo(intent);
        intent.putExtra(EXTRA_EVENT, event.name());
        intent.putExtra(EXTRA_PACKAGE_NAME, webApp.id);
        sendBroadcast(intent);
    }

    /** A page of the web app's own site, or of a subdomain of it. */
    private boolean isOwnPage(Uri uri) {
        // A URI without a host counts as an own page and stays in this view.
        String host = uri.getHost();
        if (host == null) {
            return true;
        }
        // The host is lowercased with Locale.US so that case rules of other locales cannot change
        // the match; domains are compared as stored.
        host = host.toLowerCase(Locale.US);
        for (String domain : webApp.domains) {
            String base = domain.startsWith("www.") ? domain.substring(4) : domain;
            if (host.equals(base) || host.endsWith("." + base)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the external session through WebAppExtLauncherActivity with the same config and the
     * target URL, which that session's onCreate loads.
     */
    private void openExternal(String url) {
        Intent intent = new Intent(this, WebAppUtils.WebAppExtLauncherActivity.class);
        BundleHelper.putIntoIntent(intent, config);
        intent.putExtra(EXTRA_URL, url);
        startActivity(intent);
    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW for it.
     */
    private void openOutside(String url) {
        ActivityUtils.startActivitySafely(this, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void onDownload(String fileName, int type) {
        openOutside(fileName);
    }

    @Override
    public void onCheckExit() {
        // Closes only when there is no page history; otherwise the bridge's request has no effect.
        if (!webView.canGoBack()) {
            finish();
        }
    }

    @Override
    public void onSaveBlob(String url) {
        openOutside(url);
    }

    private class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            String scheme = uri.getScheme();
            // Non-web schemes such as mailto: or tel: go to other apps; returning true stops the
            // view from loading them itself.
            if (!"http".equals(scheme) && !"https".equals(scheme)) {
                openOutside(uri.toString());
                return true;
            }
            // A main session keeps its own pages and sends others to an external session; an
            // external session loads anything, since false lets the view proceed.
            if (session.isMain() && !isOwnPage(uri)) {
                openExternal(uri.toString());
                return true;
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (!startPageLoaded) {
                startPageLoaded = true;
                sendEvent(LifecycleEvent.START_PAGE_LOADED);
            }
        }
    }

    private class ChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            // Badges come only from main sessions.
            if (!session.isMain() || title == null) {
                return;
            }
            // "(12) Inbox" gives 12 and "(99+) Feed" gives 99. A title with no leading count gives
            // 0, which is sent too, so the badge is cleared.
            Matcher m = TITLE_COUNT.matcher(title.trim());
            int count = m.find() ? Integer.parseInt(m.group(1)) : 0;
            sendBroadcast(WebAppBadges.createSetBadgeIntent(WebViewActivity.this, webApp.id, count));
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // A new prompt resets the flag, so each request may ask for the permission once.
            locationAsked = false;
            geolocation.requestPermission(origin, callback);
        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            // The page withdrew its prompt, so the pending request is cancelled with false, unlike
            // the true passed in onDestroy.
            geolocation.cancelRequest(false);
        }
    }
}
