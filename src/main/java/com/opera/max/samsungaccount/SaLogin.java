package com.opera.max.samsungaccount;

import android.app.Activity;
import android.content.Intent;

import app.seldevo.VpnManager;

/**
 * The Samsung account sign in flow.
 */
public final class SaLogin {
    private SaLogin() {
    }

    /** Requests that the flow sends to the Samsung account app. */
    public enum Request {
        AddSamsungAccount,
        GetAuthCode,
        GetAccessToken,
        ShowLoginActivity;

        /** True for the app's own login screen, which takes the app's screen transition. */
        public boolean needsTransition() {
            return this == ShowLoginActivity;
        }
    }

    /** Why a flow ended without an ID token. */
    public enum Result {
        Canceled,
        Unspecified
    }

    public enum Event {
        AccountAdded
    }

    public interface Callback {
        void onSaEvent(Event event);

        /** The flow ended without an ID token. */
        void onSaResult(Result result);

        /** Starts the activity for the request; false when it could not be started. */
        boolean startActivityFor(Request request, Intent intent);

        /** Sign in is done: the ID token goes to device registration. */
        void onRegisterDevice(String saIdToken, VpnManager.UserInfo saUser);
    }

    /**
     * One sign in: adds an account when none is signed in, asks the account app for an auth code
     * and exchanges it for an ID token. After cancel nothing more reaches the callback.
     */
    public static final class Session {
        private Callback callback;
        private Request pending;

        /** Null when the first request started, else why the flow could not start. */
        public Result start(Callback callback) {
            if (!SamsungAccountClient.isAvailable()) {
                return Result.Unspecified;
            }
            this.callback = callback;
            return request(AccountState.getInstance().status.isSigned() ? Request.GetAuthCode : Request.AddSamsungAccount);
        }

        private Result request(Request request) {
            Intent intent = SamsungAccountClient.buildIntent(request);
            if (intent != null && callback.startActivityFor(request, intent)) {
                pending = request;
                return null;
            }
            return Result.Unspecified;
        }

        /** False when the result is not for the request this session waits on. */
        public boolean handleResult(Request request, int resultCode, Intent data) {
            if (callback == null || request != pending) {
                return false;
            }
            pending = null;

            Result result;
            if (resultCode == Activity.RESULT_CANCELED) {
                result = Result.Canceled;
            } else if (resultCode != Activity.RESULT_OK) {
                result = Result.Unspecified;
            } else if (request == Request.AddSamsungAccount) {
                callback.onSaEvent(Event.AccountAdded);
                result = request(Request.GetAuthCode);
            } else {
                String authCode = data != null ? data.getStringExtra("authcode") : null;
                if (authCode != null) {
                    new SamsungAccountTasks.IdTokenFetchTask(SamsungAccountClient.getClientId(), authCode,
                            new SamsungAccountTasks.IdTokenFetchTask.Listener() {
                                @Override
                                public void onIdTokenFetched(String idToken) {
                                    onIdToken(idToken);
                                }
                            }).execute();
                    result = null;
                } else {
                    result = Result.Unspecified;
                }
            }

            if (result != null) {
                finish(result);
            }
            return true;
        }

        private void onIdToken(String idToken) {
            Callback cb = callback;
            if (cb != null) {
                if (idToken != null) {
                    callback = null;
                    // The server gives the user's details with the device registration.
                    cb.onRegisterDevice(idToken, null);
                } else {
                    finish(Result.Unspecified);
                }
            }
        }

        private void finish(Result result) {
            Callback cb = callback;
            cancel();
            cb.onSaResult(result);
        }

        public void cancel() {
            callback = null;
            pending = null;
        }
    }
}
