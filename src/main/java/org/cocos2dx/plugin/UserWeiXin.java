/*
 * Connects the game to the WeChat SDK for login, bind login and sharing. A single IWXAPI is kept
 * in ShareWrapper, so an api created elsewhere is reused. initSdk registers this object as
 * ShareWrapper's callback, and WeChat answers come back through onWechatReq and onWechatResp,
 * which hand them to onWXReq and onWXResp. Every answer arrives at the same onWXResp, so the flags
 * isSharing and mLoginForBind record which kind of request is pending and decide how the answer is
 * reported. The static instance points to the most recently constructed object, and most entry
 * points return early while api is null.
 */
package org.cocos2dx.plugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.calnelor.platform.ShareWrapper;
import com.syritec.util.ShareUtil;
import com.syritec.werewolfbattle.anysdk.R;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import org.cocos2dx.plugin.extend.PluginUserBase;
import org.json.JSONObject;

public class UserWeiXin extends PluginUserBase implements ShareWrapper.SharedCallBack{
	/**
	 * Set just before a share request is sent and cleared by the next onWXResp, which then reports
	 * that answer as a share.
	 */
	private boolean isSharing = false;
	public static UserWeiXin instance;
	private String tag = "UserWeiXin";
	/**
	 * Holds the auth code from the last successful plain login; getAccessToken returns it, and it
	 * is null before any such login.
	 */
	private String token;
	public static IWXAPI api;
    /**
     * Set on the main thread just before a bind auth request, and cleared by the next onWXResp
     * that is not taken by a pending share.
     */
    private boolean mLoginForBind = false;
	public UserWeiXin(Context context) { 
		super(context);
		isSharing = false;
		mLoginForBind = false;
		instance = this;
	}

	public boolean isWXAppInstalled(){
		if(api == null)
			return false;
		return api.isWXAppInstalled();
	}

	@Override
	public void initSdk(Hashtable<String, String> cpInfo) {
		Log.w(tag, "initSdk");
		// An api already stored in ShareWrapper is reused as it is, so appId is read and
		// registered only when no api exists yet.
		api = (IWXAPI) ShareWrapper.getInstance().getWechatObject();
		if(api == null)
		{
			Log.w(tag, "initSdk need createNew api");
			String appId = cpInfo.get("appId");
			api = WXAPIFactory.createWXAPI(mActivity, appId, false);
			api.registerApp(appId);
			ShareWrapper.getInstance().setWechatObject(api);
		}
		// The callback is registered here, so onWXResp runs only after initSdk; resetting
		// isSharing drops any share left pending.
		ShareWrapper.getInstance().setSharedCallBack(this);
		isSharing = false;
	}

	public void onWXReq(BaseReq req) {
	}

