package com.xiaomi.passport.ui.page;

import android.accounts.Account;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.xiaomi.account.passportsdk.account_sso.R;
import com.xiaomi.accountsdk.utils.AccountLog;
import com.xiaomi.passport.accountmanager.XiaomiAccountManager;
import com.xiaomi.passport.ui.utils.AccountToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes a new avatar from the camera or the gallery ("update_avatar_type"), saves it as the avatar
 * file of "update_account", names it in that account's "acc_avatar_file_name" and finishes.
 */
public class UserAvatarUpdateActivity extends Activity {

    private static final String TAG = "UserAvatarUpdate";
    private static final int REQUEST_CODE_CAMERA = 1;
    private static final int REQUEST_CODE_GALLERY = 2;

    private Account mAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAccount = getIntent().getParcelableExtra("update_account");
        if (savedInstanceState != null) {
            return;
        }
        try {
            if ("camera".equals(getIntent().getStringExtra("update_avatar_type"))) {
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CODE_CAMERA);
            } else {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_CODE_GALLERY);
            }
        } catch (ActivityNotFoundException e) {
            AccountToast.showToastMessage(this, R.string.activity_not_found_notice, Toast.LENGTH_LONG);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null && mAccount != null) {
            try {
                Bitmap avatar = requestCode == REQUEST_CODE_CAMERA
                        ? (Bitmap) data.getParcelableExtra("data") : readPicture(data);
                if (avatar != null) {
                    saveAvatar(avatar);
                }
            } catch (IOException e) {
                AccountLog.e(TAG, "avatar not saved", e);
            }
        }
        finish();
    }

    private Bitmap readPicture(Intent data) throws IOException {
        if (data.getData() == null) {
            return null;
        }
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private void saveAvatar(Bitmap avatar) throws IOException {
        String fileName = "avatar_" + mAccount.name + ".png";
        try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
            avatar.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        XiaomiAccountManager.get(this).setUserData(mAccount, "acc_avatar_file_name", fileName);
    }
}
