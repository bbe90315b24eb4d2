// Stand-in for the Xiaomi account sign-in SDK's XiaomiAccountManager (not served). One Xiaomi account
// lives in the device's AccountManager; service tokens are random values issued per account and sid
// and kept until invalidated; the account's user data doubles as its profile on the "server".
package com.xiaomi.passport.accountmanager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.xiaomi.passport.servicetoken.ServiceTokenResult;

import java.util.UUID;

public class XiaomiAccountManager {
    public static final String ACCOUNT_TYPE = "com.xiaomi";
    public static final String ACTION_ACCOUNT_UPDATE = "com.xiaomi.accounts.ACCOUNT_UPDATE";
    public static final String EXTRA_ACCOUNT = "extra_account";
    public static final String EXTRA_UPDATE_TYPE = "extra_update_type";
    private static final String SECURITY_PREFIX = "security_";

    private final Context context;
    private final AccountManager accountManager;

    private XiaomiAccountManager(Context context) {
        this.context = context;
        this.accountManager = AccountManager.get(context);
    }

    public static XiaomiAccountManager setup(Context context, boolean useSystemAccount) {
        return get(context);
    }

    public static XiaomiAccountManager get(Context context) {
        return new XiaomiAccountManager(context.getApplicationContext());
    }

    public Account getXiaomiAccount() {
        Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
        return accounts.length == 0 ? null : accounts[0];
    }

    /** Hands back the sign-in screen's Intent under AccountManager.KEY_INTENT. */
    public AccountManagerFuture<Bundle> addXiaomiAccount(String sid, Bundle options,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(context, SignInActivity.class);
        if (options != null) {
            intent.putExtras(options);
        }
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return done(bundle, callback);
    }

    /** Signs the user id in as the device's one Xiaomi account, with a new pass token. */
    void signIn(String userId) {
        Account current = getXiaomiAccount();
        if (current != null && !current.name.equals(userId)) {
            accountManager.removeAccountExplicitly(current);
            current = null;
        }
        if (current == null) {
            accountManager.addAccountExplicitly(new Account(userId, ACCOUNT_TYPE), newSecret(), null);
        } else {
            accountManager.setPassword(current, newSecret());
        }
    }

    public String getPassToken(Account account) {
        return accountManager.getPassword(account);
    }

    /** The confirm-credentials screen is the sign-in screen with the account's id filled in. */
    public AccountManagerFuture<Bundle> confirmCredentials(Account account, Bundle options,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("intent", new Intent(context, SignInActivity.class)
                .putExtra(SignInActivity.EXTRA_USER_ID, account.name));
        return done(bundle, callback);
    }

    public XiaomiAccountManagerFuture<ServiceTokenResult> getServiceToken(Account account, String sid, Bundle options) {
        if (account == null) {
            return new XiaomiAccountManagerFuture<>(new ServiceTokenResult.Builder(sid)
                    .errorCode(ServiceTokenResult.ErrorCode.ERROR_NO_ACCOUNT)
                    .errorMessage("no xiaomi account").build());
        }
        String token = accountManager.peekAuthToken(account, sid);
        if (token == null) {
            token = newSecret();
            accountManager.setAuthToken(account, sid, token);
            accountManager.setUserData(account, SECURITY_PREFIX + sid, newSecret());
        }
        return new XiaomiAccountManagerFuture<>(new ServiceTokenResult.Builder(sid)
                .serviceToken(token)
                .security(accountManager.getUserData(account, SECURITY_PREFIX + sid))
                .cUserId(UUID.nameUUIDFromBytes(account.name.getBytes()).toString())
                .userId(account.name)
                .build());
    }

    public XiaomiAccountManagerFuture<ServiceTokenResult> invalidateServiceToken(ServiceTokenResult token) {
        for (Account account : accountManager.getAccountsByType(ACCOUNT_TYPE)) {
            if (token.serviceToken != null
                    && token.serviceToken.equals(accountManager.peekAuthToken(account, token.sid))) {
                accountManager.setAuthToken(account, token.sid, null);
            }
        }
        return new XiaomiAccountManagerFuture<>(token);
    }

    public XiaomiAccountManagerFuture<ServiceTokenResult> refreshServiceToken(Account account, String sid,
            ServiceTokenResult oldToken, Bundle options) {
        if (oldToken != null) {
            invalidateServiceToken(oldToken);
        }
        return getServiceToken(account, sid, options);
    }

    public XiaomiAccountManagerFuture<Bundle> removeXiaomiAccount(XiaomiAccountManagerCallback<Bundle> callback,
            Handler handler) {
        Account account = getXiaomiAccount();
        Bundle bundle = new Bundle();
        bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT,
                account != null && accountManager.removeAccountExplicitly(account));
        XiaomiAccountManagerFuture<Bundle> future = new XiaomiAccountManagerFuture<>(bundle);
        if (callback != null) {
            callback.run(future);
        }
        return future;
    }

    public void sendAccountUpdateBroadcast(Account account, IXiaomiAccountManager.UpdateType type) {
        context.sendBroadcast(new Intent(ACTION_ACCOUNT_UPDATE)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_ACCOUNT, account)
                .putExtra(EXTRA_UPDATE_TYPE, type.name()));
    }

    public String getUserData(Account account, String key) {
        return accountManager.getUserData(account, key);
    }

    public void setUserData(Account account, String key, String value) {
        accountManager.setUserData(account, key, value);
    }

    private static XiaomiAccountManagerFuture<Bundle> done(Bundle bundle, AccountManagerCallback<Bundle> callback) {
        XiaomiAccountManagerFuture<Bundle> future = new XiaomiAccountManagerFuture<>(bundle);
        if (callback != null) {
            callback.run(future);
        }
        return future;
    }

    private static String newSecret() {
        return UUID.randomUUID().toString();
    }
}
