package com.xiaomi.passport.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.passport.ui.data.PhoneAccount;
import com.xiaomi.passport.ui.onetrack.Analytics;

/**
 * A card showing a SIM's avatar placeholder, its phone number and its account's name; a click logs
 * the card's event and reports its account.
 */
public class PhoneAccountCard extends LinearLayout {

    private final ImageView mAvatar;
    private final TextView mPhone;
    private final TextView mCustomUserName;
    private PhoneAccount mPhoneAccount;
    private String mEventName;
    private OnActionListener mOnActionListener;
    private FooterProtocalHolder mHolder;

    public PhoneAccountCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        mAvatar = new ImageView(context);
        mPhone = new TextView(context);
        mCustomUserName = new TextView(context);
        addView(mAvatar);
        addView(mPhone);
        addView(mCustomUserName);
        setOnClickListener(v -> {
            Analytics.clickEvent(mEventName);
            if (mOnActionListener != null) {
                mOnActionListener.onCardClick(v, mPhoneAccount);
            }
        });
    }

    public void update(PhoneAccount phoneAccount, String eventName) {
        mPhoneAccount = phoneAccount;
        mEventName = eventName;
        mPhone.setText(phoneAccount.phone);
        mCustomUserName.setText(phoneAccount.userName);
    }

    public void setUserAvatarPlaceholder(int resId) {
        mAvatar.setImageResource(resId);
    }

    public void setCustomUserNameVisible(boolean visible) {
        mCustomUserName.setVisibility(visible ? VISIBLE : GONE);
    }

    /** The footer shown with the card's page. */
    public void setProtocalHolder(FooterProtocalHolder holder) {
        mHolder = holder;
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        mOnActionListener = onActionListener;
    }

    public interface OnActionListener {
        void onCardClick(View view, PhoneAccount phoneAccount);
    }
}
