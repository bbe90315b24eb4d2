// Stand-in for the Xiaomi account SDK's IXiaomiAccountManager (not served): the update types an
// account update broadcast names.
package com.xiaomi.passport.accountmanager;

public interface IXiaomiAccountManager {
    enum UpdateType {
        POST_ADD, POST_REMOVE
    }
}
