/*
 * Process-wide singleton through which WechatSharePlugin keeps one WeChat api object and swaps in
 * its own callback. Only getInstance is synchronized; the two fields are plain references that the
 * last setter replaces.
 */
package com.calnelor.platform;

/**
 * Shares the WeChat api object and the callback for WeChat's requests and responses between the
 * WeChat plug-in and WXEntryActivity.
 */
public class ShareWrapper {
	private static ShareWrapper sInstance;
	private Object mWechatObject;
	private SharedCallBack mSharedCallBack;

	public static synchronized ShareWrapper getInstance() {
		if (sInstance == null) {
			sInstance = new ShareWrapper();
		}
		return sInstance;
	}

	public Object getWechatObject() {
		return mWechatObject;
	}

	public void setWechatObject(Object wechatObject) {
		mWechatObject = wechatObject;
	}

	public SharedCallBack getSharedCallBack() {
		return mSharedCallBack;
	}

	public void setSharedCallBack(SharedCallBack callBack) {
		mSharedCallBack = callBack;
	}

	public interface SharedCallBack {
		void onWechatReq(Object req);

		void onWechatResp(Object resp);
	}
}
