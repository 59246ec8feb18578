/*
 * Callback that passes each account-client result, with the VpnManager given at construction, to
 * SamsungAccountClient.checkAccount, which compares the returned user with the session user.
 */
package com.opera.max.samsungaccount;

import app.seldevo.VpnManager;

public final class ClientCheckListener implements SamsungAccountClient.Callback {

    private final VpnManager vpnManager;

    public ClientCheckListener(VpnManager vpnManager) {
        this.vpnManager = vpnManager;
    }

    @Override
    public final void onResult(SamsungAccountClient.AuthInfo authInfo, SamsungAccountClient.ResultCode resultCode) {
        SamsungAccountClient.checkAccount(vpnManager, authInfo, resultCode);
    }

}
