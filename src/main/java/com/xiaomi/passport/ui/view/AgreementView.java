package com.xiaomi.passport.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.xiaomi.passport.ui.data.PhoneAccount;
import com.xiaomi.passport.ui.license.LoginAgreementAndPrivacy;

/**
 * The agreement check box of a login page; its text names the agreement and privacy policy, and the
 * registration of numbers that have no account yet.
 */
public class AgreementView extends CheckBox {

    private LoginAgreementAndPrivacy mLoginAgreementAndPrivacy =
            new LoginAgreementAndPrivacy("User Agreement", "Privacy Policy");

    public AgreementView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoginAgreementAndPrivacy(LoginAgreementAndPrivacy loginAgreementAndPrivacy) {
        if (loginAgreementAndPrivacy != null) {
            mLoginAgreementAndPrivacy = loginAgreementAndPrivacy;
        }
    }

    public void updateUserAgreement(PhoneAccount[] phoneAccounts) {
        boolean registers = false;
        for (PhoneAccount phoneAccount : phoneAccounts) {
            registers |= phoneAccount.canRegister();
        }
        setText("I have read and agree to the " + mLoginAgreementAndPrivacy.agreement + " and the "
                + mLoginAgreementAndPrivacy.privacy
                + (registers ? "; a number without an account registers a new one" : ""));
    }

    public boolean isUserAgreedProtocol() {
        return isChecked();
    }

    public void setUserAgreementSelected(boolean selected) {
        setChecked(selected);
    }
}
