/*
 * Wraps the account SDK's XiaomiAccountManager in one process-wide instance that signs users in,
 * signs them out and hands out service tokens for a given sid. signIn picks the passport
 * environment from the sid and launches the SDK's login screen, while the token methods run the
 * SDK's blocking future calls and pass their results back through ValueCallback. Every method
 * shares the mMiAccountManager created in the constructor. The token methods need a signed-in
 * account, so signIn should complete first.
 */
package xiaomi.com.mifos;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.ValueCallback;

import com.xiaomi.accountsdk.account.XMPassportSettings;
import com.xiaomi.accountsdk.utils.AccountLog;
import com.xiaomi.passport.accountmanager.XiaomiAccountManager;
import com.xiaomi.passport.servicetoken.ServiceTokenResult;

import java.io.IOException;

public class NiceMiAccountManager {
    /**
     * Request code that signIn passes to startActivityForResult, so the host activity's
     * onActivityResult must match on 101 to see the login outcome.
     */
    public static final int REQUEST_CODE_ADD_ACCOUNT = 101;

    private final static String AUTH_ACCOUNT = "authAccount";
    private final static String TEST_SID = "fostest";
    private final static String PREPROD_SID = "fospre";
    /**
     * The only sid that turns local staging off, and the one public sid constant.
     */
    public final static String PROD_SID = "mismartin";

    /**
     * Volatile so that, with the double-checked lock in getInstance, other threads never see a
     * half-built instance.
     */
    private static volatile NiceMiAccountManager instance = null;
    private final String TAG = "NiceMiAccountManager";

    private final Context context;

    private XiaomiAccountManager mMiAccountManager;

    /**
     * Keeps the Application rather than an Activity, so the context the singleton holds lives as
     * long as the process.
     */
    private NiceMiAccountManager(final Application application) {
        this.context = application;
        mMiAccountManager = XiaomiAccountManager.setup(application, false);
    }

    /**
     * Only the first call's application is used, and later arguments are ignored once the instance
     * exists.
     */
    public static NiceMiAccountManager getInstance(Application application) {
        if (instance == null) {
            synchronized (NiceMiAccountManager.class) {
                if (instance == null) {
                    instance = new NiceMiAccountManager(application);
                }
            }
        }
        return instance;
    }

    Account getAccount() {
        return mMiAccountManager.getXiaomiAccount();
    }

    /**
     * Changes a global passport setting: any sid other than PROD_SID, for example "fostest", turns
     * staging on, and it stays on for every later SDK call until another signIn changes it.
     */
    private void setLocalStaging(String sid) {

        if (!sid.equals(PROD_SID)) {
            XMPassportSettings.setLocalStaging(context, true);
        } else
            XMPassportSettings.setLocalStaging(context, false);
    }

