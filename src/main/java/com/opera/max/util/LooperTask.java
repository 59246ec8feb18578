package com.opera.max.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A task run on a looper's thread (the creating thread's looper, else the main one), with at most
 * one run pending: every schedule replaces the pending run, cancel drops it.
 * Subclasses give their work in runTask().
 */
public abstract class LooperTask extends Handler {
    private static final int MSG_RUN = 0x4c54;

    public LooperTask() {
        this(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    }

    public LooperTask(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == MSG_RUN) {
            execute();
        }
    }

    /** Runs after delayMillis, replacing any pending run. */
    public void schedule(long delayMillis) {
        removeMessages(MSG_RUN);
        sendEmptyMessageDelayed(MSG_RUN, Math.max(0L, delayMillis));
    }

    /** Runs as soon as the looper gets to it. */
    public void post() {
        schedule(0L);
    }

    public void cancel() {
        removeMessages(MSG_RUN);
    }

    protected void execute() {
        runTask();
    }

    protected void runTask() {
    }

}
