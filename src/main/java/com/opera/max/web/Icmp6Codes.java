/*
 * Returns the platform's ICMPv6 echo request type constant for callers.
 */
package com.opera.max.web;

import android.system.OsConstants;

public abstract class Icmp6Codes {

    public static int icmp6EchoRequest() {
        return OsConstants.ICMP6_ECHO_REQUEST;
    }
}
