package com.opera.max.samsungaccount;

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
        ShowLoginActivity
    }
}
