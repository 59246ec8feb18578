package com.opera.max.web;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.opera.max.util.ServerConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * The first-connection request: one call to the server's /ping that the server answers with
 * success, or with its own status for a blocked device (403) or country (451). Each finished
 * attempt is handed to the callbacks on the main thread, with a null exception on success. A
 * failed attempt is tried again after RETRY_DELAY_MS while the task is enabled.
 */
public class TaskHolder {
    private static final long RETRY_DELAY_MS = 60 * 1000L;
    static final String PATH = "/ping";

    public interface ErrorCallback {
        void onResult(Request request, Exception e);
    }

    /** One attempt: the path asked for. */
    public static class Request {
        public final String path;

        Request(String path) {
            this.path = path;
        }
    }

    private final List<ErrorCallback> callbacks = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable retry = this::start;
    private boolean enabled;
    private boolean running;

    public void addCallback(ErrorCallback callback) {
        if (!callbacks.contains(callback))
            callbacks.add(callback);
    }

    public void removeCallback(ErrorCallback callback) {
        callbacks.remove(callback);
    }

    /** Starts an attempt unless one is running or the task is disabled. */
    public void start() {
        if (!enabled || running)
            return;
        running = true;
        handler.removeCallbacks(retry);
        final Request request = new Request(PATH);
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                try {
                    ServerConnection.forPath(request.path).execute().checkStatus();
                    return null;
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Exception e) {
                running = false;
                for (ErrorCallback callback : new ArrayList<>(callbacks))
                    callback.onResult(request, e);
                if (e != null && enabled)
                    handler.postDelayed(retry, RETRY_DELAY_MS);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** A disabled task starts no attempt; cancelRetry also drops a retry already scheduled. */
    void setEnabled(boolean enabled, boolean cancelRetry) {
        this.enabled = enabled;
        if (!enabled && cancelRetry)
            handler.removeCallbacks(retry);
    }
}
