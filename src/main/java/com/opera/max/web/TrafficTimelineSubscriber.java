/*
 * Holds two WebUsageManager usage subscriptions for the process: one filtered to the carriers of
 * DataMode.Both, one to those of DataMode.Mobile. start() and stop() must alternate; start
 * subscribes only when nothing is held, and stop releases both. State events from either
 * subscription are matched by identity and reported to the ListenerSet under BothMode or
 * MobileMode. getTimelineResult takes the counter of the Both subscription, or an empty counter
 * while stopped.
 */
package com.opera.max.web;

import android.content.Context;

import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.Preconditions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TrafficTimelineSubscriber {
    private static TrafficTimelineSubscriber instance;

    /**
     * Not synchronized; only the first call's context is used, and later ones are ignored.
     */
    public static TrafficTimelineSubscriber getInstance(Context appContext) {
        if (instance == null) {
            instance = new TrafficTimelineSubscriber(appContext);
        }
        return instance;
    }

    private final Context appContext;
    private TrafficUsage.CounterSubscription bothSubscription;
    private TrafficUsage.CounterSubscription mobileSubscription;

    private TrafficTimelineSubscriber(Context appContext) {
        // Keeps the application context so the singleton does not hold on to an activity.
        this.appContext = appContext.getApplicationContext();
    }

    public TrafficUsage.UsageCounter getTimelineResult() {
        if (bothSubscription != null)
            return bothSubscription.takeCounter();

        return TrafficUsage.UsageCounter.empty();
    }

    public void start() {
        Preconditions.check(!isSubscribed());

        if (!isSubscribed())
            subscribe();
    }

    public void stop() {
        Preconditions.check(isSubscribed());

        if (isSubscribed())
            cancelSubscriptions();
    }

    private boolean isSubscribed() {
        // Testing only bothSubscription is enough because subscribe and cancelSubscriptions set
        // and clear both fields together.
        return bothSubscription != null;
    }

    private void subscribe() {
        // Releases anything still held before two new subscriptions replace it.
        cancelSubscriptions();

        bothSubscription = WebUsageManager.getInstance(appContext).loadUsage(
                null, TrafficUsage.UsageFilter.forCarriers(DataMode.Both.getCarriers()), onStateChanged);

        mobileSubscription = WebUsageManager.getInstance(appContext).loadUsage(
                null, TrafficUsage.UsageFilter.forCarriers(DataMode.Mobile.getCarriers()), onStateChanged);

        // The active flags are aligned with the listeners first; the notifications below then
        // report each subscription that ended up active.
        syncListeners();

        if (bothSubscription.isActive())
            listeners.notifyActive(BothMode);

        if (mobileSubscription.isActive())
            listeners.notifyActive(MobileMode);
    }

    /**
     * Identity checks drop events from subscriptions that were already released and whose fields
     * were nulled or replaced.
     */
    private final TrafficUsage.SubscriptionListener onStateChanged = new TrafficUsage.SubscriptionListener() {
        @Override
        public void onEvent(TrafficUsage.Subscription subscription) {
            if (subscription == bothSubscription) {
                listeners.notifyActive(BothMode);
            } else if (subscription == mobileSubscription) {
                listeners.notifyActive(MobileMode);
            }
        }
    };

    private void cancelSubscriptions() {
        if (bothSubscription != null) {
            bothSubscription.release();
            bothSubscription = null;
        }

        if (mobileSubscription != null) {
            mobileSubscription.release();
            mobileSubscription = null;
        }
    }

    private void syncListeners() {
        if (bothSubscription != null) {
            boolean isActive = bothSubscription.isActive();
            // Flipping only on mismatch leaves the subscription's flag equal to the listener state
            // for its mode.
            if (isActive != listeners.isActive(BothMode))
                bothSubscription.setActive(!isActive);
        }
        if (mobileSubscription != null) {
            boolean isActive = mobileSubscription.isActive();
            if (isActive != listeners.isActive(MobileMode))
                mobileSubscription.setActive(!isActive);
        }
    }

    /**
     * Distinct bits passed as the mode to the ListenerSet.
     */
    private static final int BothMode = 0x01;
    private static final int MobileMode = 0x02;

    private final ListenerSet listeners = new ListenerSet();

    private class ListenerSet {
        private final List<Object> items = new ArrayList<>();

        public boolean isActive(int mode) {
            Iterator<Object> iterator = items.iterator();
            // Any entry in this set is unsupported and fails hard
            if (iterator.hasNext()) {
                androidx.appcompat.app.F_2.a(iterator.next());
                throw null;
            }
            return false;
        }

        public void notifyActive(int mode) {
            Iterator<Object> iterator = items.iterator();
            if (iterator.hasNext()) {
                androidx.appcompat.app.F_2.a(iterator.next());
                throw null;
            }
        }

    }
}
