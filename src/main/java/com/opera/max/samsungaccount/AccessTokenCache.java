/*
 * Keeps one account identifier and a token string tied to it, loaded from secure storage only when
 * a settings flag says they were saved. saveAccount sets that flag once and writes each value only
 * when it differs from the cached one. getAccessTokenFor hands back the stored token only for the
 * matching account.
 */
package com.opera.max.samsungaccount;

import app.ui.StringUtils;

import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.web.SecureStorage;

class AccessTokenCache {

    private static AccessTokenCache instance;

    private boolean stored;
    private String account;
    private String accountOrigin;

    private AccessTokenCache() {
        // The flag avoids reading secure storage when nothing was ever saved, so both fields stay
        // null in that case.
        stored = SettingsFacade.getSettings().saHasAtData.getValue();
        if (stored) {
            SecureStorage storage = SecureStorage.getInstance();
            account = storage.getValue("salaacto.ac");
            accountOrigin = storage.getValue("salaacto.acto");
        }
    }

    static AccessTokenCache getInstance() {
        if (instance == null) {
            instance = new AccessTokenCache();
        }
        return instance;
    }

    String getAccessTokenFor(String acc) {
        return StringUtils.equals(account, acc) ? accountOrigin : null;
    }

    void saveAccount(String acc, String origin) {
        if (!stored) {
            stored = true;
            SettingsFacade.getSettings().saHasAtData.setValue(true);
        }

        if (!StringUtils.equals(account, acc)) {
            account = acc;
            SecureStorage.getInstance().putValue("salaacto.ac", acc);
        }

        if (!StringUtils.equals(accountOrigin, origin)) {
            accountOrigin = origin;
            SecureStorage.getInstance().putValue("salaacto.acto", origin);
        }
    }

}
