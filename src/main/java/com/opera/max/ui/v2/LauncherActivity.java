/*
 * Lists apps with savings in a full-screen list, optionally under a header card, and launches the
 * app the user taps. startWithHeader packs four resource ids into the intent. onCreate sets up the
 * toolbar and the list, then readHeaderExtras reads the four ids back. Tapping a row launches that
 * app and closes the screen. restoreBackStack lets finish tell that exit apart from leaving
 * through the home button.
 */
package com.opera.max.ui.v2;

import app.ui.listeners.BaseActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.opera.max.global.R;
import com.opera.max.ui.v2.cards.LauncherCard;
import com.opera.max.ui.v2.cards.BaseCard;
import com.opera.max.util.IntentUtils;
import com.opera.max.web.AppManager;
import com.opera.max.web.AppManager.AppInfo;

import analytics.Analytics;
import analytics.AnalyticsParam;
import analytics.AnalyticsEvent;
import common.ActivityNavigator;

public final class LauncherActivity extends BaseActivity {

    /**
     * Reuses the card's adapter, with the same items and icon cache, and changes only the row
     * layout.
     */
    private static final class LauncherAdapter extends LauncherCard.CardAdapter {
        private LauncherAdapter(Context context) {
            super(context);
        }

        @Override
        protected int getLayoutResId() {
            return R.layout.v2_activity_launcher_item;
        }
    }

    /**
     * Stays true unless the user launched an app from the list; finish reads it to decide whether
     * ActivityNavigator.exit runs.
     */
    private boolean restoreBackStack = true;
    private LauncherAdapter adapter;

    private void addHeader(int iconId, int iconColor, int titleId, int msgId) {
        HeaderView headerView = new HeaderView(this);
        headerView.bind(iconId, iconColor, titleId, msgId);

        LinearLayout header = (LinearLayout) findViewById(R.id.header);
        header.addView(headerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    // The header is only added when all four extras are present
    private void readHeaderExtras() {
        // -1 marks a missing extra, and a null intent is treated the same way, so each lookup
        // returns early at the first missing value.
        int titleId = getIntent() != null ? getIntent().getIntExtra("EXTRA_HEADER_TITLE_ID", -1) : -1;

        if (titleId == -1) {
            return;
        }

        int messageId = getIntent() != null ? getIntent().getIntExtra("EXTRA_HEADER_MSG_ID", -1) : -1;

        if (messageId == -1) {
            return;
        }

        int iconId = getIntent() != null ? getIntent().getIntExtra("EXTRA_HEADER_ICON_ID", -1) : -1;

        if (iconId == -1) {
            return;
        }

        int iconColor = getIntent() != null ? getIntent().getIntExtra("EXTRA_HEADER_ICON_COLOR_ID", -1) : -1;

        if (iconColor == -1) {
            return;
        }

        // The extras were stored in title, message, icon, color order, but addHeader takes the
        // icon and color first.
        addHeader(iconId, iconColor, titleId, messageId);
    }

    /**
     * The flag is cleared before finish, so finish skips ActivityNavigator.exit. This happens even
     * when launchApp found no launch intent and started nothing.
     */
    private void handleItemClick(AdapterView<?> parent, View view, int pos, long id) {
        AppInfo webApp = ((LauncherCard.CardItem) parent.getItemAtPosition(pos)).webApp;
        launchApp(webApp);
        restoreBackStack = false;
        finish();
    }

    /**
     * Does nothing when IntentUtils finds no launch intent for the package, and the launch is
     * logged only after startActivity has been called.
     */
    private void launchApp(AppInfo webApp) {
        AppManager store = AppManager.getInstance(LauncherActivity.this);
        Intent launchIntent = IntentUtils.getLaunchIntent(LauncherActivity.this, store, webApp.getPackageName());
        if (launchIntent != null) {
            startActivity(launchIntent);
            logLaunch(webApp);
        }
    }

    private void logLaunch(AppInfo webApp) {
        Analytics.start(AnalyticsEvent.LAUNCHER_ACTIVITY_APP_LAUNCH)
                .put(AnalyticsParam.APP_NAME, webApp.getLabel())
                .put(AnalyticsParam.APP_PACKAGE_NAME, webApp.getPackageName())
                .send();
    }

    public static void startWithHeader(Context context, int titleId, int msgId, int iconId, int iconColor) {
        Intent intent = new Intent(context, LauncherActivity.class);
        intent.putExtra("EXTRA_HEADER_TITLE_ID", titleId);
        intent.putExtra("EXTRA_HEADER_MSG_ID", msgId);
        intent.putExtra("EXTRA_HEADER_ICON_ID", iconId);
        intent.putExtra("EXTRA_HEADER_ICON_COLOR_ID", iconColor);

        ActivityNavigator.start(context, intent);
    }

    @Override
    public void finish() {
        super.finish();

        if (restoreBackStack) {
            ActivityNavigator.exit(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_activity_launcher);

        Toolbar toolbar = (Toolbar) findViewById(R.id.v2_toolbar);
        setSupportActionBar(toolbar);

        final ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        ListView listView = (ListView) findViewById(R.id.v2_list);
        // The adapter is kept in a field so onDestroy can release its icon cache.
        listView.setAdapter(adapter = new LauncherAdapter(this));
        listView.setOnItemClickListener((parent, view, pos, id) -> handleItemClick(parent, view, pos, id));

        // Runs after setContentView, because addHeader looks up the header container in the
        // inflated layout.
        readHeaderExtras();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter.release();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button finishes with restoreBackStack still true, so ActivityNavigator.exit
        // runs.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private static class HeaderView extends BaseCard {
        public HeaderView(Context context) {
            super(context);
        }

        public void bind(int iconId, int accentColor, int titleId, int messageId) {
            iconView.setImageResource(iconId);
            setIconTint(accentColor);
            titleView.setText(titleId);
            messageView.setText(messageId);
            // The header card has no actions, so its button bar (divider and button) is hidden.
            divider.setVisibility(GONE);
            primaryButton.setVisibility(GONE);
        }
    }
}
