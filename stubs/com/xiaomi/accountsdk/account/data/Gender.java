// Stand-in for the Xiaomi account SDK's Gender (not served).
package com.xiaomi.accountsdk.account.data;

public enum Gender {
    MALE("male"), FEMALE("female");

    private final String type;

    Gender(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
