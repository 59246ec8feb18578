package com.opera.max.fcm.impl;

import async.AsyncResult;
import app.token.TokenDeleter;

/**
 * Token source that hands fetching to FcmIntegrationImpl.
 */
public final class FcmIntegrationProvider implements TokenDeleter.TokenSource {
    @Override
    public final AsyncResult fetchToken() {
        return FcmIntegrationImpl.fetchToken();
    }
}
