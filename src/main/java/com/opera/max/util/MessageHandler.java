package com.opera.max.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A main-thread handler whose messages come to handleMessage(what, arg1, arg2, obj).
 */
public abstract class MessageHandler extends Handler {

    public MessageHandler() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        handleMessage(msg.what, msg.arg1, msg.arg2, msg.obj);
    }

    /** True when the message was handled. */
    protected abstract boolean handleMessage(int what, int arg1, int arg2, Object obj);

    public void sendMessage(int what, int arg1, int arg2, Object obj) {
        sendMessage(obtainMessage(what, arg1, arg2, obj));
    }
}
