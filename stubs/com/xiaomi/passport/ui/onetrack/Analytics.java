// Stand-in for the Xiaomi account SDK's OneTrack analytics (not served): logs the event name.
package com.xiaomi.passport.ui.onetrack;

import android.util.Log;

public final class Analytics {
    public static void clickEvent(String eventName) {
        Log.i("Analytics", "click " + eventName);
    }
}
