// Stand-in for the Xiaomi account SDK's UploadMiUserProfileTask (not served): writes the new name or
// gender to the stand-in account store, which plays the profile server.
package com.xiaomi.passport.ui.settings;

import android.accounts.Account;
import android.content.Context;
import android.os.AsyncTask;

import com.xiaomi.accountsdk.account.data.Gender;
import com.xiaomi.passport.accountmanager.XiaomiAccountManager;

public class UploadMiUserProfileTask extends AsyncTask<Void, Void, Boolean> {
    private final Context context;
    private final String userName;
    private final Gender gender;
    private final IUploadUserProfile callback;

    public UploadMiUserProfileTask(Context context, String userName, Gender gender, IUploadUserProfile callback) {
        this.context = context.getApplicationContext();
        this.userName = userName;
        this.gender = gender;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        XiaomiAccountManager accountManager = XiaomiAccountManager.get(context);
        Account account = accountManager.getXiaomiAccount();
        if (account == null) {
            return false;
        }
        if (userName != null) {
            accountManager.setUserData(account, "acc_user_name", userName);
        }
        if (gender != null) {
            accountManager.setUserData(account, "acc_user_gender", gender.getType());
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean uploaded) {
        if (uploaded) {
            callback.onFinishUploading(userName, gender);
        }
    }

    public interface IUploadUserProfile {
        void onFinishUploading(String userName, Gender gender);
    }
}
