// Stand-in for the Xiaomi account SDK's XiaomiUserCoreInfo (not served): the profile a query returns.
package com.xiaomi.accountsdk.account.data;

public class XiaomiUserCoreInfo {
    public final String userId;
    public final String userName;

    public XiaomiUserCoreInfo(String userId, String userName) {
        this.userId = userId;
        this.userName = userName;
    }
}
