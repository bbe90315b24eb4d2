/*
 * Inflates the end part of a login page header, which holds a country-name label and a help label,
 * and sends taps on either label to one OnActionListener. create inflates the layout, finds the
 * two labels and passes them to the constructor, which makes the holder the click listener of
 * both. The action listener can be set at any later time; taps that arrive while it is null are
 * dropped. setCountryName fills the country label and hides it when the name is empty.
 */
package com.xiaomi.passport.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.account.passportsdk.account_sso.R;

public class AccountLoginPageHeaderViewHolder implements View.OnClickListener {

    public static AccountLoginPageHeaderViewHolder create(Context context) {

        // With a null parent the layout params of the XML root are not applied, so MATCH_PARENT
        // params for a RelativeLayout are set by hand just below; the caller still has to add
        // viewRoot to a parent.
        View view = LayoutInflater.from(context).inflate(R.layout.passport_layout_account_login_page_header_end_view, null, false);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(layoutParams);

        TextView tvCountryName = view.findViewById(R.id.country_name);
        TextView tvHelp = view.findViewById(R.id.help);

        return new AccountLoginPageHeaderViewHolder(view, tvCountryName, tvHelp);
    }

    public final View viewRoot;
    public final TextView tvCountryName;
    public final TextView tvHelp;

    public AccountLoginPageHeaderViewHolder(View viewRoot, TextView tvCountryName, TextView tvHelp) {
        this.viewRoot = viewRoot;
        this.tvCountryName = tvCountryName;
        // Both labels must be non-null here, and one onClick serves both of them because the
        // holder itself is their listener.
        this.tvCountryName.setOnClickListener(this);
        this.tvHelp = tvHelp;
        this.tvHelp.setOnClickListener(this);
    }

    private OnActionListener onActionListener;

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    @Override
    public void onClick(View view) {

        if (onActionListener == null) {
            return;
        }

        // Matches the tapped view by identity against the two stored labels; a tap on any other
        // view does nothing.
        if (view == tvHelp) {
            onActionListener.onHelpClicked(view);
        } else if (view == tvCountryName) {
            onActionListener.onCountryNameClicked(view);
        }
    }

    public void setCountryName(String countryName) {
        tvCountryName.setText(countryName);
        // TextUtils.isEmpty counts both null and "" as empty, so either of them gives GONE, while
        // a name such as "India" is shown with VISIBLE.
        tvCountryName.setVisibility(TextUtils.isEmpty(countryName) ? View.GONE : View.VISIBLE);
    }

    public interface OnActionListener {
        void onHelpClicked(View view);

        void onCountryNameClicked(View view);
    }
}
