/*
 * Shows and edits the signed-in account's profile: avatar, nickname, user ID, gender, bound phone
 * and email, and password. Each resume starts a background user-info query whose callback, held
 * through a weak reference, redraws the rows from the account's stored user data. Row clicks
 * either open dialogs (nickname, gender, avatar source) or start other passport pages. Nickname
 * and gender edits run one upload task per profile type, and on completion the callback writes the
 * new value to both the row and the stored user data. Destroy cancels pending uploads, recycles
 * the avatar bitmap and clears the cached activity so later callbacks do nothing.
 */
package com.xiaomi.passport.ui.page;

import android.accounts.Account;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.xiaomi.account.passportsdk.account_sso.R;
import com.xiaomi.accountsdk.account.data.Gender;
import com.xiaomi.accountsdk.account.data.XiaomiUserCoreInfo;
import com.xiaomi.accountsdk.utils.AccountLog;
import com.xiaomi.passport.accountmanager.XiaomiAccountManager;
import com.xiaomi.passport.task.QueryUserInfoTask;
import com.xiaomi.passport.ui.internal.util.SysHelper;
import com.xiaomi.passport.ui.settings.AccountPreferenceView;
import com.xiaomi.passport.ui.settings.UploadMiUserProfileTask;
import com.xiaomi.passport.ui.settings.UploadProfileType;
import com.xiaomi.passport.ui.utils.AccountToast;
import com.xiaomi.passport.ui.utils.PassportPageIntent;
import com.xiaomi.passport.ui.view.EditTextGroupView;
import com.xiaomi.passport.ui.view.PassportDialog;
import com.xiaomi.passport.utils.PrivacyMasker;
import com.xiaomi.passport.utils.XiaomiPassportExecutor;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 用户个人资料管理页面.
 */
public class UserInfoFragment extends BaseFragment {

    private static final String TAG = "UserInfoFragment";

    private AccountPreferenceView mPrefUserAvatar;
    private AccountPreferenceView mPrefUserName;
    private AccountPreferenceView mPrefUserID;
    private AccountPreferenceView mPrefUserGender;
    private AccountPreferenceView mPrefUserPhone;
    private AccountPreferenceView mPrefUserEmail;
    private AccountPreferenceView mPrefUserPassword;
    private Account mAccount;
    /**
     * Cached host activity; onDestroy clears it, and refreshUserInfo treats null as a signal to do
     * nothing.
     */
    private Activity mActivity;
    private QueryUserInfoTask mQueryUserInfoTask;
    /**
     * Avatar bitmap owned by this fragment; it is recycled before it is replaced and again on
     * destroy.
     */
    private Bitmap mUserAvatarBitmap;

    /**
     * Holds at most one upload task per profile type; starting a new upload of a type cancels and
     * replaces the previous one.
     */
    private HashMap<UploadProfileType, UploadMiUserProfileTask> mUploadTask = new HashMap<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        // The account is read once here, and every later read or write of user data in this
        // fragment goes through this reference.
        mAccount = XiaomiAccountManager.get(mActivity).getXiaomiAccount();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View contentView = inflater.inflate(R.layout.passport_fragment_user_info, container, false);

        mPrefUserAvatar = contentView.findViewById(R.id.pref_account_avatar);
        mPrefUserName = contentView.findViewById(R.id.pref_account_user_name);
        mPrefUserID = contentView.findViewById(R.id.pref_account_user_id);
        mPrefUserGender = contentView.findViewById(R.id.pref_account_user_gender);
        mPrefUserPhone = contentView.findViewById(R.id.pref_account_user_phone);
        mPrefUserEmail = contentView.findViewById(R.id.pref_account_user_email);
        mPrefUserPassword = contentView.findViewById(R.id.pref_account_password);

