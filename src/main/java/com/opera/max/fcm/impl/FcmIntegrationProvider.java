/*
 * Supplies TokenDeleter with a token source by delegating fetchToken to
 * FcmIntegrationImpl.fetchToken().
 */
package com.opera.max.fcm.impl;

import com.google.android.gms.tasks.Task;
import app.token.TokenDeleter;

public final class FcmIntegrationProvider implements TokenDeleter.TokenSource {
    @Override
    public final Task<Void> fetchToken() {
        return FcmIntegrationImpl.fetchToken();
    }
}
