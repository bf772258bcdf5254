/*
 * A lazily made singleton that passes platform callbacks to YokaAnySdk, or keeps each code and
 * message pair in arrival order until setAnySdk replays them. All three methods lock, so no
 * callback can slip in between the replay and the switch to direct delivery.
 */
package org.cocos2dx.handler;

import com.calnelor.platform.PlatformSdkListener;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.plugin.YokaAnySdk;

/**
 * The platform's listener: hands each result to YokaAnySdk, keeping those that come before the
 * scripts create it.
 */
public class AnySdkHandler implements PlatformSdkListener {
	private static AnySdkHandler sInstance;
	private YokaAnySdk mAnySdk;
	private final List<Object[]> mPending = new ArrayList<>();

	public static synchronized AnySdkHandler getInstance() {
		if (sInstance == null) {
			sInstance = new AnySdkHandler();
		}
		return sInstance;
	}

	public synchronized void setAnySdk(YokaAnySdk anySdk) {
		// Set under the same lock that callBack takes, so results queued earlier reach the new
		// YokaAnySdk before any later ones.
		mAnySdk = anySdk;
		for (Object[] result : mPending) {
			anySdk.onListenerCallBack((Integer) result[0], (String) result[1]);
		}
		mPending.clear();
	}

	@Override
	public synchronized void callBack(int code, String msg) {
		if (mAnySdk == null) {
			mPending.add(new Object[] {code, msg});
		} else {
			mAnySdk.onListenerCallBack(code, msg);
		}
	}
}