        // All clickable rows share one listener that dispatches by view identity; the ID row gets
        // no listener and hides its arrow, so it cannot be edited.
        mPrefUserAvatar.setOnClickListener(mPreferenceItemCallback);
        mPrefUserName.setOnClickListener(mPreferenceItemCallback);
        mPrefUserID.setRightArrowVisible(false);
        mPrefUserGender.setOnClickListener(mPreferenceItemCallback);
        mPrefUserPhone.setOnClickListener(mPreferenceItemCallback);
        mPrefUserEmail.setOnClickListener(mPreferenceItemCallback);
        mPrefUserPassword.setOnClickListener(mPreferenceItemCallback);
        return contentView;
    }

    private void startUpdateAvatarActivity(@NonNull String tag) {
        // Explicit intent limited to this app's package; the tag selects the picture source, and
        // the account is passed along with it.
        Intent i = new Intent(getActivity(), UserAvatarUpdateActivity.class);
        i.setPackage(getActivity().getPackageName());
        i.putExtra("update_avatar_type", tag);
        i.putExtra("update_account", mAccount);
        startActivity(i);
    }

    private final DialogInterface.OnClickListener mUpdateAvatarOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is the position in the list built in mPreferenceItemCallback: 0 is the camera
            // entry and 1 the album entry; the dialog closes for any position.
            switch (which) {
                case 0:
                    //take photo from camera
                    startUpdateAvatarActivity("camera");
                    break;
                case 1:
                    //choose photo from gallery
                    startUpdateAvatarActivity("gallery");
                    break;
                default:
                    break;
            }
            dialog.dismiss();
        }
    };

    private final View.OnClickListener mPreferenceItemCallback = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The phone, email and password rows start other pages, so a missing target activity
            // is caught here and reported with a long toast instead of crashing.
            try {
                if (view == mPrefUserName) {
                    showUserNameUpdateDialog();
                } else if (view == mPrefUserGender) {
                    showUserGenderUpdateDialog();
                } else if (view == mPrefUserAvatar) {
                    new PassportDialog(getContext())
                            .setTitle(getString(R.string.user_avatar_update_title))
                            .setList(new String[]{
                                            getString(R.string.account_user_avatar_from_camera),
                                            getString(R.string.account_user_avatar_from_album)},
                                    -1,
                                    mUpdateAvatarOnClickListener)
                            .show();
                } else if (view == mPrefUserPhone) {
                    startActivity(PassportPageIntent.getModifyBoundPhonePageIntent(getContext()));
                } else if (view == mPrefUserEmail) {
                    startActivity(PassportPageIntent.getModifyBoundEmailPageIntent(getContext()));
                } else if (view == mPrefUserPassword) {
                    startActivity(PassportPageIntent.getModifyPasswordPageIntent(getContext()));
                }
            } catch (ActivityNotFoundException activityNotFoundException) {
                AccountLog.e(TAG, "activity not found", activityNotFoundException);
                AccountToast.showToastMessage(getActivity(), R.string.activity_not_found_notice, Toast.LENGTH_LONG);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the rows are redrawn after the user returns from any page this
        // screen opened.
        queryUserInfoOnline();
    }

    private void queryUserInfoOnline() {
        // A query that is already running is not started again; for example, two quick resumes
        // start only one task.
        if (mQueryUserInfoTask != null && AsyncTask.Status.RUNNING == mQueryUserInfoTask.getStatus()) {
            return;
        }
        // The task gets the application context and a weakly held callback, so it does not keep
        // the fragment alive; the thread pool lets it run alongside other AsyncTasks.
        mQueryUserInfoTask = new QueryUserInfoTask(mActivity.getApplicationContext(),
                new UpdateOnlineUserInfoCallback(this));
        mQueryUserInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onStart() {
        super.onStart();
        mActivity = getActivity();
    }

    @Override
    public void onDestroy() {
        // Pending uploads are cancelled before the bitmap and the activity reference are released.
        cancelUploadProfileTask();

        if (mUserAvatarBitmap != null) {
            mUserAvatarBitmap.recycle();
            mUserAvatarBitmap = null;
        }

        // With mActivity null, a query result that arrives later returns early in refreshUserInfo.
        mActivity = null;
        super.onDestroy();
    }

    private void cancelUploadProfileTask() {
        if (mUploadTask != null) {
            Iterator<UploadProfileType> iterator = mUploadTask.keySet().iterator();
            while (iterator.hasNext()) {
                UploadProfileType type = iterator.next();
                UploadMiUserProfileTask task = mUploadTask.get(type);
                if (task != null) {
                    task.cancel(true);
                }
                // Removing through the iterator empties the map during iteration without a
                // ConcurrentModificationException.
                iterator.remove();
            }
        }
    }

    private void refreshUserInfo() {
        // Returns when the fragment was destroyed or its activity is finishing, because the rows
        // may no longer be usable.
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        // With no signed-in account there is no data to show, so the host activity closes.
        if (mAccount == null) {
            mActivity.finish();
            return;
        }

        if (mActivity != null) {
            XiaomiAccountManager accountManager = XiaomiAccountManager.get(mActivity);
            // Every value comes from the account's stored user data rather than from the query
            // result, and empty entries fall back to placeholder strings.
            String name = accountManager.getUserData(mAccount, "acc_user_name");
            if (TextUtils.isEmpty(name)) {
                name = getString(R.string.account_none_user_name);
            }
            mPrefUserName.setValue(name);
            mPrefUserID.setValue(mAccount.name);

            String gender = accountManager.getUserData(mAccount, "acc_user_gender");
            String genderName = "";
            if (TextUtils.isEmpty(gender)) {
                genderName = getString(R.string.account_no_set);
            } else {
                String[] genders = getResources().getStringArray(R.array.account_user_gender_name);
                // Only the male type maps to the first name in the array; any other non-empty
                // value, an unrecognised one included, shows the second.
                genderName = genders[gender.equals(Gender.MALE.getType()) ? 0 : 1 /*Female*/];
            }
            mPrefUserGender.setValue(genderName);

            String avatarFileName = accountManager.getUserData(mAccount, "acc_avatar_file_name");
            if (mUserAvatarBitmap != null) {
                // take the old bitmap off the row before recycling it, then load the new one
                mPrefUserAvatar.setImageBitmap(null);
                mUserAvatarBitmap.recycle();
            }
            // If createPhoto returns null, no new image is set, so an avatar shown before has
            // already been cleared above.
            mUserAvatarBitmap = SysHelper.createPhoto(getActivity(), avatarFileName);
            if (mUserAvatarBitmap != null) {
                mPrefUserAvatar.setImageBitmap(mUserAvatarBitmap);
            }

            String email = accountManager.getUserData(mAccount, "acc_user_email");
            if (TextUtils.isEmpty(email)) {
                email = getString(R.string.account_none_bind_info);
            } else {
                // The bound email and phone are both shown masked rather than in full.
                email = PrivacyMasker.maskEmailAferLogin(email);
            }
            mPrefUserEmail.setValue(email);

            String phone = accountManager.getUserData(mAccount, "acc_user_phone");
            if (TextUtils.isEmpty(phone)) {
                phone = getString(R.string.account_none_bind_info);
            } else {
                phone = PrivacyMasker.maskPlainPhoneAfterLogin(phone);
            }
            mPrefUserPhone.setValue(phone);
        }
    }

    /**
     * Static class with a weak reference, so a query that outlives the fragment neither keeps it
     * alive nor updates it after it is collected.
     */
    private static class UpdateOnlineUserInfoCallback implements QueryUserInfoTask.QueryUserInfoCallback {

        private final WeakReference<UserInfoFragment> mFragmentWeakRef;

        UpdateOnlineUserInfoCallback(UserInfoFragment fragment) {
            mFragmentWeakRef = new WeakReference<>(fragment);
        }

        @Override
        public void onResult(XiaomiUserCoreInfo userCoreInfo) {
            UserInfoFragment fragment = mFragmentWeakRef.get();
            if (fragment != null) {
                fragment.refreshUserInfo();
            }
        }
    }

    private void showUserNameUpdateDialog(){
        View view = View.inflate(getContext(),R.layout.passport_layout_dialog_nickname_input,null);
        EditTextGroupView etgv = view.findViewById(R.id.nick_name);
        // Prefills the input with the row's current text, which may be the no-name placeholder.
        etgv.setInputText(mPrefUserName.getValue().toString());
        PassportDialog dialog = new PassportDialog(getContext())
                .setTitle(getString(R.string.account_user_name_dialog_title))
                .setPositiveButton(getString(android.R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String value = etgv.getInputText();
                        // Invalid input only shows the reason as a toast; valid input starts a
                        // TYPE_USER_NAME upload.
                        String invalidReason = getUserNameInvalidReason(value);
                        if (!TextUtils.isEmpty(invalidReason)) {
                            showToast(invalidReason);
                            return;
                        }
                        startUploadUserProfileTask(UploadProfileType.TYPE_USER_NAME, value, null, null);
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), null)
                .setView(view);
        dialog.show();
    }

    /**
     * Returns null for a valid nickname, otherwise the message for the first rule it fails. The
     * checks run in order: empty, fewer than 2 chars, more than 20, whitespace only, then any of
     * <, > or /. For example, "a" fails as too short, a 21-char name as too long, two spaces pass
     * the length checks but fail the whitespace rule, and "a/b" is rejected as invalid.
     */
    private String getUserNameInvalidReason(String username) {
        if (TextUtils.isEmpty(username)) {
            return getString(R.string.account_empty_user_name);
        }
        if (username.length() < 2) {
            return getString(R.string.account_error_shorter_user_name);
        }
        if (username.length() > 20) {
            return getString(R.string.account_error_longer_user_name);
        }
        if (username.matches("\\s+")) {
            return getString(R.string.account_error_all_space_user_name);
        }
        if (username.contains("<") || username.contains(">") || username.contains("/")) {
            return getString(R.string.account_error_invalid_user_name);
        }
        return null;
    }

    private void startUploadUserProfileTask(UploadProfileType type, String name, Calendar birthday, Gender gender) {
        if (type == null) {
            return;
        }

        // Cancels an unfinished upload of the same type so only the latest edit of a field is in
        // flight; uploads of other types keep running.
        UploadMiUserProfileTask task = mUploadTask.get(type);
        if (task != null) {
            task.cancel(true);
        }

        setUserProfileValueAfterTask callback = new setUserProfileValueAfterTask();

        task = new UploadMiUserProfileTask(getActivity(), name, gender, callback);
        // Replaces the map entry, so cancelUploadProfileTask later reaches only the most recent
        // task of each type.
        mUploadTask.put(type, task);

        // Runs on the passport executor singleton rather than the AsyncTask thread pool.
        task.executeOnExecutor(XiaomiPassportExecutor.getSingleton());
    }

    private class setUserProfileValueAfterTask implements UploadMiUserProfileTask.IUploadUserProfile {
        /**
         * A non-empty userName marks a nickname upload: the row and the stored acc_user_name are
         * updated and the method returns. Otherwise a non-null gender updates the gender row and
         * stores its type string, which refreshUserInfo later maps back to a name.
         */
        @Override
        public void onFinishUploading(String userName, Gender gender) {
            XiaomiAccountManager accountManager = XiaomiAccountManager.get(getActivity());
            if (!TextUtils.isEmpty(userName)) {
                mPrefUserName.setValue(userName);
                accountManager.setUserData(mAccount, "acc_user_name", userName);
                return;
            }

            if (gender != null) {
                String[] genders = getResources().getStringArray(R.array.account_user_gender_name);
                mPrefUserGender.setValue(genders[gender == Gender.MALE ? 0 : 1]);
                accountManager.setUserData(mAccount, "acc_user_gender", gender.getType());
            }
        }
    }

    private void showUserGenderUpdateDialog() {
        FragmentActivity activity = getActivity();
        String[] genders = getResources().getStringArray(R.array.account_user_gender_name);
        String genderName = mPrefUserGender.getValue().toString();
        PassportDialog dialog = new PassportDialog(activity);
        // Preselects the second entry only when the row shows exactly the second name; anything
        // else, including the not-set text, preselects the first. Position 0 uploads MALE and any
        // other position uploads FEMALE, matching the order refreshUserInfo uses.
        dialog.setTitle(getString(R.string.account_user_gender))
                .setList(genders, genderName.equals(genders[1]) ? 1 : 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startUploadUserProfileTask(UploadProfileType.TYPE_GENDER,
                                null,
                                null,
                                (which == 0 ? Gender.MALE : Gender.FEMALE));
                    }
                });
        dialog.show();
    }
}
