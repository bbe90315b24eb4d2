// Stand-in for the Xiaomi account SDK's sign-in pages (not served): one plain screen that signs the
// typed user id in as the device's Xiaomi account and returns RESULT_OK; back returns RESULT_CANCELED.
package com.xiaomi.passport.accountmanager;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class SignInActivity extends Activity {
    public static final String EXTRA_USER_ID = "user_id";

    private EditText userIdInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        userIdInput = new EditText(this);
        userIdInput.setTag(EXTRA_USER_ID);
        userIdInput.setHint("Mi account user id");
        userIdInput.setText(getIntent().getStringExtra(EXTRA_USER_ID));
        Button signInButton = new Button(this);
        signInButton.setTag("sign_in");
        signInButton.setText("Sign in");
        signInButton.setOnClickListener(v -> signIn());
        layout.addView(userIdInput);
        layout.addView(signInButton);
        setContentView(layout);
    }

    private void signIn() {
        String userId = userIdInput.getText().toString().trim();
        if (TextUtils.isEmpty(userId)) {
            userIdInput.setError("Enter your user id");
            return;
        }
        XiaomiAccountManager.get(this).signIn(userId);
        setResult(RESULT_OK);
        finish();
    }
}
