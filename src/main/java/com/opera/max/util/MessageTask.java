package com.opera.max.util;

import android.os.Looper;
import android.os.Message;

/**
 * A ListenerTask that also takes events: an event id (arg1) with its data (obj), handed to the
 * subclass's onMessage on the task's looper.
 */
public class MessageTask<T> extends ListenerTask<T> {
    private static final int MSG_EVENT = 0x4d54;

    public MessageTask(T listener) {
        super(listener);
    }

    public MessageTask(T listener, Looper looper) {
        super(listener, looper);
    }

    /** Queues the event for the looper: its id, and its data. */
    public void postEvent(int id, Object data, long delay) {
        sendMessageDelayed(obtainMessage(MSG_EVENT, id, 0, data), Math.max(0L, delay));
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == MSG_EVENT) {
            onMessage(msg.what, msg.arg1, msg.arg2, msg.obj);
        } else {
            super.handleMessage(msg);
        }
    }

    protected boolean onMessage(int what, int id, int arg, Object data) {
        return false;
    }

    /** Drops the events still queued, and any pending run. */
    public void stop() {
        removeMessages(MSG_EVENT);
        cancel();
    }
}
