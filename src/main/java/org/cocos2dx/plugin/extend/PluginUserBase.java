/*
 * A default plug-in whose hooks do nothing: it reports not logged in and gives an empty session id
 * and token. Subclasses override the hooks and report through initSucess, loginSucess and
 * loginFail, which call UserWrapper.onActionResult with mAdapter. configDeveloperInfo just
 * forwards to initSdk.
 */
package org.cocos2dx.plugin.extend;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Hashtable;

import org.cocos2dx.plugin.UserWrapper;

/**
 * Base of the plug-ins the scripts create with the game activity as Context. Results go to the
 * scripts through UserWrapper: 100 init, 0 login success, 1 login failure.
 */
public class PluginUserBase {
	protected String TAG = "PluginUserBase";
	protected Context mContext;
	protected Activity mActivity;
	protected Object mAdapter;
	protected boolean mInited = false;

	public PluginUserBase(Context context) {
		mContext = context;
		// The cast throws ClassCastException when the context is not an Activity, such as an
		// application context.
		mActivity = (Activity) context;
		// The object UserWrapper receives with each result; it is this instance unless a subclass
		// sets another.
		mAdapter = this;
	}

	protected void LogE(String msg, Exception e) {
		Log.e(TAG, msg, e);
	}

	public void configDeveloperInfo(Hashtable<String, String> devInfo) {
		initSdk(devInfo);
	}

	public void initSdk(Hashtable<String, String> devInfo) {
	}

	public void login() {
	}

	public void logout() {
	}

	public boolean isLogined() {
		return false;
	}

	public boolean isInited() {
		return mInited;
	}

	public String getSessionID() {
		return "";
	}

	public String getAccessToken() {
		return "";
	}

	public void initSucess() {
		// Set before the result is sent, so isInited is already true when the scripts handle code
		// 100.
		mInited = true;
		UserWrapper.onActionResult(mAdapter, 100, "init succ");
	}

	public void loginSucess() {
		UserWrapper.onActionResult(mAdapter, 0, "login succ");
	}

	public void loginFail() {
		UserWrapper.onActionResult(mAdapter, 1, "login fail");
	}
}
