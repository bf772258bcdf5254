/*
 * Base of the channel's user functions, made once per process from the class named UserExecutor
 * and then given the activity by init. Optional operations default to nothing or to a "not
 * supported" debug log, so the game can call any of them on any channel. Sharing goes on to
 * PluginManager unless the channel reports a share of its own.
 */
package com.calnelor.platform;

import android.app.Activity;

import com.calnelor.platform.common.SystemUtils;
import com.calnelor.platform.plugin.PluginManager;
import com.calnelor.platform.plugin.ShareContent;

import java.util.Map;

/**
 * The channel's user functions. getInstance makes the channel's UserExecutor; a channel overrides
 * what it offers, and the rest does nothing.
 */
public abstract class UserInterface {
	private static UserInterface sInstance;
	protected Activity mActivity;

	/**
	 * A load failure is not remembered: each later call tries again and throws again.
	 */
	public static synchronized UserInterface getInstance() {
		if (sInstance == null) {
			try {
				sInstance = (UserInterface) PlatformManager
						.findClass("com.calnelor.platform.executor.UserExecutor").newInstance();
			} catch (Exception e) {
				throw new IllegalStateException("no UserExecutor for this channel", e);
			}
		}
		return sInstance;
	}

	public void init(Activity activity) {
		mActivity = activity;
	}

	public void login() {
	}

	public boolean hasSelfPlatformShareFunction() {
		return false;
	}

	/**
	 * Returns false by default, so every function looks unsupported unless a channel overrides
	 * this.
	 */
	public boolean isSupportFunction(String functionName) {
		return false;
	}

	/**
	 * The callFunction overloads only log; UserExecutor overrides the one-name form and the Map
	 * form.
	 */
	public void callFunction(String functionName) {
		SystemUtils.showAllLog("not supported: " + functionName, true);
	}

	public void callFunction(String functionName, String[] args) {
		SystemUtils.showAllLog("not supported: " + functionName, true);
	}

	public void callFunction(String functionName, Map<String, String> params) {
		SystemUtils.showAllLog("not supported: " + functionName, true);
	}

	public void callYokaLoginTypeState(String functionName, boolean flag) {
		SystemUtils.showAllLog("not supported: " + functionName, true);
	}

	public void setYybLoginType(int type) {
		SystemUtils.showAllLog("not supported: yyb login type " + type, true);
	}

	public void notifySdkSwitchAccountAction() {
	}

	public void callBeginAnitAddictionFunction(Map<String, String> params) {
	}

	/** Without a share of the platform's own, the share plug-ins do it. */
	public void callShareFunction(String functionName, ShareContent content) {
		if (!hasSelfPlatformShareFunction()) {
			PluginManager.getInstance().callShareFunction(functionName, content);
		}
	}
}
