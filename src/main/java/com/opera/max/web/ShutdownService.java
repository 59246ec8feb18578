/*
 * Collects clients that ask for a shutdown and answers each of them once. The first code 1 message
 * registers this service with ShutdownCoordinator and calls requestShutdown. A false result
 * answers success at once; otherwise success comes through onShutdownRequested, or failure after a
 * ten-second timeout. Code 2 removes a client and resets when none remain. Replies use code 1 with
 * arg1 0 for success and -1 for failure, and every reply round clears the list and resets.
 */
package com.opera.max.web;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ShutdownService extends Service implements ShutdownCoordinator.ShutdownCallback {
    private final Messenger messenger = new Messenger(new ShutdownHandler(this));
    private List<Messenger> clients = new ArrayList<>();
    /**
     * True from the first request until a reply round or a reset; requests arriving meanwhile only
     * join the list.
     */
    private boolean shutdownPending;

    /**
     * Created with the service on its thread, so the timeout runs on the same looper as client
     * messages.
     */
    private final Handler handler = new Handler();
    private final Runnable shutdownRunnable = new Runnable() {
        public void run() {
            notifyClientsAndStop(false);
        }
    };
    private boolean delayScheduled;

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
        clients.clear();
        releaseAndReset();
    }

    public void handleClientMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // Duplicates are kept, so a client that asks twice gets two replies.
                clients.add(msg.replyTo);

                if (!shutdownPending) {
                    shutdownPending = true;
                    ShutdownCoordinator shutdownCoordinator = ShutdownCoordinator.getInstance();
                    shutdownCoordinator.addShutdownCallback(this);
                    if (!shutdownCoordinator.requestShutdown()) {
                        // nothing to wait for, notify clients immediately
                        notifyClientsAndStop(true);
                    } else {
                        // wait for the callback, fail after a timeout
                        scheduleDelayedStop();
                    }
                }
                break;
            case 2:
                // Removes one entry; Messenger equality compares the underlying binder, so the
                // sender's own entry matches.
                clients.remove(msg.replyTo);
                if (clients.isEmpty()) {
                    releaseAndReset();
                }
                break;
        }
    }

    // called by ShutdownCoordinator
    @Override
    public void onShutdownRequested() {
        notifyClientsAndStop(true);
    }

    private void notifyClientsAndStop(boolean success) {
        for (Messenger client: clients) {
            // All clients get the same result code, and a RemoteException from a dead client is
            // ignored so the rest are still served.
            int result = success ? 0 : -1;
            Message reply = Message.obtain(null, 1, result, 0);
            try {
                client.send(reply);
            } catch (RemoteException e) {
                // do nothing
            }
        }
        clients.clear();
        releaseAndReset();
    }

    private void releaseAndReset() {
        cancelScheduledStop();
        ShutdownCoordinator shutdownCoordinator = ShutdownCoordinator.getInstance();
        shutdownCoordinator.removeShutdownCallback(this);
        shutdownPending = false;
    }

    private void scheduleDelayedStop() {
        // Cancelling first keeps at most one timeout pending.
        cancelScheduledStop();
        handler.postDelayed(shutdownRunnable, 10000); // 10 seconds
        delayScheduled = true;
    }

    private void cancelScheduledStop() {
        if (delayScheduled) {
            handler.removeCallbacks(shutdownRunnable);
            delayScheduled = false;
        }
    }

    // Handle incoming messages from clients.
    private static class ShutdownHandler extends Handler {
        private final WeakReference<ShutdownService> serviceRef;

        public ShutdownHandler(ShutdownService service) {
            serviceRef = new WeakReference<ShutdownService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            ShutdownService service = serviceRef.get();
            if (service != null) {
                service.handleClientMessage(msg);
            }
        }
    }
}
