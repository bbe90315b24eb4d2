// Stand-in for the Xiaomi account SDK's XMPassportSettings (not served): remembers whether the
// staging servers were asked for.
package com.xiaomi.accountsdk.account;

import android.content.Context;

public final class XMPassportSettings {
    private static volatile boolean localStaging;

    public static void setLocalStaging(Context context, boolean staging) {
        localStaging = staging;
    }
}
