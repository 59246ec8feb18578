package com.opera.max.web;

import com.opera.max.BoostApplication;

/** Whether IPv6 on the network needs nothing more of the user: the user chose to keep it on. */
public final class IPv6Support {
    private IPv6Support() {
    }

    public static boolean isHandled() {
        return IPv6Manager.getInstance(BoostApplication.getAppContext()).isKeepIPv6On();
    }
}
