/*
 * Base of the share plug-ins. init stores the activity and setCallBack stores the result callback;
 * both are needed before a share, because plug-ins report success, failed or cancle through
 * mCallBack. The lifecycle hooks do nothing unless overridden, and the QQ and Weibo plug-ins use
 * onActivityResult.
 */
package com.calnelor.platform.plugin;

import android.app.Activity;
import android.content.Intent;

/**
 * A share plug-in that PluginManager loads by class name; subclasses need a public no-argument
 * constructor.
 */
public abstract class BasePlugin {
	protected Activity mActivity;
	protected PluginManager.pluginCallBack mCallBack;

	public void init(Activity activity) {
		mActivity = activity;
	}

	public void onStart() {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onStop() {
	}

	public void onRelease() {
	}

	public void onNewIntent(Intent intent) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public abstract boolean isSupportFunction(String functionName);

	public abstract void callShareFunction(String functionName, ShareContent content);

	public void setCallBack(PluginManager.pluginCallBack callBack) {
		mCallBack = callBack;
	}
}
