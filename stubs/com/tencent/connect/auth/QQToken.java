package com.tencent.connect.auth;

/**
 * Stand-in for the QQ SDK's session token.
 */
public class QQToken {
    private final String mAppId;
    private final String mOpenId;
    private final String mAccessToken;
    private final long mExpiresAt;

    public QQToken(String appId, String openId, String accessToken, long expiresAt) {
        mAppId = appId;
        mOpenId = openId;
        mAccessToken = accessToken;
        mExpiresAt = expiresAt;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getOpenId() {
        return mOpenId;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public boolean isSessionValid() {
        return mAccessToken != null && mOpenId != null && System.currentTimeMillis() < mExpiresAt;
    }
}
