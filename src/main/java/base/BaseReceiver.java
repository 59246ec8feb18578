package base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A receiver that hands every intent it gets, when there is one, to handleIntent.
 */
public abstract class BaseReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            handleIntent(context, intent);
        }
    }

    public abstract void handleIntent(Context context, Intent intent);
}
