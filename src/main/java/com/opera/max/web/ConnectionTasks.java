package com.opera.max.web;

import android.content.Context;

/**
 * The connection tasks that a first-run screen waits for, as a mask: any bit asks for the first
 * server connection, the request of TaskState that FirstConnectionManager runs until the server
 * answers. One waiter at a time: while one waits, the tasks are pending for the others.
 */
public class ConnectionTasks {
    private static ConnectionTasks waiting;

    private final TaskHolder taskHolder;
    private final int mask;
    private final TaskHolder.ErrorCallback callback = this::onResult;
    private ConnectionListener listener;

    public ConnectionTasks(Context context, int mask) {
        this.taskHolder = TaskState.of(context).getTaskHolder();
        this.mask = mask;
    }

    /** Another waiter waits for the tasks. */
    public boolean hasPending() {
        return waiting != null && waiting != this;
    }

    /**
     * Waits for the tasks, telling the listener how each attempt ends. False, and nothing to wait
     * for, when the mask is empty or the first connection is done. A blocked device's task runs no
     * more: the listener is told the block at once.
     */
    public boolean addListener(ConnectionListener listener) {
        FirstConnectionManager firstConnection = FirstConnectionManager.getInstance();
        if (mask == 0 || firstConnection.isFirstConnectionDone()) {
            return false;
        }
        if (firstConnection.isImeiBlocked()) {
            listener.onError(TaskHolder.PATH, firstConnection.getLastException());
            return true;
        }
        this.listener = listener;
        waiting = this;
        taskHolder.addCallback(callback);
        taskHolder.start();
        return true;
    }

    public void cancel() {
        taskHolder.removeCallback(callback);
        listener = null;
        if (waiting == this) {
            waiting = null;
        }
    }

    private void onResult(TaskHolder.Request request, Exception e) {
        ConnectionListener current = listener;
        if (current == null) {
            return;
        }
        if (e == null) {
            cancel();
            current.onConnected();
        } else {
            current.onError(request.path, e);
        }
    }
}
