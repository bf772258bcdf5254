package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.connect.auth.QQToken;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the QQ SDK (QQ's sign-in and share service is not rebuilt). login and shareToQQ
 * start QQ for a result (request codes 11101 and 10103); the activity result, handed to
 * onActivityResultData, answers the listener given when the request started: RESULT_OK with the
 * JSON in extra "key_response" -> onComplete, RESULT_CANCELED -> onCancel, anything else ->
 * onError. A result for no pending request answers nobody.
 */
public class Tencent {
    public static final int REQUEST_LOGIN = 11101;
    public static final int REQUEST_QQ_SHARE = 10103;
    public static final String KEY_RESPONSE = "key_response";
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private static final Map<Integer, IUiListener> sPending = new HashMap<>();

    private final String mAppId;
    private String mOpenId;
    private String mAccessToken;
    private long mExpiresAt;

    private Tencent(String appId) {
        mAppId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public boolean isSessionValid() {
        return getQQToken().isSessionValid();
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        Intent intent = new Intent("com.tencent.qq.action.LOGIN").setPackage(QQ_PACKAGE)
                .putExtra("client_id", mAppId).putExtra("scope", scope);
        return start(activity, intent, REQUEST_LOGIN, listener);
    }

    public void logout(Context context) {
        mOpenId = null;
        mAccessToken = null;
        mExpiresAt = 0;
    }

    /** req_type 5 shares the image file in imageLocalUrl; otherwise title and targetUrl are needed. */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        String missing = null;
        if (params.getInt("req_type", 1) == 5) {
            String image = params.getString("imageLocalUrl");
            if (TextUtils.isEmpty(image) || !new File(image).isFile()) missing = "imageLocalUrl";
        } else if (TextUtils.isEmpty(params.getString("title"))) {
            missing = "title";
        } else if (TextUtils.isEmpty(params.getString("targetUrl"))) {
            missing = "targetUrl";
        }
        if (missing != null) {
            listener.onError(new UiError(-6, "share params invalid: " + missing, null));
            return;
        }
        Intent intent = new Intent("com.tencent.qq.action.SHARE").setPackage(QQ_PACKAGE)
                .putExtra("client_id", mAppId).putExtras(params);
        start(activity, intent, REQUEST_QQ_SHARE, listener);
    }

    private static int start(Activity activity, Intent intent, int requestCode, IUiListener listener) {
        synchronized (sPending) {
            sPending.put(requestCode, listener);
        }
        activity.startActivityForResult(intent, requestCode);
        return 0;
    }

    /**
     * In this stub the listener argument is ignored: the result goes only to the listener stored
     * when login or shareToQQ started the request, and a result with no stored request reaches
     * nobody. The QQ SDK, unlike this, reports the result to the listener passed here.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        IUiListener target;
        synchronized (sPending) {
            target = sPending.remove(requestCode);
        }
        if (target == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            target.onCancel();
            return true;
        }
        String response = data == null ? null : data.getStringExtra(KEY_RESPONSE);
        if (resultCode != Activity.RESULT_OK || response == null) {
            target.onError(new UiError(resultCode, "qq answered an error", response));
            return true;
        }
        try {
            target.onComplete(new JSONObject(response));
        } catch (Exception e) {
            target.onError(new UiError(-4, "bad response", response));
        }
        return true;
    }

    public String getOpenId() {
        return mOpenId;
    }

    public void setOpenId(String openId) {
        mOpenId = openId;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String token, String expiresInSeconds) {
        mAccessToken = token;
        mExpiresAt = System.currentTimeMillis() + Long.parseLong(expiresInSeconds) * 1000;
    }

    public QQToken getQQToken() {
        return new QQToken(mAppId, mOpenId, mAccessToken, mExpiresAt);
    }
}
