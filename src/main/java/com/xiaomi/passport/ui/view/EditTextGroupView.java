package com.xiaomi.passport.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A text input field.
 */
public class EditTextGroupView extends LinearLayout {

    private final EditText mInput;

    public EditTextGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInput = new EditText(context);
        mInput.setSingleLine();
        addView(mInput, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setInputText(String text) {
        mInput.setText(text);
    }

    public String getInputText() {
        return mInput.getText().toString();
    }
}
