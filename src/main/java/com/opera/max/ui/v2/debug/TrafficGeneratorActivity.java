/*
 * Hosts a TrafficGeneratorFragment inside a toolbar layout. It also holds a GeneratorController
 * reference that other code sets and reads through setGenerator and getGenerator; the activity
 * never creates one itself.
 */
package com.opera.max.ui.v2.debug;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;

import com.opera.max.global.R;
import com.opera.max.ui.v2.ActivityHelper;
import com.opera.max.ui.v2.debug.generator.GeneratorController;

public class TrafficGeneratorActivity extends AppCompatActivity {
    /**
     * Null until setGenerator is called. It is a plain field, so it is not kept when the activity
     * is recreated.
     */
    private GeneratorController mGenerator;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, TrafficGeneratorActivity.class);
        ActivityHelper.startActivity(activity, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.v2_activity_toolbar);

        Toolbar toolbarView = (Toolbar) findViewById(R.id.v2_toolbar);
        // replace runs on every onCreate, so after a recreation a new fragment instance takes the
        // place of any restored one.
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.v2_activity_toolbar_content, new TrafficGeneratorFragment())
            .commit();

        ActivityHelper.setupToolbar(this, toolbarView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up in the toolbar finishes the screen.
        if (item != null && item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        // Runs on every finish path, not only the Up item.
        ActivityHelper.onActivityFinished(this);
    }

    public void setGenerator(GeneratorController mons) {
        this.mGenerator = mons;
    }

    public GeneratorController getGenerator() {
        return this.mGenerator;
    }
}
