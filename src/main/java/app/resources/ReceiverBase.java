/*
 * onReceive adds nothing: subclasses get the same context and intent, under the same limits as
 * onReceive itself.
 */
package app.resources;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A receiver that hands each broadcast to handleIntent.
 */
public abstract class ReceiverBase extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        handleIntent(context, intent);
    }

    public abstract void handleIntent(Context context, Intent intent);
}
