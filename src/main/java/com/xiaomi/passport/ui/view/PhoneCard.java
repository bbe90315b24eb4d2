package com.xiaomi.passport.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.passport.ui.data.PhoneAccount;

/**
 * A card showing a phone number and its account's name; a click reports the card's account.
 */
public class PhoneCard extends LinearLayout {

    private final TextView mPhone;
    private final TextView mUserName;
    private PhoneAccount mPhoneAccount;
    private OnActionListener mOnActionListener;

    public PhoneCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mPhone = new TextView(context);
        mUserName = new TextView(context);
        addView(mPhone);
        addView(mUserName);
        setOnClickListener(v -> {
            if (mOnActionListener != null) {
                mOnActionListener.onCardClick(v, mPhoneAccount);
            }
        });
    }

    public void update(PhoneAccount phoneAccount) {
        mPhoneAccount = phoneAccount;
        mPhone.setText(phoneAccount.phone);
        mUserName.setText(phoneAccount.userName);
        mUserName.setVisibility(phoneAccount.userName == null ? GONE : VISIBLE);
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        mOnActionListener = onActionListener;
    }

    public interface OnActionListener {
        void onCardClick(View view, PhoneAccount phoneAccount);
    }
}
