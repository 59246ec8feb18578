package com.opera.max.web;

/**
 * Told how the connection tasks that a ConnectionTasks waits for end.
 */
public interface ConnectionListener {
    void onConnected();

    /** A task failed; progress names the request that failed. */
    void onError(String progress, Exception e);
}
