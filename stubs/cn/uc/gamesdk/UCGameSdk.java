package cn.uc.gamesdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import cn.gundam.sdk.shell.param.SDKParams;

import java.util.UUID;

/**
 * Stand-in for the UC game SDK (a channel's sign-in and billing service, not rebuilt). It answers
 * through the registered Listener on the main thread: init needs a game id, login answers with a
 * new session id, billing answers unpaid unless a test calls setAnswerPaid(true), and pay and
 * submitRoleData refuse parameters that lack what they need.
 */
public class UCGameSdk {
    public interface Listener {
        void onInitSucc();

        void onInitFailed(String msg);

        void onLoginSucc(String sid);

        void onLoginFailed(String msg);

        void onLogoutSucc();

        void onExitSucc();

        void onPaySucc(String orderId);

        void onPayFailed(String msg);
    }

    private static final String TAG = "UCGameSdk";
    private static final String[] PAY_KEYS = {"notifyUrl", "amount", "cpOrderId", "accountId", "signType", "sign"};
    private static final String[] ROLE_KEYS = {"roleId", "roleName", "roleLevel", "zoneId", "zoneName"};
    private static final UCGameSdk sDefault = new UCGameSdk();
    private static boolean sAnswerPaid;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private Listener mListener;
    private boolean mInited;
    private String mSid;

    public static UCGameSdk defaultSdk() {
        return sDefault;
    }

    /** For tests only: billing answers paid instead of unpaid. */
    public static void setAnswerPaid(boolean paid) {
        sAnswerPaid = paid;
    }

    public void registerListener(Listener listener) {
        mListener = listener;
    }

    public void initSdk(Activity activity, SDKParams params) {
        final boolean ok = params != null && !TextUtils.isEmpty((CharSequence) params.get("gameId"));
        mInited = ok;
        mMain.post(() -> {
            if (ok) mListener.onInitSucc();
            else mListener.onInitFailed("gameId missing");
        });
    }

    public void login(Activity activity, SDKParams params) {
        if (!mInited) {
            mMain.post(() -> mListener.onLoginFailed("not inited"));
            return;
        }
        mSid = UUID.randomUUID().toString();
        final String sid = mSid;
        mMain.post(() -> mListener.onLoginSucc(sid));
    }

    public void logout(Activity activity, SDKParams params) {
        mSid = null;
        mMain.post(() -> mListener.onLogoutSucc());
    }

    public void exit(Activity activity, SDKParams params) {
        mMain.post(() -> mListener.onExitSucc());
    }

    public void submitRoleData(Activity activity, SDKParams params) {
        require(params, ROLE_KEYS);
        Log.i(TAG, "submitRoleData " + params);
    }

    public void pay(Activity activity, final SDKParams params) {
        require(params, PAY_KEYS);
        Log.i(TAG, "pay " + params);
        mMain.post(() -> {
            if (sAnswerPaid) mListener.onPaySucc(String.valueOf(params.get("cpOrderId")));
            else mListener.onPayFailed("unpaid");
        });
    }

    private static void require(SDKParams params, String[] keys) {
        for (String key : keys) {
            if (params == null || params.get(key) == null || String.valueOf(params.get(key)).isEmpty()) {
                throw new IllegalArgumentException(key + " missing");
            }
        }
    }
}
