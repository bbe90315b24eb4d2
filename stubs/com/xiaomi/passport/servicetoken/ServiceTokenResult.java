// Stand-in for the Xiaomi account SDK's ServiceTokenResult (not served): a service token for one sid.
package com.xiaomi.passport.servicetoken;

import android.content.Intent;

public class ServiceTokenResult {
    public final String sid;
    public final String serviceToken;
    public final String security;
    public final String cUserId;
    public final String userId;
    public final ErrorCode errorCode;
    public final String errorMessage;
    public final Intent intent;

    private ServiceTokenResult(Builder builder) {
        sid = builder.sid;
        serviceToken = builder.serviceToken;
        security = builder.security;
        cUserId = builder.cUserId;
        userId = builder.userId;
        errorCode = builder.errorCode;
        errorMessage = builder.errorMessage;
        // the stand-in never needs the user's action to issue a token
        intent = null;
    }

    @Override
    public String toString() {
        return "ServiceTokenResult{sid=" + sid + ", errorCode=" + errorCode + ", cUserId=" + cUserId
                + ", userId=" + userId + ", hasToken=" + (serviceToken != null) + "}";
    }

    public enum ErrorCode {
        ERROR_NONE, ERROR_NO_ACCOUNT
    }

    public static class Builder {
        private final String sid;
        private String serviceToken;
        private String security;
        private String cUserId;
        private String userId;
        private ErrorCode errorCode = ErrorCode.ERROR_NONE;
        private String errorMessage;

        public Builder(String sid) {
            this.sid = sid;
        }

        public Builder serviceToken(String serviceToken) {
            this.serviceToken = serviceToken;
            return this;
        }

        public Builder security(String security) {
            this.security = security;
            return this;
        }

        public Builder cUserId(String cUserId) {
            this.cUserId = cUserId;
            return this;
        }

        public Builder userId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder errorCode(ErrorCode errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        public Builder errorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }

        public ServiceTokenResult build() {
            return new ServiceTokenResult(this);
        }
    }
}
