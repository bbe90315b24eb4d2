// Stand-in for the Xiaomi account SDK's XiaomiAccountManagerCallback (not served).
package com.xiaomi.passport.accountmanager;

public interface XiaomiAccountManagerCallback<V> {
    void run(XiaomiAccountManagerFuture<V> future);
}
