package common;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

/**
 * Registering broadcast receivers as the platform wants them declared (Android 13 and later ask
 * whether other apps may send to them).
 */
public abstract class ReceiverHelper {
    /** The flags of the app's own PendingIntents. */
    public static final int pendingIntentFlags = PendingIntent.FLAG_IMMUTABLE;

    /** A receiver of the system's broadcasts. */
    public static void registerSystemReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED);
    }

    /** A receiver of the app's own broadcasts; exported lets other apps send to it too. */
    public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, boolean exported) {
        ContextCompat.registerReceiver(context, receiver, filter,
                exported ? ContextCompat.RECEIVER_EXPORTED : ContextCompat.RECEIVER_NOT_EXPORTED);
    }
}
