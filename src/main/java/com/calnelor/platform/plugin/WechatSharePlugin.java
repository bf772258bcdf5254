/*
 * Shares to WeChat through one api object that is made on first use and kept in ShareWrapper.
 * Before each share the plug-in puts itself in ShareWrapper as the callback and remembers the one
 * it replaced. When the share answer arrives, it restores that callback and reports ok, cancel or
 * failure. Any other answer is passed on to the remembered callback.
 */
package com.calnelor.platform.plugin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calnelor.platform.ShareWrapper;
import com.calnelor.platform.common.SystemUtils;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Shares to a WeChat chat, or to the timeline for "WXFRIENDLINE"; app id from meta-data
 * SHARE_WECHAT_APPID. WeChat's answer comes back through WXEntryActivity and ShareWrapper.
 */
public class WechatSharePlugin extends BasePlugin implements ShareWrapper.SharedCallBack {
	private String mFunctionName;
	/**
	 * The callback this plug-in displaced. When none was set it stays null, and the plug-in
	 * remains registered after the answer.
	 */
	private ShareWrapper.SharedCallBack mPrevious;

	@Override
	public boolean isSupportFunction(String functionName) {
		return "WXFRIEND".equals(functionName) || "WXFRIENDLINE".equals(functionName);
	}

	private IWXAPI api() {
		IWXAPI api = (IWXAPI) ShareWrapper.getInstance().getWechatObject();
		// The app id is registered once; later shares, and anything else reading ShareWrapper,
		// reuse the stored api.
		if (api == null) {
			String appId = SystemUtils.getMetaData(mActivity, "SHARE_WECHAT_APPID");
			api = WXAPIFactory.createWXAPI(mActivity, appId, false);
			api.registerApp(appId);
			ShareWrapper.getInstance().setWechatObject(api);
		}
		return api;
	}

	@Override
	public void callShareFunction(String functionName, ShareContent content) {
		mFunctionName = functionName;
		WXMediaMessage msg = new WXMediaMessage();
		msg.title = content.title;
		msg.description = content.des;
		if ("image".equals(content.type)) {
			// decodeFile gives null for a missing or unreadable file, which fails the share at
			// once.
			Bitmap bmp = BitmapFactory.decodeFile(content.imageUrl);
			if (bmp == null) {
				mCallBack.failed(functionName, "image not readable");
				return;
			}
			msg.mediaObject = new WXImageObject(bmp);
			// The thumbnail is the image scaled with filtering to 150 by 150.
			msg.setThumbImage(Bitmap.createScaledBitmap(bmp, 150, 150, true));
		} else {
			WXWebpageObject webpage = new WXWebpageObject();
			// A non-image share is a web page whose address is imageUrl.
			webpage.webpageUrl = content.imageUrl;
			msg.mediaObject = webpage;
		}
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time keeps each transaction name distinct.
		req.transaction = "share" + System.currentTimeMillis();
		req.message = msg;
		req.scene = "WXFRIENDLINE".equals(functionName) ? SendMessageToWX.Req.WXSceneTimeline
				: SendMessageToWX.Req.WXSceneSession;
		// WeChat's share answer comes here and gives the callback back; other answers go on to it.
		if (ShareWrapper.getInstance().getSharedCallBack() != this) {
			mPrevious = ShareWrapper.getInstance().getSharedCallBack();
			ShareWrapper.getInstance().setSharedCallBack(this);
		}
		// If sendReq returns false, the failure is reported now; if it returns true, the answer
		// comes later through onWechatResp.
		if (!api().sendReq(req)) {
			mCallBack.failed(functionName, "wechat refused the request");
		}
	}

	@Override
	public void onWechatReq(Object req) {
	}

	@Override
	public void onWechatResp(Object resp) {
		if (!(resp instanceof SendMessageToWX.Resp)) {
			if (mPrevious != null) {
				mPrevious.onWechatResp(resp);
			}
			return;
		}
		if (mPrevious != null) {
			ShareWrapper.getInstance().setSharedCallBack(mPrevious);
		}
		// ERR_OK reports success, ERR_USER_CANCEL reports cancle, and any other code fails with
		// WeChat's errStr.
		int errCode = ((BaseResp) resp).errCode;
		if (errCode == BaseResp.ErrCode.ERR_OK) {
			mCallBack.success(mFunctionName);
		} else if (errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
			mCallBack.cancle(mFunctionName);
		} else {
			mCallBack.failed(mFunctionName, ((BaseResp) resp).errStr);
		}
	}
}
