package com.xiaomi.passport.ui.license;

/**
 * Names of the user agreement and privacy policy that a login page asks to accept.
 */
public class LoginAgreementAndPrivacy {

    public final String agreement;
    public final String privacy;

    public LoginAgreementAndPrivacy(String agreement, String privacy) {
        this.agreement = agreement;
        this.privacy = privacy;
    }
}
