// Stand-in for the Xiaomi account SDK's PassportPageIntent (not served): intents for the account
// pages that SDK ships (bound phone, bound email, password), which this app does not hold.
package com.xiaomi.passport.ui.utils;

import android.content.Context;
import android.content.Intent;

public final class PassportPageIntent {
    public static final String ACTION_MODIFY_BOUND_PHONE = "com.xiaomi.account.action.MODIFY_BOUND_PHONE";
    public static final String ACTION_MODIFY_BOUND_EMAIL = "com.xiaomi.account.action.MODIFY_BOUND_EMAIL";
    public static final String ACTION_MODIFY_PASSWORD = "com.xiaomi.account.action.MODIFY_PASSWORD";

    public static Intent getModifyBoundPhonePageIntent(Context context) {
        return new Intent(ACTION_MODIFY_BOUND_PHONE).setPackage(context.getPackageName());
    }

    public static Intent getModifyBoundEmailPageIntent(Context context) {
        return new Intent(ACTION_MODIFY_BOUND_EMAIL).setPackage(context.getPackageName());
    }

    public static Intent getModifyPasswordPageIntent(Context context) {
        return new Intent(ACTION_MODIFY_PASSWORD).setPackage(context.getPackageName());
    }
}
