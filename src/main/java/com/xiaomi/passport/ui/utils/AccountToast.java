package com.xiaomi.passport.ui.utils;

import android.content.Context;
import android.widget.Toast;

public final class AccountToast {
    private AccountToast() {
    }

    public static void showToastMessage(Context context, int messageId) {
        showToastMessage(context, messageId, Toast.LENGTH_SHORT);
    }

    public static void showToastMessage(Context context, int messageId, int duration) {
        if (context != null) {
            Toast.makeText(context, messageId, duration).show();
        }
    }
}
