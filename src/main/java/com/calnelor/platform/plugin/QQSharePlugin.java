/*
 * Sends shares to QQ through the Tencent object made in init. Every outcome, whether from the
 * listener or from onActivityResult, goes to the plug-in callback under the name of the last
 * share.
 */
package com.calnelor.platform.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calnelor.platform.common.SystemUtils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

/**
 * Shares to QQ, or to QZone for "QZONE"; app id from meta-data QQ_APPID.
 */
public class QQSharePlugin extends BasePlugin {
	private Tencent mTencent;
	/**
	 * Name of the most recent share; every result reports under it, so a second share made before
	 * the first answers takes over the name.
	 */
	private String mFunctionName;

	private final IUiListener mShareListener = new IUiListener() {
		@Override
		public void onComplete(Object response) {
			mCallBack.success(mFunctionName);
		}

		@Override
		public void onError(UiError e) {
			mCallBack.failed(mFunctionName, e.errorMessage);
		}

		@Override
		public void onCancel() {
			mCallBack.cancle(mFunctionName);
		}
	};

	@Override
	public void init(Activity activity) {
		super.init(activity);
		mTencent = Tencent.createInstance(SystemUtils.getMetaData(activity, "QQ_APPID"), activity.getApplicationContext());
	}

	@Override
	public boolean isSupportFunction(String functionName) {
		return "QQ".equals(functionName) || "QZONE".equals(functionName);
	}

	@Override
	public void callShareFunction(String functionName, ShareContent content) {
		mFunctionName = functionName;
		Bundle params = new Bundle();
		// An image share sends the local file path with the title as appName. Any other type sends
		// a share whose targetUrl is imageUrl and whose picture is thumbImage.
		if ("image".equals(content.type)) {
			params.putInt("req_type", 5);
			params.putString("imageLocalUrl", content.imageUrl);
			params.putString("appName", content.title);
		} else {
			params.putInt("req_type", 1);
			params.putString("title", content.title);
			params.putString("summary", content.des);
			params.putString("targetUrl", content.imageUrl);
			params.putString("imageUrl", content.thumbImage);
		}
		// QZONE adds cflag to the same request; QQ sends none.
		if ("QZONE".equals(functionName)) {
			params.putInt("cflag", 1);
		}
		mTencent.shareToQQ(mActivity, params, mShareListener);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that come back through the activity are read with the same listener, so they
		// reach the callback too.
		Tencent.onActivityResultData(requestCode, resultCode, data, mShareListener);
	}
}
