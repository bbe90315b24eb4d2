package com.xiaomi.passport.ui.view;

import android.view.View;

/**
 * A login page's protocol footer and, inside it, the agree text.
 */
public class FooterProtocalHolder {

    private final View mView;
    private final View mAgreeTv;

    public FooterProtocalHolder(View view, View agreeTv) {
        mView = view;
        mAgreeTv = agreeTv;
    }

    public View getView() {
        return mView;
    }

    public void setAgreeTvVisible(boolean visible) {
        mAgreeTv.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
