// Stand-in for the Xiaomi account SDK's XiaomiPassportExecutor (not served): one background thread
// for the SDK's tasks.
package com.xiaomi.passport.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class XiaomiPassportExecutor {
    private static final ExecutorService SINGLETON = Executors.newSingleThreadExecutor();

    public static ExecutorService getSingleton() {
        return SINGLETON;
    }
}
