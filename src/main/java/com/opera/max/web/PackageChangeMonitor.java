/*
 * Keeps a single lazily created monitor that turns Android package added, replaced and removed
 * broadcasts into listener callbacks. The first addListener registers a receiver filtered on those
 * three actions and the "package" data scheme. The receiver reads the package name and the
 * replacing extra, then postEvent hands a PackageEvent to the EventDispatcher. Each listener is
 * wrapped in a PackageEventHandler that unpacks the event and calls onPackageEvent. removeListener
 * unregisters the receiver once the dispatcher is empty, so the receiver is only registered while
 * listeners exist.
 */
package com.opera.max.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.opera.max.BoostApplication;
import com.opera.max.util.EventDispatcher;
import com.opera.max.util.MessageTask;

import app.ui.BitUtils;

/*
    Package Monitor
    
    Posts events based on Android package
    changes (e.g. ADDED, REPLACED, REMOVED)
    to registered Listeners.
*/

public class PackageChangeMonitor {
    /**
     * Created on the first getInstance call; the method is synchronized so concurrent first calls
     * still yield one instance.
     */
    private static PackageChangeMonitor instance;
    private final PackageReceiver receiver;
    private final EventDispatcher dispatcher;
    /**
     * Tracks receiver registration so register and unregister run at most once per transition;
     * both are only reached under the lock of addListener or removeListener.
     */
    private boolean registered;

    public static synchronized PackageChangeMonitor getInstance() {
        if (instance == null)
            instance = new PackageChangeMonitor();
        return instance;
    }

    private PackageChangeMonitor() {
        receiver = new PackageReceiver();
        dispatcher = new EventDispatcher();
    }

    public interface PackageListener {
        void onPackageEvent(String action, String packageName, boolean replacing);
    }

    public enum PackageAction {
        Added,
        AddedReplacing,
        Removed,
        RemovedReplacing,
        Replaced;

        /**
         * For example, PACKAGE_REMOVED with replacing true gives RemovedReplacing, and
         * PACKAGE_REPLACED ignores the flag; a null or other action yields null.
         */
        public static PackageAction fromAction(String action, boolean replacing) {
            if (action != null) {
                switch (action) {
                    case "android.intent.action.PACKAGE_ADDED":
                        return replacing ? AddedReplacing : Added;
                    case "android.intent.action.PACKAGE_REMOVED":
                        return replacing ? RemovedReplacing : Removed;
                    case "android.intent.action.PACKAGE_REPLACED":
                        return Replaced;
                }
            }
            return null;
        }
    }

    private synchronized void postEvent(String action, String packageName, boolean replacing) {
        dispatcher.post(new PackageEventHandler.PackageEvent(action, packageName, replacing), 0);
    }

    private void register() {
        if (!registered) {
            registered = true;

            // Package broadcasts carry a "package:" data URI, so the filter needs that data scheme
            // to match them.
            IntentFilter filter = new IntentFilter("android.intent.action.PACKAGE_ADDED");
            filter.addAction("android.intent.action.PACKAGE_REPLACED");
            filter.addAction("android.intent.action.PACKAGE_REMOVED");
            filter.addDataScheme("package");

            BitUtils.registerReceiver(BoostApplication.getAppContext(), receiver, filter);
        }
    }

    private void unregister() {
        if (registered) {
            registered = false;

            BoostApplication.getAppContext().unregisterReceiver(receiver);
        }
    }

    public synchronized void addListener(PackageListener l) {
        dispatcher.add(new PackageEventHandler(l));
        register();
    }

    /**
     * The return value is whatever the dispatcher reports for the removal; the receiver is dropped
     * only once no handlers remain.
     */
    public synchronized boolean removeListener(PackageListener l) {
        boolean removed = dispatcher.remove(l);
        if (dispatcher.isEmpty())
            unregister();
        return removed;
    }

    private class PackageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The data URI is required because the package name is taken from it; for "package:x",
            // getSchemeSpecificPart gives "x".
            if (intent.getAction() != null && intent.getData() != null && (intent.getAction().equals("android.intent.action.PACKAGE_ADDED") || intent.getAction().equals("android.intent.action.PACKAGE_REMOVED") || intent.getAction().equals("android.intent.action.PACKAGE_REPLACED"))) {
                // A missing replacing extra counts as false.
                boolean extra = intent.getBooleanExtra("android.intent.extra.REPLACING", false);
                String packageName = intent.getData().getSchemeSpecificPart();
                postEvent(intent.getAction(), packageName, extra);
            }
        }
    }

    private static class PackageEventHandler extends MessageTask {
        PackageEventHandler(PackageListener l) {
            // The handler is built with the main Looper, which it passes to MessageTask along with
            // the listener.
            super(l, Looper.getMainLooper());
        }

        @Override
        protected boolean onMessage(int i, int j, int k, Object obj) {
            // obj is always the PackageEvent built in postEvent; the three int arguments are not
            // read.
            PackageEvent event = (PackageEvent) obj;
            ((PackageListener) getListener()).onPackageEvent(event.action, event.packageName, event.replacing);
            return true;
        }

        private static class PackageEvent {
            private final String action;
            private final String packageName;
            private final boolean replacing;

            private PackageEvent(String action, String packageName, boolean replacing) {
                this.action = action;
                this.packageName = packageName;
                this.replacing = replacing;
            }
        }
    }
}
