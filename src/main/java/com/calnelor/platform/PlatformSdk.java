/*
 * Holds the single activity and listener. init must run first, because the meta-data getters read
 * through mActivity and the executors report through the listener.
 */
package com.calnelor.platform;

import android.app.Activity;

import com.calnelor.platform.common.SystemUtils;
import com.calnelor.platform.plugin.PluginManager;

/**
 * Entry of the platform layer: the game activity inits it with the listener that takes the
 * platform's results.
 */
public class PlatformSdk {
	private static PlatformSdk sInstance;
	private Activity mActivity;
	private PlatformSdkListener mListener;

	public static synchronized PlatformSdk getInstance() {
		if (sInstance == null) {
			sInstance = new PlatformSdk();
		}
		return sInstance;
	}

	public void init(Activity activity, PlatformSdkListener listener) {
		mActivity = activity;
		mListener = listener;
		// Plug-ins come first, then the user executor, then payment; UserExecutor.init starts UC's
		// init, whose result goes to mListener, which is set just above.
		PluginManager.getInstance().init(activity);
		UserInterface.getInstance().init(activity);
		PaymentInterface.getInstance().init(activity);
	}

	public PlatformSdkListener getListener() {
		return mListener;
	}

	public String getPlatformName() {
		return SystemUtils.getMetaData(mActivity, "PLATFORM_NAME");
	}

	public String getPlatformId() {
		return SystemUtils.getMetaData(mActivity, "PLATFORM_ID");
	}

	/** The platform server's base address, meta-data PLATFORM_SERVER. */
	public String getServer() {
		return SystemUtils.getMetaData(mActivity, "PLATFORM_SERVER");
	}
}
