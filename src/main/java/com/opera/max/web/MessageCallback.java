/*
 * Handler.Callback that forwards each message, with its captured listener, to CallbackDispatcher,
 * which hands result messages to that listener.
 */
package com.opera.max.web;

import android.os.Handler;
import android.os.Message;

public final class MessageCallback implements Handler.Callback {
	public final ForegroundAppMonitor.ChangeListener callback;

	public MessageCallback(ForegroundAppMonitor.ChangeListener callback) {
		this.callback = callback;
	}

	@Override
	public final boolean handleMessage(Message message) {
		return ForegroundAppMonitor.CallbackDispatcher.handleMessage(callback, message);
	}
}
