package com.xiaomi.passport.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * A dialog of a title and either a single-choice list or a custom view with OK/cancel buttons.
 */
public class PassportDialog {

    private final AlertDialog.Builder mBuilder;
    private AlertDialog mDialog;

    public PassportDialog(Context context) {
        mBuilder = new AlertDialog.Builder(context);
    }

    public PassportDialog setTitle(String title) {
        mBuilder.setTitle(title);
        return this;
    }

    /**
     * checkedItem -1 checks none; a choice is handed to the listener, then the dialog closes.
     */
    public PassportDialog setList(String[] items, int checkedItem, DialogInterface.OnClickListener listener) {
        mBuilder.setSingleChoiceItems(items, checkedItem, (dialog, which) -> {
            listener.onClick(dialog, which);
            dialog.dismiss();
        });
        return this;
    }

    public PassportDialog setView(View view) {
        mBuilder.setView(view);
        return this;
    }

    public PassportDialog setPositiveButton(String text, View.OnClickListener listener) {
        mBuilder.setPositiveButton(text, buttonListener(listener));
        return this;
    }

    public PassportDialog setNegativeButton(String text, View.OnClickListener listener) {
        mBuilder.setNegativeButton(text, buttonListener(listener));
        return this;
    }

    private DialogInterface.OnClickListener buttonListener(View.OnClickListener listener) {
        return (dialog, which) -> {
            if (listener != null) {
                listener.onClick(mDialog.getButton(which));
            }
        };
    }

    public void show() {
        mDialog = mBuilder.show();
    }
}