	@Override
	public void login() {
		if(api == null)
		{
			return;
		}
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				// The answer arrives later in onWXResp. Unlike loginForBind, this leaves
				// mLoginForBind untouched, so an auth answer is handled as a plain login.
				final SendAuth.Req req = new SendAuth.Req();
				req.scope = "snsapi_userinfo";
				req.state = "wechat_sdk_demo_test";
				api.sendReq(req);
			}
		});
	}

	@Override
	public void logout() {
	}

	@Override
	public void onWechatReq(Object req) {
		Log.w(tag, "onWechatReq ");
		if (req instanceof BaseReq) {
			this.onWXReq((BaseReq) req);
		}
	}

	@Override
	public void onWechatResp(Object resp) {
		Log.w(tag, "onWechatResp ");
		if (resp instanceof BaseResp) {
			this.onWXResp((BaseResp) resp);
		}
	}

	@Override
	public String getAccessToken() {
		return token;
	}
	
	public void shareToWX(JSONObject param) {
		if(api == null)
		{
			return;
		}
		Log.w(tag, "shareToWX param" + param.toString());
		// The four keys are read on the calling thread, so a missing key is logged here and
		// nothing is posted.
		try {
			final String title = param.getString("title");
			final String desc = param.getString("desc");
			final String url = param.getString("url");
			final boolean toFriend = param.getBoolean("tofriend");

			PluginWrapper.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					WXWebpageObject webpage = new WXWebpageObject();
					webpage.webpageUrl = url;
					WXMediaMessage msg = new WXMediaMessage(webpage);
					msg.title = title;
					msg.description = desc;
					// The thumbnail is the app icon scaled to 150 by 150; the full-size icon is
					// recycled once the scaled copy exists.
					Bitmap thumb = BitmapFactory.decodeResource(mActivity.getResources(),R.drawable.icon);
					Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, 150, 150, true);
					thumb.recycle();
					msg.setThumbImage(thumbBmp);
					isSharing = true;
					SendMessageToWX.Req req = new SendMessageToWX.Req();
					req.transaction = buildTransaction("webpage");
					req.message = msg;
					// tofriend true sends to a chat session; false sends to the timeline.
					if(toFriend)
						req.scene = SendMessageToWX.Req.WXSceneSession;
					else
						req.scene = SendMessageToWX.Req.WXSceneTimeline;
					api.sendReq(req);
				}
			});
		} catch (Exception e) {
			LogE("Exception in shareToWX", e);
		}
	}

	private static String buildTransaction(final String type) {
	    // Appends the current time in milliseconds to the type; for example, "webpage" at time
	    // 1000 gives "webpage1000", and a null type gives the time alone.
	    return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
	
	/**
	 * A pending share takes precedence: it reports 10002 and clears the flag. Otherwise a bind
	 * login reports 20001 on a nonzero errCode, or 20000 with the auth code as the message, and a
	 * plain login's auth answer reports login fail on a nonzero errCode, or keeps the code as the
	 * token and reports login success.
	 */
	public void onWXResp(final BaseResp resp) {
		if(isSharing) {
			isSharing = false;
			UserWrapper.onActionResult(mAdapter, 10002, "share succ");
		} else if (mLoginForBind) {
			mLoginForBind = false;
			if (resp.errCode != 0) {
				UserWrapper.onActionResult(mAdapter,
						20001, "bind fail");
			} else {
				final SendAuth.Resp authResp = (SendAuth.Resp) resp;
				if (authResp != null) {
					UserWrapper.onActionResult(mAdapter,
							20000,
							authResp.code);
				}
			}
		} else if (resp instanceof SendAuth.Resp) {
			// Reached only for auth answers when neither flag is set; any other response type is
			// ignored here.
			if (resp.errCode != 0) {
				loginFail();
			} else {
				token = ((SendAuth.Resp) resp).code;
				loginSucess();
			}
		}
	}
	
	public void shareScreenToWX(final JSONObject newParam) {
		if(api == null)
		{
			return;
		}
		Log.w(tag, "shareScreenToWX param" + newParam.toString());
		try {
			PluginWrapper.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					try {
						// These keys are read inside the runnable, so a missing key is only
						// printed, while shareToWX logs it before posting.
						boolean toFriend = newParam.getBoolean("tofriend");
						String path = newParam.getString("path");
						Bitmap bmp = BitmapFactory.decodeFile(path);
						
						//先把图片存到本地
						String image = ShareUtil.getInstance().saveImageToGallery(bmp, mContext,
                                "WeiXin");
						isSharing = true;
						WXImageObject imageObject = new WXImageObject();  
						imageObject.setImagePath(image);  
						//设置缩略图  
						WXMediaMessage mMediaMessage = new WXMediaMessage();  
						mMediaMessage.mediaObject = imageObject;
						// The WeChat app reads the full image from the saved copy's path, and a
						// 150 by 150 thumbnail is embedded in the message; the decoded source is
						// recycled once both exist.
						Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
						bmp.recycle();
						mMediaMessage.setThumbImage(thumbBmp);
						//构造一个Req  
						SendMessageToWX.Req req = new SendMessageToWX.Req();  
						req.transaction = buildTransaction("img");
						req.message = mMediaMessage;
						if(toFriend)
						{
							req.scene = SendMessageToWX.Req.WXSceneSession;
						}
						else
						{
							req.scene = SendMessageToWX.Req.WXSceneTimeline;
						}
						//调用api接口发送数据到微信  
						api.sendReq(req);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			LogE("Exception in shareScreenToWX", e);
		}
	}
	
	
	/**
	 * Encodes bmp as JPEG at quality 100 and returns the bytes; with needRecycle true, the bitmap
	 * is recycled after encoding and must not be used afterwards.
	 */
	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}

		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}
	
	public void loginForBind() {
		if(api == null)
		{
			return;
		}
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				// The flag is set on the main thread just before sendReq, so onWXResp reports the
				// answer as 20000 with the auth code, or as 20001.
				mLoginForBind = true;
				final SendAuth.Req req = new SendAuth.Req();
				req.scope = "snsapi_userinfo";
				req.state = "wechat_sdk_demo_test";
				api.sendReq(req);
			}
		});
	}
}
