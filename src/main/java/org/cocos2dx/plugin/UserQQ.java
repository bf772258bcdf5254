/*
 * Connects the game to the Tencent QQ SDK for login, bind login, user info and sharing. initSdk
 * creates the Tencent instance from the appId on the main thread, and the login and share calls
 * are also posted there. SDK callbacks are turned into action results for mAdapter. Login and bind
 * login both store the openid, token and expiry through initOpenidAndToken, but they report
 * through different listeners and codes. Results that come back to the activity reach the SDK
 * through onActivityResult. Most methods call mTencent directly, so initSdk must have finished
 * before they are used.
 */
package org.cocos2dx.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

import org.cocos2dx.plugin.extend.PluginUserBase;
import org.json.JSONObject;

public class UserQQ extends PluginUserBase implements PluginListener
{
	// 日志标记
	private String SDKTAG = "UserQQ";
	
	// qq sdk对象 
	private Tencent mTencent;
	// 上次登录过期时间
	private String mTokenExpires;
	
	// qq第三方登录oauth
	private IUiListener loginListener = new IUiListener() {
		@Override
		public void onError(UiError e)
		{
			loginFail();
		}

		@Override
		public void onComplete(Object response)
		{
			// A null response or an empty JSON object counts as a failure; only a non-empty object
			// goes on to storing credentials and reporting success.
			if (null == response) {
				loginFail();
				return;
			}
			JSONObject jsonResponse = (JSONObject) response;
			if (null != jsonResponse && jsonResponse.length() == 0) {
				loginFail();
				return;
			}
			// If a field is missing or empty, initOpenidAndToken stores nothing, yet success is
			// still reported on the next line.
			initOpenidAndToken(jsonResponse);
			loginSucess();
		}

		// Cancelling the login sends no action result to the adapter.
		@Override
		public void onCancel()
		{
		}

		public void onWarning(int code)
		{
		}
	};

	/**
	 * Given to the SDK for activity results whose request code is not one of the login codes;
	 * every callback is empty, so those results are consumed without any report.
	 */
	private IUiListener otherListener = new IUiListener() {
		@Override
		public void onComplete(Object response)
		{
		}

		@Override
		public void onError(UiError e)
		{	
		}

		@Override
		public void onCancel()
		{	
		}

		public void onWarning(int code)
		{
		}
	};
	
	//qq分享回调
	private IUiListener shareListener = new IUiListener() {
		// Share outcomes map to 10001 for error, 10002 for success and 10003 for cancel, the same
		// codes the Weibo and WeChat plugins use for their share results.
		@Override
		public void onError(UiError e) {
			UserWrapper.onActionResult(mAdapter, 10001, "share error");
		}

		@Override
		public void onComplete(Object response) {
			UserWrapper.onActionResult(mAdapter, 10002, "share succ");
		}
		
		@Override
		public void onCancel() {
			UserWrapper.onActionResult(mAdapter, 10003, "share cancel");
		}

		public void onWarning(int code) {
		}
	};
	
	
	/**
	 * Built on the main thread by the constructor; reqUserInfo's callback posts the user-info
	 * answer to it so that handleMessage reports it.
	 */
	private Handler mHandler;
	
