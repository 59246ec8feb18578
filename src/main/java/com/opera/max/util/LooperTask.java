package com.opera.max.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A task run on a looper's thread (the creating thread's looper, else the main one), with at most
 * one run pending: every schedule replaces the pending run, cancel drops it.
 * <p>
 * Subclasses give their work under one of the hook names below (the code names the same hook
 * in several ways); execute() runs them all, and each subclass fills just one.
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

    public void postDelayed(long delayMillis) {
        schedule(delayMillis);
    }

    public void schedule() {
        post();
    }

    public void start() {
        post();
    }

    public void start(long delayMillis) {
        schedule(delayMillis);
    }

    public void scheduleAfter(long delayMillis) {
        schedule(delayMillis);
    }

    public void scheduleIn(long delayMillis) {
        schedule(delayMillis);
    }

    public void runDelayed(long delayMillis) {
        schedule(delayMillis);
    }

    public void throttle(long delayMillis) {
        schedule(delayMillis);
    }

    public void requestRunDelayed(long delayMillis) {
        schedule(delayMillis);
    }

    /** Runs as soon as the looper gets to it. */
    public void post() {
        schedule(0L);
    }

    public void requestRun() {
        schedule(0L);
    }

    public void cancel() {
        removeMessages(MSG_RUN);
    }

    public void stop() {
        cancel();
    }

    protected void execute() {
        run();
        runTask();
        onRun();
        onTick();
        onFire();
        onExecute();
        onExpired();
        onTimeout();
        onTrigger();
        onDelayed();
        onShown();
        deliver();
        dispatch();
        fire();
        notifyListener();
    }

    protected void run() {
    }

    protected void runTask() {
    }

    protected void onRun() {
    }

    protected void onTick() {
    }

    protected void onFire() {
    }

    protected void onExecute() {
    }

    protected void onExpired() {
    }

    protected void onTimeout() {
    }

    protected void onTrigger() {
    }

    protected void onDelayed() {
    }

    protected void onShown() {
    }

    protected void deliver() {
    }

    protected void dispatch() {
    }

    protected void fire() {
    }

    protected void notifyListener() {
    }
}
