package com.xiaomi.passport.ui.internal.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.File;

public final class SysHelper {
    private SysHelper() {
    }

    /**
     * The avatar picture saved under the given name in the app's files directory; null when there is
     * none.
     */
    public static Bitmap createPhoto(Context context, String fileName) {
        if (context == null || TextUtils.isEmpty(fileName)) {
            return null;
        }
        File file = new File(context.getFilesDir(), fileName);
        return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }
}
