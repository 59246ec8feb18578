/*
 * Static pass-through asking a PackageManager which activities can handle an Intent, with flags
 * given as a ResolveInfoFlags object; the result is a raw List.
 */
package app.adapters;

import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.List;

public abstract class IntentActivityQuery {

    public static List queryActivities(PackageManager manager, Intent intent, PackageManager.ResolveInfoFlags flags) {
        return manager.queryIntentActivities(intent, flags);
    }
}
