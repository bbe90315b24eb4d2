/*
 * Shows two PhoneCard views under a title, next to an agreement view and a button for other login
 * ways, and lets a card tap through only when the agreement has been accepted. setOnActionListener
 * wraps the caller's listener once per card: at tap time the wrapper reads the agreement state and
 * calls either onCardClick or onAgreementError. update first passes the agreement and privacy data
 * to AgreementView, then fills both cards and picks the title. Unlike the account layout, this one
 * uses no dialog flag and logs no analytics.
 */
package com.xiaomi.passport.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.xiaomi.account.passportsdk.account_sso.R;
import com.xiaomi.passport.ui.data.PhoneAccount;
import com.xiaomi.passport.ui.license.LoginAgreementAndPrivacy;

public class DoublePhoneLayout extends FrameLayout {
    private TextView mTitleTextView;
    private AgreementView mAgreementView;
    private PhoneCard mPhoneCard1;
    private PhoneCard mPhoneCard2;

    public DoublePhoneLayout(Context context) {
        super(context);
        initView(context);
    }

    public DoublePhoneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public DoublePhoneLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.passport_layout_double_phone_layout, this);
        mAgreementView = findViewById(R.id.agreement_view);
        mPhoneCard1 = findViewById(R.id.phone_account_1);
        mPhoneCard2 = findViewById(R.id.phone_account_2);
        mTitleTextView = findViewById(R.id.tv_page_title);
        findViewById(R.id.btn_login_other).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != onActionListener) {
                    onActionListener.onOtherWaysLoginClicked(v);
                }
            }
        });
    }

    private OnActionListener onActionListener;

    /**
     * Each call swaps out both card listeners. The wrappers capture the final parameter rather
     * than the field, so they keep using the listener given in this call; with a null listener,
     * card taps are ignored.
     */
    public void setOnActionListener(final OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
        mPhoneCard1.setOnActionListener(new PhoneCard.OnActionListener() {
            @Override
            public void onCardClick(View view, PhoneAccount phoneAccount) {
                if (onActionListener == null) {
                    return;
                }

                if (mAgreementView.isUserAgreedProtocol()) {
                    onActionListener.onCardClick(view, phoneAccount);
                } else {
                    onActionListener.onAgreementError(view, phoneAccount);
                }
            }
        });
        mPhoneCard2.setOnActionListener(new PhoneCard.OnActionListener() {
            @Override
            public void onCardClick(View view, PhoneAccount phoneAccount) {
                if (onActionListener == null) {
                    return;
                }

                if (mAgreementView.isUserAgreedProtocol()) {
                    onActionListener.onCardClick(view, phoneAccount);
                } else {
                    onActionListener.onAgreementError(view, phoneAccount);
                }
            }
        });
    }

    public boolean isAgreementSelect() {
        return mAgreementView.isUserAgreedProtocol();
    }

    public void setUserAgreementSelected(boolean flag) {
        mAgreementView.setUserAgreementSelected(flag);
    }

    /**
     * Hiding the agreement view marks it as selected, so isAgreementSelect returns true and card
     * taps go through. Showing it clears the selection, so the user has to tick it again.
     */
    public void setUserAgreementVisible(boolean visible) {
        mAgreementView.setUserAgreementSelected(!visible);
        mAgreementView.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Neither account may be null, because both are dereferenced; the first account goes to the
     * first card and the second to the second card.
     */
    public void update(PhoneAccount accountInfo1, PhoneAccount accountInfo2, LoginAgreementAndPrivacy loginAgreementAndPrivacy) {
        mAgreementView.setLoginAgreementAndPrivacy(loginAgreementAndPrivacy);
        PhoneAccount[] localPhoneAccounts = new PhoneAccount[]{accountInfo1, accountInfo2};
        mAgreementView.updateUserAgreement(localPhoneAccounts);
        mPhoneCard1.update(accountInfo1);
        mPhoneCard2.update(accountInfo2);
        // Same title rule as the account layout: both can log in gives the login text, exactly one
        // gives the login-or-register text, and neither gives the register text.
        int res = accountInfo1.canLogin() ? accountInfo2.canLogin() ?
                R.string.login_by_local_phone_long_text : R.string.login_register_by_local_phone_long_text
                : accountInfo2.canLogin() ?
                R.string.login_register_by_local_phone_long_text : R.string.register_by_local_phone_long_text;
        mTitleTextView.setText(res);
    }

    /**
     * onCardClick, which comes from PhoneCard.OnActionListener, fires only after the agreement is
     * accepted; onAgreementError gets the same view and account when a card is tapped without it.
     */
    public interface OnActionListener extends PhoneCard.OnActionListener {

        void onOtherWaysLoginClicked(View view);

        void onAgreementError(View view, PhoneAccount phoneAccount);

    }

}
