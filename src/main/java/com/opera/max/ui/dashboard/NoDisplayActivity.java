package com.opera.max.ui.dashboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shows nothing and finishes at once. Starting it from an activity whose task went to the
 * background, for example behind the system settings, brings that task back to the front.
 */
public class NoDisplayActivity extends Activity {

    public static void start(Context context) {
        Intent intent = new Intent(context, NoDisplayActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Finishes the activity without a closing animation. */
    public static void close(Activity activity) {
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        close(this);
    }
}
