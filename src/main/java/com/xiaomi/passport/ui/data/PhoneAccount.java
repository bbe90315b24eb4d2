package com.xiaomi.passport.ui.data;

/**
 * A phone number of this device's SIM cards, with the Mi account bound to it if there is one.
 */
public class PhoneAccount {

    public final String phone;
    /** Name of the bound account; null when the number has none. */
    public final String userName;
    private final boolean mHasUserAvatar;

    public PhoneAccount(String phone, String userName, boolean hasUserAvatar) {
        this.phone = phone;
        this.userName = userName;
        mHasUserAvatar = hasUserAvatar;
    }

    /** A number with a bound account logs in to it. */
    public boolean canLogin() {
        return userName != null;
    }

    /** A number without an account can register one. */
    public boolean canRegister() {
        return !canLogin();
    }

    public boolean canShowUserAvatar() {
        return canLogin() && mHasUserAvatar;
    }
}
