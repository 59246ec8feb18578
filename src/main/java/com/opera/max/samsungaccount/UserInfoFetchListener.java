/*
 * Listener that passes each fetched user-info result, with the VpnManager captured at
 * construction, to SamsungAccountClient.applyUserInfoCallback, which updates the session only for
 * the same account.
 */
package com.opera.max.samsungaccount;

import app.seldevo.VpnManager;

public final class UserInfoFetchListener implements SamsungAccountTasks.UserInfoFetchTask.Listener {

    private final VpnManager vpnManager;

    public UserInfoFetchListener(VpnManager vpnManager) {
        this.vpnManager = vpnManager;
    }

    @Override
    public final void onUserInfoFetched(SamsungAccountTasks.UserInfoFetchTask task, VpnManager.UserInfo userInfo) {
        SamsungAccountClient.applyUserInfoCallback(vpnManager, task, userInfo);
    }

}
