package com.opera.max.web;

/**
 * Hands each task failure to the owning manager, with the request and exception unchanged.
 */
public final class ErrorCallbackAdapter implements TaskHolder.ErrorCallback {
	public final FirstConnectionManager owner;

	public ErrorCallbackAdapter(FirstConnectionManager owner) {
		this.owner = owner;
	}

	@Override
	public final void onResult(TaskHolder.Request request, Exception e) {
		owner.onRequestFailed(request, e);
	}
}