	public UserQQ(Context context) {
		super(context);
		// 注册自己为监听者
		PluginWrapper.addListener(this);
		//初始化处理ui的handle
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				initUIHandle();
			}
		});
	}

	@Override
	public void initSdk(Hashtable<String, String> cpInfo) {
		// The appId is read on the calling thread, but the instance is created and initSucess
		// reported on the main thread, so mTencent stays null until that runnable has run.
		final String appId = cpInfo.get("appId");
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				// 实例化
				mTencent = Tencent.createInstance(appId, mActivity.getApplicationContext());
				initSucess();
			}
		});
	}

	@Override
	public void login() {
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				// A session that is still valid skips the SDK login and reports success at once;
				// otherwise the answer arrives later in loginListener through onActivityResult.
				if (!mTencent.isSessionValid()) {
					// login on the client
					mTencent.login(mActivity, "all", loginListener);
				} else {
					loginSucess();
				}
			}
		});
	}

	@Override
	public void logout() {
		mTencent.logout(mActivity);
	}

	@Override
	public boolean isLogined()
	{
		return mTencent.isSessionValid();
	}

	@Override
	public String getSessionID()
	{
		return mTencent.getOpenId();
	}


	@Override
	public String getAccessToken()
	{
		return mTencent.getAccessToken();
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

	/**
	 * Restores a saved session from the openId, accessToken and expires keys. All three are read
	 * before anything is set, so a missing key throws, is logged, and leaves the session
	 * unchanged.
	 */
	public void setOpenIdAndAccessToken(JSONObject param)
	{
		try {
			String openId = param.getString("openId");
			String accessToken = param.getString("accessToken");
			String expires = param.getString("expires");
			mTencent.setOpenId(openId);
			mTencent.setAccessToken(accessToken, expires);
			mTokenExpires = expires;
		} catch (Exception e) {
			LogE("Exception in shareToQQ", e);
		}
	}
	
	/**
	 * Returns the expiry string last stored by a login or by setOpenIdAndAccessToken; null until
	 * one of them has stored a value.
	 */
	public String getAccessTokenExpires()
	{
		return mTokenExpires;
	}
	
	public void shareToQQ(final JSONObject param){
		Log.w(SDKTAG, "shareToQQ param" + param.toString());
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Builds a link share of req_type 1. All five keys, including tofriend, must
					// be present, or the exception is only logged and no action result is sent.
					final Bundle params = new Bundle();
					String titleStr = param.getString("title");
					String desc = param.getString("desc");
					String url = param.getString("url");
					String imageUrl = param.getString("imageUrl");
					boolean toFriend = param.getBoolean("tofriend");
					
					//标题
					params.putInt("req_type", 1);
					params.putString("title", titleStr);
					//描述
					params.putString("summary",  desc);
					// 跳转地址
					params.putString("targetUrl", url);
					//图片链接
					params.putString("imageUrl", imageUrl);
					// With tofriend true, cflag is left unset.
					if(!toFriend)
					{
						// 分享到qzone
						params.putInt("cflag", 1);
					}
					mTencent.shareToQQ(mActivity, params, shareListener);
				} catch (Exception e) {
					LogE("Exception in shareToQQ", e);
				}
			}
		});
	}
    
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Nothing is forwarded before initSdk has created mTencent, and the method returns false
		// in every case.
		if(null == mTencent)
			return false;
		// 登录回调
		if (requestCode == 11101 || requestCode == 10102)
		{
			Tencent.onActivityResultData(requestCode, resultCode, data,  loginListener);
		}
		else
		{
			Tencent.onActivityResultData(requestCode, resultCode, data,  otherListener);
		}
		return false;
	}
	
	@Override
	public void onNewIntent(Intent intent)
	{
	}
	
	/**
	 * Reads access_token, expires_in and openid from the login JSON. The values are written only
	 * when all three are non-empty, and an exception from a missing key is swallowed, so the
	 * previous values stay in place.
	 */
	private void initOpenidAndToken(JSONObject jsonObject)
	{
		try {
			String token = jsonObject.getString("access_token");
			String expires = jsonObject.getString("expires_in");
			String openId = jsonObject.getString("openid");
			if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires) && !TextUtils.isEmpty(openId))
			{
				mTencent.setAccessToken(token, expires);
				mTencent.setOpenId(openId);
				mTokenExpires = expires;
			}
		} catch(Exception e) {
		}
	}
	
	// 初始化处理ui的handle
	private void initUIHandle()
	{
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Only what 0 is handled, the value reqUserInfo sends. The answer is reported as
				// action 100 with the whole JSON only if it contains nickname; otherwise it is
				// dropped.
				switch (msg.what) {
					case 0:
					{
						JSONObject response = (JSONObject) msg.obj;
						if (response.has("nickname")) {
							UserWrapper.onActionResult(mAdapter, 100, response.toString());
						}
					}
					break;
				}
			}
		};
	}
	
    public void reqUserInfo()
    {
    	// Does nothing unless the SDK exists and the session is valid; errors and cancels from the
    	// user-info request are not reported.
    	if(mTencent != null && mTencent.isSessionValid())
    	{
	    	IUiListener listener = new IUiListener() {
				@Override
				public void onError(UiError e) {
				}
				@Override
				public void onComplete(final Object response) {
					// The callback does not report directly but hands the response to mHandler, so
					// the report happens on the thread the Handler was built on.
					Message msg = new Message();
					msg.obj = response;
					msg.what = 0;
					mHandler.sendMessage(msg);
				}
				@Override
				public void onCancel() {
				}
				public void onWarning(int code) {
				}
	        };
	        UserInfo qInfo = new UserInfo(mActivity, mTencent.getQQToken());
	        qInfo.getUserInfo(listener);
    	}
    }
    
    public void shareScreenToQQ(final JSONObject param){
		Log.w(SDKTAG, "shareScreenToQQ param" + param.toString());
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				try {
					String path = param.getString("path");
					String name = param.getString("name");
					boolean toFriend = param.getBoolean("tofriend");
					// The image at path is decoded and written out again as a copy by
					// saveImageToGallery. Only the copy is shared, as req_type 5 with
					// imageLocalUrl and appName.
					Bitmap bmp = BitmapFactory.decodeFile(path);
					String imagePath = saveImageToGallery(bmp);
					File file = new File(imagePath);
					// If the copy was not written, the method stops here without sharing and
					// without an action result.
					if (!file.exists())
			        {
			        	return;
			        }
					Bundle params = new Bundle();  
					params.putString("imageLocalUrl", imagePath);
					params.putString("appName", name);
					params.putInt("req_type", 5);
					if(!toFriend)
					{
						// 分享到qzone
						params.putInt("cflag", 1);
					}
					mTencent.shareToQQ(mActivity, params, shareListener);
				} catch (Exception e) {
					LogE("Exception in shareToQQ", e);
				}
			}
		});
	}
    
    /**
     * Always writes to the fixed name share.png, replacing the previous one. The cache dir is used
     * when the external storage root is absent and cannot be created. An empty path is returned if
     * writing failed, and the caller checks that the file exists.
     */
    public String saveImageToGallery(Bitmap bmp) {
    	String currentImagePath = "";
    	String picDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
		File picF = new File(picDirectory);
		// 外部存储不可用时改用缓存目录
		if(!picF.exists() && !picF.mkdir())
		{
			picDirectory = mActivity.getCacheDir().
					getAbsolutePath();
			picF = new File(picDirectory);
			if(!picF.exists())
			{
				picF.mkdirs();
			}
		}
		
        File appDir = new File(picF, "share.png");
        currentImagePath = picDirectory +"/share.png";
        try (FileOutputStream fos = new FileOutputStream(appDir)) {
            // PNG is lossless, so the quality argument 100 has no effect; flush runs before
            // try-with-resources closes the stream.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
        }
        catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return currentImagePath;
    }
    
    /**
     * packageName may hold several names separated by ';'. The method returns true as soon as any
     * installed package matches one of them exactly; for example, "a;b" is true if either a or b
     * is installed.
     */
    public boolean isQQAppInstalled(String packageName){
    	String[] splitPackage = packageName.split(";");
		List<PackageInfo> pinfo = mContext.getPackageManager().getInstalledPackages(0);  
		if(pinfo != null){
			for(int i=0;i<pinfo.size();i++){
				String pn = pinfo.get(i).packageName;
				for(int j=0;j<splitPackage.length;j++)
				{
					if(pn.equals(splitPackage[j]))
					{
						return true;
					}
				}
			}
		}
		return false;
	}
    
	/**
	 * Always starts a fresh SDK login, even when the session is valid, and passes
	 * loginBindListener instead of the normal login listener.
	 */
	public void loginForBind() {
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				mTencent.login(mActivity, "all", loginBindListener);
			}
		});
	}
    
    // qq第三方登录oauth
	private IUiListener loginBindListener = new IUiListener() {
		// Follows the same checks and stores the same credentials as loginListener, but reports
		// 20000 or 20001 through loginBindSucess and loginBindFail instead of the login result.
		@Override
		public void onError(UiError e)
		{
			loginBindFail();
		}

		@Override
		public void onComplete(Object response)
		{
			if (null == response) {
				loginBindFail();
				return;
			}
			JSONObject jsonResponse = (JSONObject) response;
			if (null != jsonResponse && jsonResponse.length() == 0) {
				loginBindFail();
				return;
			}
			initOpenidAndToken(jsonResponse);
			loginBindSucess();
		}

		@Override
		public void onCancel()
		{
		}

		public void onWarning(int code)
		{
		}
	};
    
	public void loginBindSucess() {
		UserWrapper.onActionResult(mAdapter,
				20000, "bind succ");
	}

	public void loginBindFail() {
		UserWrapper.onActionResult(mAdapter,
				20001, "bind fail");
	}
}
