/*
 * Connects the game to the Weibo SDK for sharing only. configDeveloperInfo creates mWBAPI,
 * registers it with appKey, redirectUrl and scope, and reports initSucess when registration
 * succeeds. Shares are posted on the main thread. Their outcome comes back through
 * onActivityResult, which hands the result intent to mWBAPI with this object as the
 * WbShareCallback. The three callbacks turn the outcome into action codes 10002, 10001 and 10003.
 * configDeveloperInfo must run before isWbAppInstalled or either share method, since they use
 * mWBAPI directly.
 */
package org.cocos2dx.plugin;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.SdkListener;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.sina.weibo.sdk.share.WbShareCallback;

import java.util.Hashtable;

import org.cocos2dx.plugin.extend.PluginUserBase;
import org.json.JSONException;
import org.json.JSONObject;

public class UserWeiBo extends PluginUserBase implements PluginListener,WbShareCallback
{
	private IWBAPI mWBAPI;
    
	public UserWeiBo(Context context) {
		super(context);
		// 注册自己为监听者
		PluginWrapper.addListener(this);
		TAG = "UserWeiBo";
	}
	
	@Override
	public void configDeveloperInfo(Hashtable<String, String> devInfo) {
		String appKey = devInfo.get("appKey");
		String appSecret = devInfo.get("appSecret");
		String redirectUrl = devInfo.get("redirectUrl");
		String scope = devInfo.get("scope");
		AuthInfo authInfo = new AuthInfo(mContext, appKey, redirectUrl, scope);
		mWBAPI = WBAPIFactory.createWBAPI(mContext);
		// initSucess is reported only from onInitSuccess; a failed registration is ignored and
		// sends no report.
		mWBAPI.registerApp(mContext,authInfo, new SdkListener() {
			@Override
			public void onInitSuccess() {
				initSucess();
			}
			@Override
			public void onInitFailure(Exception e) {
			}
		});
	}
	@Override
	public boolean isInited() {
		return mInited;
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onDestroy() {
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,  int[] grantResults) {
    }
	
	public boolean isWbAppInstalled() {
		return mWBAPI.isWBAppInstalled();
	}
	
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Every activity result is passed to the SDK whatever its request code, and true is
		// returned even while mWBAPI is still null.
		if(mWBAPI != null)
		{
			mWBAPI.doResultIntent(data, this);
		}
		return true;
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		Log.w(TAG, "wb onNewIntent A");
	}

	public void shareToWB(final JSONObject param){
		Log.w(TAG, "shareToWB param" + param.toString());
		// All four keys must be present, or the JSONException is printed and nothing is shared;
		// only desc is put into the message, as a text object.
		try {
			String title = param.getString("title");
			final String desc = param.getString("desc");
			final String url = param.getString("url");
			final String UserId = param.getString("userid");
			
			PluginWrapper.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					try {
						WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
						TextObject textObject = new TextObject();
						textObject.text = desc;
						weiboMessage.textObject = textObject;
						mWBAPI.shareMessage(mActivity, weiboMessage, false);
					} catch (Exception e) {
						LogE("Exception in shareScreenToWB", e);
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void shareScreenToWb(final JSONObject newParam){
		Log.w(TAG, "shareScreenToWB param" + newParam.toString());
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				try {
					String path = newParam.getString("path");
					// The screenshot file is decoded and sent as an image object with no text; any
					// failure, including a missing path key, is logged and no action result is
					// sent.
					Bitmap bmp = BitmapFactory.decodeFile(path);
					WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
					ImageObject imageObject = new ImageObject();
					imageObject.setImageData(bmp);
					weiboMessage.imageObject = imageObject;
					mWBAPI.shareMessage(mActivity, weiboMessage, false);
				} catch (Exception e) {
					LogE("Exception in shareScreenToWB", e);
				}
			}
		});
	}

	/**
	 * Reached through doResultIntent in onActivityResult once the share finishes.
	 */
	@Override
	public void onComplete() {
		Log.w(TAG, "onWbShareSuccess");
		UserWrapper.onActionResult(mAdapter, 10002, "succ");
	}

	@Override
	public void onError(UiError e) {
		Log.w(TAG, "onWbShareFail");
		UserWrapper.onActionResult(mAdapter, 10001, "fail");
	}

	@Override
	public void onCancel() {
		Log.w(TAG, "onWbShareCancel");
		UserWrapper.onActionResult(mAdapter, 10003, "cancel");
	}
}
