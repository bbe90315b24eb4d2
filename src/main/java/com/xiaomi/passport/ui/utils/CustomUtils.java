package com.xiaomi.passport.ui.utils;

public final class CustomUtils {
    private CustomUtils() {
    }

    /**
     * Whether the login pages show as a dialog rather than a full page.
     */
    public static boolean IS_DIALOG_STYLE = false;
}
