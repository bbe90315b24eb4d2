/*
 * Shows two phone-number account cards, a page title, a top image, an agreement view and a button
 * for other login ways. initView inflates the layout and caches the children. setOnActionListener
 * hands the same listener to both cards, and setProtocalHolder adds a footer protocol view to its
 * container and keeps it. update then sets up the cards and title from two PhoneAccount objects.
 * The static flag CustomUtils.IS_DIALOG_STYLE is shared state: update reads it to choose event
 * names and to hide the title and image, and the other-login button sets it back to false.
 * setProtocalHolder should run before update, because update passes the held mHolder, which may
 * still be null, on to the cards.
 */
package com.xiaomi.passport.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.account.passportsdk.account_sso.R;
import com.xiaomi.passport.ui.data.PhoneAccount;
import com.xiaomi.passport.ui.onetrack.Analytics;
import com.xiaomi.passport.ui.utils.CustomUtils;

public class DoublePhoneAccountLayout extends FrameLayout {
    private TextView pageTitle;
    private ImageView mTopIv;
    private AgreementView mAgreementView;
    private FrameLayout mProtocalContainer;
    private PhoneAccountCard phoneAccountCard1;
    private PhoneAccountCard phoneAccountCard2;
    private Context mContext;
    private FooterProtocalHolder mHolder;

    public DoublePhoneAccountLayout(Context context) {
        super(context);
        initView(context);
    }

    public DoublePhoneAccountLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public DoublePhoneAccountLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.passport_layout_double_phone_account, this);
        // The steps on a tap run in this order: tell the listener, log an analytics event chosen
        // by the dialog flag, hide the agree text of the footer holder, and only then clear the
        // flag.
        findViewById(R.id.btn_login_other).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onActionListener != null) {
                    onActionListener.onOtherWaysLoginClicked(v);
                }
                if (CustomUtils.IS_DIALOG_STYLE) {
                    Analytics.clickEvent("phoneaccount_dialog_double_otherlogin");
                } else {
                    Analytics.clickEvent("phoneaccount_otherlogin");
                }
                if (mHolder != null) {
                    mHolder.setAgreeTvVisible(false);
                }

                // The flag is cleared after the event name is chosen; if it were cleared first, a
                // tap in dialog style would be logged under the full-page event name.
                CustomUtils.IS_DIALOG_STYLE = false;
            }
        });
        mAgreementView = findViewById(R.id.agreement_view);
        phoneAccountCard1 = findViewById(R.id.phone_account_1);
        phoneAccountCard2 = findViewById(R.id.phone_account_2);
        pageTitle = findViewById(R.id.tv_page_title);
        mTopIv = findViewById(R.id.double_phone_account_top_iv);
        mProtocalContainer = findViewById(R.id.protocal_container);
    }

    private OnActionListener onActionListener;

    /**
     * The cards take the same object typed as PhoneAccountCard.OnActionListener, which this
     * interface extends; a null listener is passed through to them as well.
     */
    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
        phoneAccountCard1.setOnActionListener(onActionListener);
        phoneAccountCard2.setOnActionListener(onActionListener);
    }

    /**
     * A null holder is ignored and the previous one is kept. Calling this twice adds both views to
     * the container, but only the latest holder is stored.
     */
    public void setProtocalHolder(FooterProtocalHolder holder) {
        if (holder != null) {
            mProtocalContainer.addView(holder.getView());
            mHolder = holder;
        }
    }

    /**
     * Neither account may be null, since both are dereferenced without a check; the order of the
     * arguments decides which card shows which account.
     */
    public void update(PhoneAccount accountInfo1, PhoneAccount accountInfo2) {
        PhoneAccount[] localPhoneAccounts = new PhoneAccount[]{accountInfo1, accountInfo2};
        mAgreementView.updateUserAgreement(localPhoneAccounts);
        // If either account may show its avatar, both cards get the same generic SIM placeholder;
        // otherwise each card gets its own numbered placeholder, so the two can be told apart.
        if (accountInfo1.canShowUserAvatar() || accountInfo2.canShowUserAvatar()) {
            phoneAccountCard1.setUserAvatarPlaceholder(R.drawable.passport_ic_user_avatar_sim);
            phoneAccountCard2.setUserAvatarPlaceholder(R.drawable.passport_ic_user_avatar_sim);
        } else {
            phoneAccountCard1.setUserAvatarPlaceholder(R.drawable.passport_ic_user_avatar_sim1);
            phoneAccountCard2.setUserAvatarPlaceholder(R.drawable.passport_ic_user_avatar_sim2);
        }
        // The custom user name is hidden only when both accounts can register; if just one of them
        // cannot, both cards show it.
        if (accountInfo1.canRegister() && accountInfo2.canRegister()) {
            phoneAccountCard1.setCustomUserNameVisible(false);
            phoneAccountCard2.setCustomUserNameVisible(false);
        } else {
            phoneAccountCard1.setCustomUserNameVisible(true);
            phoneAccountCard2.setCustomUserNameVisible(true);
        }

        // The event names given to each card depend on the dialog flag, and dialog style also
        // hides the top image and the title.
        if (CustomUtils.IS_DIALOG_STYLE) {
            phoneAccountCard1.update(accountInfo1, "phoneaccount_dialog_mainlogin");
            phoneAccountCard2.update(accountInfo2, "phoneaccount_dialog_secondlogin");
            mTopIv.setVisibility(GONE);
            pageTitle.setVisibility(GONE);
        } else {
            phoneAccountCard1.update(accountInfo1, "phoneaccount_mainlogin");
            phoneAccountCard2.update(accountInfo2, "phoneaccount_secondlogin");
            mTopIv.setVisibility(VISIBLE);
            pageTitle.setVisibility(VISIBLE);
        }

        phoneAccountCard1.setProtocalHolder(mHolder);
        phoneAccountCard2.setProtocalHolder(mHolder);

        // Picks the title: if both accounts can log in, the login text; if exactly one can, the
        // login-or-register text; if neither can, the register text. For example, first can and
        // second cannot gives login_register_by_local_phone_long_text.
        int res = accountInfo1.canLogin() ? accountInfo2.canLogin() ?
                R.string.login_by_local_phone_long_text : R.string.login_register_by_local_phone_long_text
                : accountInfo2.canLogin() ?
                R.string.login_register_by_local_phone_long_text : R.string.register_by_local_phone_long_text;
        pageTitle.setText(res);
    }

    public interface OnActionListener extends PhoneAccountCard.OnActionListener {
        void onOtherWaysLoginClicked(View view);
    }

}
