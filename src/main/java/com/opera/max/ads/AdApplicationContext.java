/*
 * Wraps the application context handed to ad code so that calls to startActivity(Intent) on it
 * first pass through registered intent rewriters and, while the device is locked, are held back
 * until the user unlocks. getInstance keeps one wrapper per ad source, each built on
 * BoostApplication's app context. startActivity runs rewriteIntent and then delayIntentIfLocked. A
 * delayed intent goes to its own IntentDelayer receiver, which waits for a USER_PRESENT broadcast,
 * relaunches the intent as a new task and then unregisters itself.
 */
package com.opera.max.ads;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.opera.max.BoostApplication;
import com.opera.max.ui.dashboard.UiUtils;
import app.ui.BitUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AdApplicationContext extends ContextWrapper {
    /**
     * Holds one wrapper per ad source, created lazily in getInstance and never removed; the
     * initial capacity is the number of AdSource values.
     */
    private static final Map contextCache = new HashMap(AdManager.AdSource.values().length);
    /**
     * Despite its name, holds AdIntentRewriter instances in registration order, and rewriteIntent
     * tries them in that order.
     */
    private static final ArrayList pendingIntents = new ArrayList();

    private final AdManager.AdSource adType;

    /**
     * One-shot receiver: each delayed intent gets its own instance, which handles a single
     * USER_PRESENT broadcast and then unregisters whether or not the intent was launched.
     */
    private static final class IntentDelayer extends BroadcastReceiver {
        static void scheduleDelayed(Context context, Intent adIntent) {
            IntentDelayer handler = new IntentDelayer(adIntent);

            IntentFilter intentFilter = new IntentFilter("android.intent.action.USER_PRESENT");
            BitUtils.registerReceiver(context, handler, intentFilter);
        }

        private final Intent intent;
        /**
         * Uses elapsed realtime, which keeps counting through deep sleep, so the age check in
         * onReceive is not affected by changes to the wall clock.
         */
        private final long createdAt;

        private IntentDelayer(Intent adIntent) {
            intent = adIntent;
            createdAt = SystemClock.elapsedRealtime();
        }

        @Override
        public void onReceive(Context context, Intent unused) {
            final long now = SystemClock.elapsedRealtime();

            // Delayed intents older than 10 minutes are dropped
            if ((now - createdAt) < 600000L) {

                AdManager.log("IntentDelayer.onReceive USER_PRESENT - invoking delayed intent: " + intent);

                // The intent is started from a receiver rather than an activity, so it needs the
                // new-task flag to start an activity from this non-activity context.
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);

                // Any exception from the launch is swallowed so that the receiver still reaches
                // the unregister call below.
                try {

                    Context appContext = BoostApplication.getAppContext();

                    if (appContext instanceof BoostApplication) {

                        AdManager.log("BoostApplication.startActivityNoDelay() : intent=" + intent);

                        ((BoostApplication) appContext).startActivityDirect(intent);
                    } else {
                        appContext.startActivity(intent);
                    }

                } catch (Exception ignore) {
                }
            }

            // Runs for both launched and dropped intents. Registration used BoostApplication's app
            // context, passed in by delayIntentIfLocked, so unregistering through the same context
            // matches it.
            BoostApplication.getAppContext().unregisterReceiver(this);
        }
    }

    /**
     * Returns true when the intent has been handed to an IntentDelayer, in which case the caller
     * must not start it itself. Returns false when the device is unlocked or no KeyguardManager is
     * available.
     */
    public static boolean delayIntentIfLocked(Context context, Intent intent) {

        KeyguardManager manager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        final boolean delayIntent = manager != null && !UiUtils.isDeviceUnlocked(manager);

        AdManager.log("delayAdIntent delay=" + delayIntent + " intent=" + intent + " extras=" + intent.getExtras());

        if (delayIntent) {

            AdManager.AdSessionTracker.getInstance().track();
            IntentDelayer.scheduleDelayed(BoostApplication.getAppContext(), intent);
            return true;
        }

        return false;
    }

    public interface AdIntentRewriter {
        boolean rewrite(Context context, Intent intent);
    }

    /**
     * Lazily creates and caches the wrapper for adType, so repeated calls with the same source
     * return the same instance; a null adType is a valid HashMap key and gets its own entry.
     */
    public static AdApplicationContext getInstance(AdManager.AdSource adType) {

        Map cache = AdApplicationContext.contextCache;
        AdApplicationContext adContext = (AdApplicationContext) cache.get(adType);

        if (adContext == null) {

            adContext = new AdApplicationContext(BoostApplication.getAppContext(), adType);
            cache.put(adType, adContext);
        }

        return adContext;
    }

    public static void registerRewriter(AdIntentRewriter rewriter) {
        AdApplicationContext.pendingIntents.add(rewriter);
    }

    /**
     * Stops at the first rewriter that returns true, so later rewriters never see that intent.
     * Returns false when none claim it or none are registered.
     */
    public static boolean rewriteIntent(Context context, Intent intent) {

        for (AdApplicationContext.AdIntentRewriter rewriter : (ArrayList<AdIntentRewriter>) AdApplicationContext.pendingIntents) {

            if (rewriter.rewrite(context, intent)) {
                AdManager.log("rewriteAdIntent() from " + rewriter.getClass().getName());
                return true;
            }
        }

        return false;
    }

    private AdApplicationContext(Context context, AdManager.AdSource adType) {
        super(context);
        this.adType = adType;
    }

    public AdManager.AdSource getAdType() {
        return adType;
    }

    /**
     * Returning the wrapper itself means ad code that asks it for its application context still
     * gets an object whose startActivity rewrites and delays intents.
     */
    @Override
    public Context getApplicationContext() {
        return this;
    }

    @Override
    public void startActivity(Intent intent) {
        AdManager.log("MaxAdApplicationContext.startActivity");

        // The rewrite result is ignored: the intent is launched or delayed whether or not a
        // rewriter changed it.
        AdApplicationContext.rewriteIntent(this, intent);

        if (!AdApplicationContext.delayIntentIfLocked(this, intent)) {
            super.startActivity(intent);
        }
    }

    /**
     * Registration and unregistration both go to the same base context, so a callback registered
     * here can be removed through unregisterComponentCallbacks here.
     */
    @Override
    public void registerComponentCallbacks(ComponentCallbacks callback) {
        getBaseContext().registerComponentCallbacks(callback);
    }

    @Override
    public void unregisterComponentCallbacks(ComponentCallbacks callback) {
        getBaseContext().unregisterComponentCallbacks(callback);
    }
}
