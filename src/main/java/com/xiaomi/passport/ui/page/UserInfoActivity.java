/*
 * Shows the signed-in account's user details inside the shared header and footer layout, behind a
 * credential check. onCreate closes the screen when no account exists. When the account has no
 * pass token, it asks the account manager to confirm credentials and launches the returned intent
 * for a result; a cancelled, failed or non-OK confirmation closes the screen. The logout handler
 * removes the account, and a confirmed removal broadcasts a post-remove update and then finishes.
 */
package com.xiaomi.passport.ui.page;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.account.passportsdk.account_sso.R;
import com.xiaomi.accountsdk.utils.AccountLog;
import com.xiaomi.passport.accountmanager.IXiaomiAccountManager;
import com.xiaomi.passport.accountmanager.XiaomiAccountManager;
import com.xiaomi.passport.accountmanager.XiaomiAccountManagerCallback;
import com.xiaomi.passport.accountmanager.XiaomiAccountManagerFuture;
import com.xiaomi.passport.ui.internal.LayoutWrapperActivity;
import com.xiaomi.passport.ui.utils.AccountToast;

import java.io.IOException;

/**
 * Account user info setting screen.
 */
public class UserInfoActivity extends LayoutWrapperActivity {

    private static final String TAG = "UserInfoActivity";

    /**
     * Request code matched in onActivityResult to recognise the credential confirmation result.
     */
    private static final int REQUEST_CODE_CONFIRM_CREDENTIAL = 1000;

    private XiaomiAccountManager mAccountManager;
    private Account mAccount;
    /**
     * Pending confirmCredentials request, kept so onPause can cancel it; it is null when no
     * request is outstanding.
     */
    private AccountManagerFuture mConfirmCredentialFuture;

    @Override
    public void onCreateContentView(ViewGroup parent) {
        LayoutInflater.from(this).inflate(R.layout.passport_activity_user_info, parent);
    }

    @Override
    public void onCreateFooterView(ViewGroup parent) {
        View.inflate(this, R.layout.passport_layout_user_info_footer, parent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHeaderTitle(getString(R.string.account_user_details));

        mAccountManager = XiaomiAccountManager.get(this);
        mAccount = mAccountManager.getXiaomiAccount();
        // Without an account there is nothing to show, so the screen closes at once; the toast is
        // still shown with this activity as its context.
        if (mAccount == null) {
            finish();
            AccountToast.showToastMessage(this, R.string.no_account);
            return;
        }

        // An empty pass token means the credentials must be confirmed first; when a token is
        // present no request is made and mConfirmCredentialFuture stays null.
        String passToken = mAccountManager.getPassToken(mAccount);
        if (TextUtils.isEmpty(passToken)) {
            // confirm credential
            mConfirmCredentialFuture = mAccountManager.confirmCredentials(mAccount, null,
                    new AccountManagerCallback<Bundle>() {
                        @Override
                        public void run(AccountManagerFuture<Bundle> future) {
                            Bundle bundle = null;
                            try {
                                bundle = future.getResult();
                                // The confirmation UI comes back as an Intent under the "intent"
                                // key; if that key is absent the callback returns without
                                // finishing, and the screen stays open.
                                Intent confirmCredentialsIntent = bundle.getParcelable("intent");
                                if (confirmCredentialsIntent != null) {
                                    startActivityForResult(confirmCredentialsIntent, REQUEST_CODE_CONFIRM_CREDENTIAL);
                                    return;
                                }
                            } catch (OperationCanceledException e) {
                                // This catch and the two below log the failure and close the
                                // screen, including the cancellation that onPause triggers.
                                AccountLog.w(TAG, "cancel", e);
                                finish();
                            } catch (IOException e) {
                                AccountLog.w(TAG, "io", e);
                                finish();
                            } catch (AuthenticatorException e) {
                                AccountLog.w(TAG, "auth", e);
                                finish();
                            }
                        }
                    }, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancels a confirmation request that is still pending. Only onCreate issues the request,
        // so it is not restarted on resume: the cancelled request closes the screen.
        if (mConfirmCredentialFuture != null) {
            mConfirmCredentialFuture.cancel(true);
            mConfirmCredentialFuture = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_CONFIRM_CREDENTIAL) {
            // Any result other than RESULT_OK, such as the user backing out, closes the screen; an
            // OK result keeps it open.
            if (resultCode != RESULT_OK) {
                finish();
            }
        }
    }

    /**
     * Public View-argument signature so it can serve as a click handler; removal runs
     * asynchronously and its outcome arrives in mRemoveAccountCallback.
     */
    public void onLogoutClicked(View view) {
        mAccountManager.removeXiaomiAccount(mRemoveAccountCallback, null);
    }

    /**
     * Runs when account removal completes. Only a "booleanResult" of true counts as removed; any
     * exception leaves removed false, so no broadcast is sent and the screen stays open.
     */
    private final XiaomiAccountManagerCallback<Bundle> mRemoveAccountCallback =
            new XiaomiAccountManagerCallback<Bundle>() {

                @Override
                public void run(XiaomiAccountManagerFuture<Bundle> future) {
                    boolean removed = false;
                    try {
                        Bundle bundle = future.getResult();
                        removed = bundle.getBoolean("booleanResult");
                    } catch (OperationCanceledException | IOException | AuthenticatorException e) {
                        AccountLog.e(TAG, "sign out failed", e);
                    }
                    if (removed) {
                        Activity activity = UserInfoActivity.this;
                        if (activity != null) {
                            // Announces the removal with POST_REMOVE for the account read in
                            // onCreate, then finishes unless the activity is already finishing.
                            XiaomiAccountManager.get(activity).sendAccountUpdateBroadcast(
                                    mAccount, IXiaomiAccountManager.UpdateType.POST_REMOVE);
                            if (!activity.isFinishing()) {
                                activity.finish();
                            }
                        }
                    }
                }
            };
}
