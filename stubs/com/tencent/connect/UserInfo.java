package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/**
 * Stand-in for the QQ SDK's user info request (QQ's sign-in service is not rebuilt): a valid
 * session answers the user's JSON, with a nickname derived from the openid, on a background thread.
 */
public class UserInfo {
    private final QQToken mToken;

    public UserInfo(Context context, QQToken token) {
        mToken = token;
    }

    public void getUserInfo(final IUiListener listener) {
        new Thread(() -> {
            if (!mToken.isSessionValid()) {
                listener.onError(new UiError(100030, "session invalid", null));
                return;
            }
            try {
                JSONObject info = new JSONObject();
                info.put("ret", 0);
                info.put("nickname", "qq_" + mToken.getOpenId().substring(0, Math.min(6, mToken.getOpenId().length())));
                listener.onComplete(info);
            } catch (Exception e) {
                listener.onError(new UiError(-1, e.getMessage(), null));
            }
        }).start();
    }
}
