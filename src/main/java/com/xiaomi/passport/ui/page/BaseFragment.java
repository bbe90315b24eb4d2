package com.xiaomi.passport.ui.page;

import android.widget.Toast;

import androidx.fragment.app.Fragment;

/**
 * Base of the account pages' fragments.
 */
public class BaseFragment extends Fragment {

    protected void showToast(String message) {
        if (getContext() != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }
}
