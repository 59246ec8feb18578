/*
 * Stand-in for the Samsung account service (the account app on the device and its server), of
 * what the app calls. The service is never reached: the account state stays unknown, no token
 * fetch starts, and a user info fetch brings back nothing.
 */
package com.opera.max.samsungaccount;

final class AccountState {
    enum Status {
        Unknown,
        NotSigned,
        Signed;

        boolean isSigned() {
            return this == Signed;
        }
    }

    private static final AccountState instance = new AccountState();

    final Status status = Status.Unknown;
    final String token = null;

    private AccountState() {
    }

    static AccountState getInstance() {
        return instance;
    }
}
