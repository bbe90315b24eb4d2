package com.xiaomi.passport.ui.settings;

/**
 * The profile fields the user info page uploads, one pending upload each.
 */
public enum UploadProfileType {
    TYPE_USER_NAME,
    TYPE_GENDER
}
