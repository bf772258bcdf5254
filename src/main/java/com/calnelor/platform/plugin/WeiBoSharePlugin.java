/*
 * Shares text, plus an image for type image, to Weibo. share tries to send at once and registers
 * the SDK only when that attempt throws, then sends again on the main thread once registration
 * succeeds. Results return through onActivityResult to the WbShareCallback methods, which report
 * under the last share's name.
 */
package com.calnelor.platform.plugin;

import android.content.Intent;
import android.graphics.BitmapFactory;

import com.calnelor.platform.common.SystemUtils;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.SdkListener;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.sina.weibo.sdk.share.WbShareCallback;

/**
 * Shares to Weibo; app key and redirect URL from meta-data WEIBO_APPKEY and WEIBO_REDIRECT_URL.
 */
public class WeiBoSharePlugin extends BasePlugin implements WbShareCallback {
	private IWBAPI mWBAPI;
	private String mFunctionName;

	/**
	 * The SDK registers once per process and answers only the first registrant, so the plug-in
	 * registers only when a share finds the SDK not yet registered (by the game's own Weibo
	 * plug-in), and shares once it is.
	 */
	private void share(final WeiboMultiMessage message) {
		if (mWBAPI == null) {
			// Made on the first share and kept, so onActivityResult can hand results to it.
			mWBAPI = WBAPIFactory.createWBAPI(mActivity);
		}
		try {
			mWBAPI.shareMessage(mActivity, message, false);
		} catch (RuntimeException notRegistered) {
			AuthInfo authInfo = new AuthInfo(mActivity, SystemUtils.getMetaData(mActivity, "WEIBO_APPKEY"),
					SystemUtils.getMetaData(mActivity, "WEIBO_REDIRECT_URL"), "");
			mWBAPI.registerApp(mActivity, authInfo, new SdkListener() {
				@Override
				public void onInitSuccess() {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A new api: the refused attempt started the old one's 5 s share throttle.
							mWBAPI = WBAPIFactory.createWBAPI(mActivity);
							mWBAPI.shareMessage(mActivity, message, false);
						}
					});
				}

				@Override
				public void onInitFailure(Exception e) {
					// A failed registration fails the share with the SDK's message.
					mCallBack.failed(mFunctionName, e.getMessage());
				}
			});
		}
	}

	@Override
	public boolean isSupportFunction(String functionName) {
		return "WEIBO".equals(functionName);
	}

	@Override
	public void callShareFunction(String functionName, ShareContent content) {
		mFunctionName = functionName;
		WeiboMultiMessage message = new WeiboMultiMessage();
		TextObject text = new TextObject();
		// The Weibo text is the description, not the title.
		text.text = content.des;
		message.textObject = text;
		if ("image".equals(content.type)) {
			ImageObject image = new ImageObject();
			image.setImageData(BitmapFactory.decodeFile(content.imageUrl));
			message.imageObject = image;
		}
		share(message);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that arrive before any share have no api to read them and are dropped.
		if (mWBAPI != null) {
			mWBAPI.doResultIntent(data, this);
		}
	}

	@Override
	public void onComplete() {
		mCallBack.success(mFunctionName);
	}

	@Override
	public void onError(UiError error) {
		mCallBack.failed(mFunctionName, error.errorMessage);
	}

	@Override
	public void onCancel() {
		mCallBack.cancle(mFunctionName);
	}
}
