/*
 * Lists the outcomes of a purchase verification, with a test for each state and grouped tests for
 * other-account and error cases.
 */
package app.seldevo;

import app.ui.StringUtils;

public enum VerificationState {
    Unknown,
    Exception,
    FromAnotherGoogleAccount,
    HasAnotherPurchase,
    Verified,
    FromAnotherSamsungAccount;

    /**
     * Parses a state name through StringUtils.parseEnum; when that gives null the result is
     * Unknown, so callers never receive null.
     */
    static VerificationState parseVerification(final String sub) {
        final VerificationState sub_state = StringUtils.parseEnum(sub, VerificationState.class);
        return sub_state != null ? sub_state : Unknown;
    }

    public boolean isException() {
        return this == Exception;
    }

    public boolean isFromAnotherGoogleAccount() {
        return this == FromAnotherGoogleAccount;
    }

    public boolean isFromAnotherSamsungAccount() {
        return this == FromAnotherSamsungAccount;
    }

    /**
     * True for either of the two other-account states.
     */
    public boolean isFromOtherAccount() {
        return isFromAnotherSamsungAccount() || isFromAnotherGoogleAccount();
    }

    public boolean isHasAnotherPurchase() {
        return this == HasAnotherPurchase;
    }

    public boolean isUnknown() {
        return this == Unknown;
    }

    public boolean isVerified() {
        return this == Verified;
    }

    /**
     * True for Exception or Unknown only.
     */
    public boolean isErrorOrUnknown() {
        return isException() || isUnknown();
    }

    /**
     * The display text comes from StringUtils.nameOf.
     */
    String toDisplayString() {
        return StringUtils.nameOf(this);
    }
}
