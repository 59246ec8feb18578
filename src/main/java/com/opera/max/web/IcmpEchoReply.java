/*
 * Returns the platform's ICMP echo-reply type constant from OsConstants.
 */
package com.opera.max.web;

import android.system.OsConstants;

public abstract class IcmpEchoReply {
    public static int getType()
    {
        return OsConstants.ICMP_ECHOREPLY;
    }
}