    /**
     * The callback only ever receives "FAILED". A successful sign-in arrives through the
     * activity's result for REQUEST_CODE_ADD_ACCOUNT, not through this callback.
     */
    void signIn(Activity activity, String sid, ValueCallback<String> callback) {
        setLocalStaging(sid);

        Bundle options = new Bundle();
        // Opens the SDK login flow on its user-id login page.
        options.putString("init_page", "user_id_login");
        XiaomiAccountManager.get(context).addXiaomiAccount(sid, options, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> bundleAccountManagerFuture) {
                try {
                    Bundle resultBundle = bundleAccountManagerFuture.getResult();
                    // The SDK returns the login screen as an intent under KEY_INTENT. With no
                    // intent there is no way to continue, so the attempt counts as failed.
                    Intent loginIntent = resultBundle.getParcelable(AccountManager.KEY_INTENT);
                    if (loginIntent != null) {
                        activity.startActivityForResult(loginIntent,
                                REQUEST_CODE_ADD_ACCOUNT);
                    } else {
                        callback.onReceiveValue("FAILED");
                    }
                } catch (OperationCanceledException | AuthenticatorException | IOException e) {
                    AccountLog.e(TAG, "", e);
                    callback.onReceiveValue("FAILED");
                }
            }
        }, null);
    }

    /**
     * Discards any cached token for the sid and then fetches a new one, so the caller gets a
     * freshly issued token. The SDK futures block on get(), which is why the work runs on an
     * AsyncTask background thread.
     */
    void getServiceToken(String sid, ValueCallback<ServiceTokenResult> callback) {
        new AsyncTask<Void, Void, ServiceTokenResult>() {
            @Override
            protected ServiceTokenResult doInBackground(Void... voids) {
                ServiceTokenResult serviceTokenResult = null;
                Account account = mMiAccountManager.getXiaomiAccount();

                //Step 1: Check if token is there or not, if there then invalidate it first.
                ServiceTokenResult cachedToken = mMiAccountManager.getServiceToken(account, sid, null).get();
                // A cached result with an error code carries no token to invalidate, so only a
                // successful one is invalidated.
                if (cachedToken.errorCode == ServiceTokenResult.ErrorCode.ERROR_NONE) {
                    mMiAccountManager.invalidateServiceToken(cachedToken).get();
                }

                //Step 2: Now get the new token w.r.t sid.
                serviceTokenResult = mMiAccountManager.getServiceToken(account, sid, null).get();
                return serviceTokenResult;
            }

            @Override
            protected void onPostExecute(ServiceTokenResult result) {
                // Runs on the main thread, so the callback is delivered on the UI thread.
                Essentials.printIfDebug("Service Token", result.cUserId + "\t" + result.errorCode);
                callback.onReceiveValue(result);
            }
        }.execute();
    }

    /**
     * Reports true once the SDK future completes without exception, and false on cancellation,
     * authenticator or I/O failure.
     */
    void signOut(ValueCallback<Boolean> callback) {
        mMiAccountManager.removeXiaomiAccount(future -> {
            try {
                future.getResult();
                callback.onReceiveValue(true);
            } catch (OperationCanceledException | IOException | AuthenticatorException e) {
                AccountLog.e(TAG, "", e);
                callback.onReceiveValue(false);
            }
        }, null);
    }

    /**
     * Hands the callback null when no account is signed in. The sid comes after the callback here,
     * unlike in getServiceToken.
     */
    void refreshServiceToken(ValueCallback<ServiceTokenResult> callback, String sid) {
        new AsyncTask<Void, Void, ServiceTokenResult>() {
            @Override
            protected ServiceTokenResult doInBackground(Void... voids) {
                ServiceTokenResult refreshedServiceTokenResult = null;
                Account account = getAccount();
                if(account != null) {

                    //Get old service token which we want to refresh
                    ServiceTokenResult serviceTokenResult = mMiAccountManager.getServiceToken(account, sid, null).get();

                    //Refresh service token with APP
                    refreshedServiceTokenResult = XiaomiAccountManager.get(context)
                        .refreshServiceToken(account, sid, serviceTokenResult, null).get();
                    Essentials.printIfDebug(TAG, String.format("refreshServiceToken result, error code: %s, error messge:%s",
                    refreshedServiceTokenResult.errorCode,
                    refreshedServiceTokenResult.errorMessage));

                    //Returning new service token.
                    return refreshedServiceTokenResult;
                }
                return null;
            }

            @Override
            protected void onPostExecute(ServiceTokenResult result) {
                callback.onReceiveValue(result);
            }
        }.execute();

    }

    /**
     * Blocks the calling thread on two SDK futures. The caller's token and security value are
     * rebuilt into a result so that exactly that token is invalidated before a new one is fetched.
     * It returns null when there is no account, when the SDK gives back no result, or when the
     * result has an error code.
     */
    public ServiceTokenResult refreshAuthToken(String sid, String security, String serviceToken) {
        Account account = mMiAccountManager.getXiaomiAccount();
        if (account == null) {
            Essentials.printIfDebug(TAG, "no xiaomi account");
            return null;
        }
        ServiceTokenResult serviceTokenResult = new ServiceTokenResult.Builder(sid)
                .serviceToken(serviceToken).security(security).build();
        mMiAccountManager.invalidateServiceToken(serviceTokenResult).get();

        ServiceTokenResult newServiceToken = mMiAccountManager.getServiceToken(account, sid, null).get();
        if (newServiceToken == null) {
            Essentials.printIfDebug(TAG, "service token result is null");
        } else {
            if (newServiceToken.errorCode != ServiceTokenResult.ErrorCode.ERROR_NONE) {
                Essentials.printIfDebug(TAG, "service token result error code = " + newServiceToken.errorCode);
            } else {
                return newServiceToken;
            }
        }
        return null;
    }


}
