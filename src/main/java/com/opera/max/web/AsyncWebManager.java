/*
 * Runs WifiVendorDatabase operations off the calling thread on one single-thread executor, so they
 * execute one at a time in submission order. Each submit method creates a Handler on its calling
 * thread only when a callback is given, then queues a task object carrying the arguments. The
 * private worker methods check for interruption, call the database and post a runnable holding the
 * callback and result to that Handler, so the callback runs on the submitter's thread. lookup
 * instead blocks its caller until the result is ready. The public static invoke methods give code
 * outside the class access to the private workers and notifiers.
 */
package com.opera.max.web;

import android.content.Context;
import android.os.Handler;

import com.opera.max.util.TimeSpan;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AsyncWebManager {
    private final WifiVendorDatabase backend;
    /**
     * A single worker thread means database calls never overlap, and a lookup waits behind every
     * task queued before it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static AsyncWebManager instance = null;

    private AsyncWebManager(Context context) {
        this.backend = new WifiVendorDatabase(context);
    }

    public interface SetCallback {
        void onSet(long wifiCartId);
    }

    public interface ResultCallback {
        void onResult(boolean success, String message);
    }

    public interface ListCallback {
        void onList(List entries);
    }

    public interface InfoCallback {
        void onInfo(WifiVendorDatabase.ImportResult result);
    }

    public interface ClearCallback { void onClear(long wifiCartId); }

    public interface DeleteCallback { void onDelete(long wifiCartId); }

    void submitClear(final long wifiCartId, final boolean cleared, final ClearCallback callback) {
        Handler callbackHandler = null;
        // new Handler() binds to the calling thread's Looper, so with a callback this must be
        // called on a thread that has one; with a null callback no Handler is made and no result
        // is ever posted.
        if (callback != null) callbackHandler = new Handler();
        final Handler mainHandler = callbackHandler;

        executor.submit(new UpdateTask(this, wifiCartId, cleared, mainHandler, callback));
    }

    void submitSet(final long wifiCartId, final boolean valid, final SetCallback callback) {
        Handler callbackHandler = null;
        if (callback != null) {
            callbackHandler = new Handler();
        }
        final Handler mainHandler = callbackHandler;

        executor.submit(new TimedWebTask(this, wifiCartId, valid, mainHandler, callback));
    }

    void submitDelete(final long wifiCartId, final String cwd, final DeleteCallback callback) {
        Handler callbackHandler = null;
        if (callback != null) {
            callbackHandler = new Handler();
        }
        final Handler mainHandler = callbackHandler;

        executor.submit(new WebTaskRunnable(this, wifiCartId, cwd, mainHandler, callback));
    }

    public WifiVendorDatabase.VendorInfo lookup(final String cwd) {
        // Blocks the caller until the executor reaches this call; any failure, including
        // interruption while waiting or an exception thrown by the backend, returns null.
        Future future = executor.submit(new LookupCallable(this, cwd));
        try {
            return (WifiVendorDatabase.VendorInfo) future.get();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Arguments pass unchanged to recordConnection in this order; the success flag and cwd go to the
     * callback.
     */
    void submitSave(final long wifiCartId, final String cwd, final AuthTypes.HostState authState,
                    final boolean writable, final boolean toggle, final boolean pin, final ResultCallback callback) {
        Handler callbackHandler = null;
        if (callback != null) {
            callbackHandler = new Handler();
        }
        final Handler mainHandler = callbackHandler;

        executor.submit(new DeferredWebTask(this, wifiCartId, cwd, authState, writable, toggle, pin, mainHandler, callback));
    }

    /**
     * Only the first call's context is used to build the database; contexts passed to later calls
     * are ignored.
     */
    public static synchronized AsyncWebManager getInstance(Context context) {
        if (instance == null) {
            instance = new AsyncWebManager(context);
        }
        return instance;
    }

    public void loadList(final TimeSpan windowSpan, final int maxCount, final ListCallback callback) {
        Handler callbackHandler = null;
        if (callback != null) {
            callbackHandler = new Handler();
        }
        final Handler mainHandler = callbackHandler;

        executor.submit(new LoadListRunnable(this, windowSpan, maxCount, mainHandler, callback));
    }

    public void fetchInfo(final String cwd, final InfoCallback callback) {
        Handler callbackHandler = null;
        if (callback != null) {
            callbackHandler = new Handler();
        }
        final Handler mainHandler = callbackHandler;

        executor.submit(new StringHandlerTask(this, cwd, mainHandler, callback));
    }

    private void saveAndNotify(long wifiCartId, String cwd, AuthTypes.HostState authState, boolean writable, boolean toggle, boolean pin, Handler handler, ResultCallback callback) {
        // An interrupted executor thread skips both the database write and the callback, as in
        // every worker below.
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        // Failure reaches the callback as the false flag returned by recordConnection, not as an
        // exception.
        boolean success = this.backend.recordConnection(wifiCartId, cwd, authState, writable, toggle, pin);
        if (handler != null) {
            handler.post(new DeferredCallTask(callback, success, cwd));
        }
    }

    /**
     * Returns null when interrupted, which lookup passes on just like a lookup that found nothing.
     */
    private WifiVendorDatabase.VendorInfo lookupNow(String cwd) {
        if (Thread.currentThread().isInterrupted()) {
            return null;
        }
        return this.backend.findVendorByMac(cwd);
    }

    private void queryAndNotify(TimeSpan span, int limit, Handler handler, ListCallback callback) {
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        // span and limit go straight to listConnections, and the list is handed to the callback
        // exactly as returned.
        List entries = this.backend.listConnections(span, limit);
        if (handler != null) {
            handler.post(new ListCallbackRunnable(callback, entries));
        }
    }

    private void fetchInfoNow(String cwd, Handler handler, InfoCallback callback) {
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        // importFromAsset is called with the constant 1 and cwd; its ImportResult goes unchanged
        // to the callback.
        WifiVendorDatabase.ImportResult result = this.backend.importFromAsset(1, cwd);
        if (handler != null) {
            handler.post(new DispatchRunnable2(callback, result));
        }
    }

    private static void callSet(SetCallback setCallback, long wifiCartId) {
        setCallback.onSet(wifiCartId);
    }

    private static void callDelete(DeleteCallback deleteCallback, long wifiCartId) { deleteCallback.onDelete(wifiCartId); }

    /**
     * setValid has already returned by the time the callback is posted.
     */
    private void postSetCallback(long wifiCartId, boolean valid, Handler handler, SetCallback callback) {
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        this.backend.setValid(wifiCartId, valid);
        if (handler != null) {
            handler.post(new TimedCallbackRunnable(callback, wifiCartId));
        }
    }

    private void postDeleteCallback(long wifiCartId, String cwd, Handler handler, DeleteCallback callback) {
        if (Thread.currentThread().isInterrupted()) return;
        // Writes cwd for the id through backend.setSsid; the DeleteCallback later receives only
        // the id.
        backend.setSsid(wifiCartId, cwd);
        if (handler != null) {
            handler.post(new TimedTask2(callback, wifiCartId));
        }
    }

    private static void notifyFlag(ResultCallback resultCallback, boolean success, String message) {
        resultCallback.onResult(success, message);
    }

    private void postClearCallback(long wifiCartId, boolean cleared, Handler mainHandler, ClearCallback callback) {
        if (Thread.currentThread().isInterrupted()) return;
        // cleared is passed to setProtected; the ClearCallback receives only the id.
        backend.setProtected(wifiCartId, cleared);
        if (mainHandler != null) {
            mainHandler.post(new ExpiryTask(callback, wifiCartId));
        }
    }

    private static void notifyList(ListCallback listCallback, List entries) {
        listCallback.onList(entries);
    }

    private static void notifyInfo(InfoCallback infoCallback, WifiVendorDatabase.ImportResult result) {
        infoCallback.onInfo(result);
    }

    private static void notifyClear(ClearCallback callback, long wifiCartId) { callback.onClear(wifiCartId); }

    /**
     * Each invoke method forwards to the private method for the same step; those taking a manager
     * and Handler do the database work, the others only call a callback.
     */
    public static void invokeSet(AsyncWebManager mgr, long wifiCartId, boolean value, Handler cb, SetCallback callback) {
        mgr.postSetCallback(wifiCartId, value, cb, callback);
    }

    public static void invokeToggle(ResultCallback resultCallback, boolean success, String message) {
        notifyFlag(resultCallback, success, message);
    }

    public static void invokeSetCallback(SetCallback setCallback, long wifiCartId) {
        callSet(setCallback, wifiCartId);
    }

    public static void invokeLoad(AsyncWebManager mgr, TimeSpan span, int limit, Handler cb, ListCallback callback) {
        mgr.queryAndNotify(span, limit, cb, callback);
    }

    public static void invokeClear(ClearCallback callback, long wifiCartId) {
        notifyClear(callback, wifiCartId);
    }

    public static void invokeDelete(DeleteCallback deleteCallback, long wifiCartId) {
        callDelete(deleteCallback, wifiCartId);
    }

    public static void invokeInfo(AsyncWebManager mgr, String cwd, Handler cb, InfoCallback callback) {
        mgr.fetchInfoNow(cwd, cb, callback);
    }

    public static WifiVendorDatabase.VendorInfo invokeLookup(AsyncWebManager mgr, String cwd) {
        return mgr.lookupNow(cwd);
    }

    public static void invokeDeleteKeyed(AsyncWebManager mgr, long wifiCartId, String cwd, Handler cb, DeleteCallback callback) {
        mgr.postDeleteCallback(wifiCartId, cwd, cb, callback);
    }

    public static void invokeListCallback(ListCallback listCallback, List entries) {
        notifyList(listCallback, entries);
    }

    public static void invokeInfoCallback(InfoCallback infoCallback, WifiVendorDatabase.ImportResult result) {
        notifyInfo(infoCallback, result);
    }

    /**
     * retain arrives as the cleared flag of postClearCallback and so of setProtected.
     */
    public static void invokeClearWithHandler(AsyncWebManager mgr, long wifiCartId, boolean retain, Handler cb, ClearCallback callback) {
        mgr.postClearCallback(wifiCartId, retain, cb, callback);
    }

    /**
     * enabled, hotspotEnabled and dataScreen map by position to the writable, toggle and pin
     * arguments of recordConnection.
     */
    public static void invokeSave(AsyncWebManager mgr, long wifiCartId, String cwd, AuthTypes.HostState authState, boolean enabled, boolean hotspotEnabled, boolean dataScreen, Handler cb, ResultCallback callback) {
        mgr.saveAndNotify(wifiCartId, cwd, authState, enabled, hotspotEnabled, dataScreen, cb, callback);
    }
}
