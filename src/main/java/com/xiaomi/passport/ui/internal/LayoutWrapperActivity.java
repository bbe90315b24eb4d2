package com.xiaomi.passport.ui.internal;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A page of a header title, a content area and a footer; subclasses fill the content and the footer.
 */
public abstract class LayoutWrapperActivity extends AppCompatActivity {

    private TextView mHeaderTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        mHeaderTitle = new TextView(this);
        mHeaderTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        mHeaderTitle.setPadding(padding, padding, padding, padding);
        FrameLayout content = new FrameLayout(this);
        FrameLayout footer = new FrameLayout(this);
        root.addView(mHeaderTitle);
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(footer);
        setContentView(root);
        onCreateContentView(content);
        onCreateFooterView(footer);
    }

    public abstract void onCreateContentView(ViewGroup parent);

    public abstract void onCreateFooterView(ViewGroup parent);

    public void setHeaderTitle(String title) {
        mHeaderTitle.setText(title);
    }
}
