// Stand-in for the Xiaomi account SDK's AccountLog (not served): Android log lines.
package com.xiaomi.accountsdk.utils;

import android.util.Log;

public final class AccountLog {
    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static void w(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }
}
