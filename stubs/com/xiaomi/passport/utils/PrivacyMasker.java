// Stand-in for the Xiaomi account SDK's PrivacyMasker (not served): masks an email's local part
// but its first character, and a phone number but its first three and last four digits.
package com.xiaomi.passport.utils;

public final class PrivacyMasker {
    public static String maskEmailAferLogin(String email) {
        int at = email.indexOf('@');
        if (at <= 1) {
            return email;
        }
        return email.charAt(0) + stars(at - 1) + email.substring(at);
    }

    public static String maskPlainPhoneAfterLogin(String phone) {
        if (phone.length() <= 7) {
            return phone;
        }
        return phone.substring(0, 3) + stars(phone.length() - 7) + phone.substring(phone.length() - 4);
    }

    private static String stars(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append('*');
        }
        return builder.toString();
    }
}
