package com.opera.max.web;

import tasks.Callback;

/**
 * Hands each task failure to the owning manager, with the task and exception unchanged.
 */
public final class ErrorCallbackAdapter implements Callback.ErrorCallback {
	public final FirstConnectionManager owner;

	public ErrorCallbackAdapter(FirstConnectionManager owner) {
		this.owner = owner;
	}

	@Override
	public final void onFailure(Callback.Task task, Exception e) {
		FirstConnectionManager.onFailure(owner, task, e);
	}
}
