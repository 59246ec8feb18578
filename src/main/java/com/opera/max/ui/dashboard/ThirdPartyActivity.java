/*
 * Shows the licences layout under a toolbar. Entry and exit use ActivityUtils transitions: start
 * applies the exit transition of the caller, and finish overrides the enter transition.
 */
package com.opera.max.ui.dashboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.opera.max.global.R;

import app.ui.ActivityUtils;
import app.ui.listeners.BaseActivity;

/**
 * The licences of the libraries that the app uses.
 */
public class ThirdPartyActivity extends BaseActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, ThirdPartyActivity.class);
        // A start from a non-activity context needs a new task.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ActivityUtils.startActivityWithExitTransition(context, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.third_party_activity);
        UiUtils.setupToolbar(this, (Toolbar) findViewById(R.id.toolbar));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up arrow closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        // Runs after super.finish so that it replaces the default closing animation.
        super.finish();
        ActivityUtils.overrideEnterTransition(this);
    }
}
