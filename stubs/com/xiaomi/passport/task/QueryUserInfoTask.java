// Stand-in for the Xiaomi account SDK's QueryUserInfoTask (not served): reads the signed-in account's
// profile from the stand-in account store, which plays the profile server.
package com.xiaomi.passport.task;

import android.accounts.Account;
import android.content.Context;
import android.os.AsyncTask;

import com.xiaomi.accountsdk.account.data.XiaomiUserCoreInfo;
import com.xiaomi.passport.accountmanager.XiaomiAccountManager;

public class QueryUserInfoTask extends AsyncTask<Void, Void, XiaomiUserCoreInfo> {
    private final Context context;
    private final QueryUserInfoCallback callback;

    public QueryUserInfoTask(Context context, QueryUserInfoCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected XiaomiUserCoreInfo doInBackground(Void... voids) {
        XiaomiAccountManager accountManager = XiaomiAccountManager.get(context);
        Account account = accountManager.getXiaomiAccount();
        return account == null ? null
                : new XiaomiUserCoreInfo(account.name, accountManager.getUserData(account, "acc_user_name"));
    }

    @Override
    protected void onPostExecute(XiaomiUserCoreInfo info) {
        callback.onResult(info);
    }

    public interface QueryUserInfoCallback {
        void onResult(XiaomiUserCoreInfo userCoreInfo);
    }
}
