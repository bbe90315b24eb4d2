// Stand-in for the Xiaomi account SDK's XiaomiAccountManagerFuture (not served): the stand-in
// manager works synchronously, so every future is already done.
package com.xiaomi.passport.accountmanager;

import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class XiaomiAccountManagerFuture<V> implements AccountManagerFuture<V> {
    private final V result;

    XiaomiAccountManagerFuture(V result) {
        this.result = result;
    }

    public V get() {
        return result;
    }

    @Override
    public V getResult() throws OperationCanceledException, IOException, AuthenticatorException {
        return result;
    }

    @Override
    public V getResult(long timeout, TimeUnit unit) throws OperationCanceledException, IOException, AuthenticatorException {
        return result;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }
}
