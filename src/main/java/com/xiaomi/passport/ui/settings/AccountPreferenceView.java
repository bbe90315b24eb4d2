package com.xiaomi.passport.ui.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One settings row: its title (android:title), a value, an optional picture and a right arrow.
 */
public class AccountPreferenceView extends LinearLayout {

    private final TextView mValue;
    private final ImageView mImage;
    private final TextView mRightArrow;

    public AccountPreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.title});
        TextView title = new TextView(context);
        title.setText(a.getText(0));
        a.recycle();
        mValue = new TextView(context);
        mValue.setGravity(Gravity.END);
        mImage = new ImageView(context);
        mImage.setVisibility(GONE);
        mRightArrow = new TextView(context);
        mRightArrow.setText(" >");
        addView(title);
        addView(mValue, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(mImage, new LayoutParams(padding * 3, padding * 3));
        addView(mRightArrow);
    }

    public void setValue(CharSequence value) {
        mValue.setText(value);
    }

    public CharSequence getValue() {
        return mValue.getText();
    }

    public void setImageBitmap(Bitmap bitmap) {
        mImage.setImageBitmap(bitmap);
        mImage.setVisibility(VISIBLE);
    }

    public void setRightArrowVisible(boolean visible) {
        mRightArrow.setVisibility(visible ? VISIBLE : GONE);
    }
}
