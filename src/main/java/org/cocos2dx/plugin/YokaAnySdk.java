/*
 * Bridges a Cocos2d-x game to a platform SDK by forwarding user, payment, anti-addiction,
 * data-submission and share requests to the UserInterface and PaymentInterface singletons. Results
 * come back to the game through UserWrapper.onActionResult, using the mAdapter inherited from
 * PluginUserBase. Requests arrive as JSONObjects or JSON strings and are copied into String maps
 * under the SDK's own key names. Most optional features are first checked with isSupportFunction,
 * so an unsupported feature name does nothing. Login, exit and share are posted to the main
 * thread, while the other methods call the SDK on whatever thread invokes them.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.calnelor.platform.PaymentInterface;
import com.calnelor.platform.PlatformSdk;
import com.calnelor.platform.PlatformSdkListener;
import com.calnelor.platform.UserInterface;
import com.calnelor.platform.plugin.PluginManager;
import com.calnelor.platform.plugin.ShareContent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.handler.AnySdkHandler;
import org.cocos2dx.plugin.extend.PluginUserBase;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  AnySDK插件包装
 *
 */
public class YokaAnySdk extends PluginUserBase {
	
	/**
	 * Log tag for this class's own messages; callFunction and callYokaLoginTypeState log under the
	 * inherited TAG instead.
	 */
	private String ANYSDK_TAG = "YokaAnySdk";
	
	/**
	 * Registers this instance with AnySdkHandler so that handler can reach the plugin. It also
	 * installs the PluginManager callback, which maps success, failed and cancel to result codes
	 * 10002, 10003 and 10001. On failure only msg is passed on, and the error string is not
	 * forwarded.
	 */
	public YokaAnySdk(Context context) {
		super(context);
		AnySdkHandler.getInstance().setAnySdk(this);
		PluginManager.getInstance().setCallBack(new PluginManager.pluginCallBack() {
            @Override
            public void success(String msg) {
				UserWrapper.onActionResult(YokaAnySdk.this.mAdapter, 10002, msg);
            }

            @Override
            public void failed(String msg, String error) {
				UserWrapper.onActionResult(YokaAnySdk.this.mAdapter, 10003, msg);
            }

            @Override
            public void cancle(String msg) {
				UserWrapper.onActionResult(YokaAnySdk.this.mAdapter, 10001, msg);
            }
        });
	}
	
	/**
	 * Every code is passed to the game first. Only INIT_SUCCESS and INIT_FAILED then change
	 * mInited, and any other code leaves it as it was.
	 */
	public void onListenerCallBack(int code, String msg){
		Log.w(ANYSDK_TAG, "onListenerCallBack");
		Log.w(ANYSDK_TAG, String.valueOf(code));
		if (msg != null) {
            Log.w(ANYSDK_TAG, msg);
        }
		
		UserWrapper.onActionResult(this.mAdapter, code, msg);
		
		switch (code) {
            case PlatformSdkListener.INIT_SUCCESS:// 初始化成功
            	mInited = true;
                break;

            case PlatformSdkListener.INIT_FAILED:// 初始化失败
            	mInited = false;
                break;
		}	
	}

	/**
	 * The cast assumes mContext is an Activity; any other Context throws ClassCastException here.
	 */
	@Override
	public void login(){
		((Activity)mContext).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				UserInterface.getInstance().login();
			}
			
		});
		
	}

	
	public void exitGame() {
		((Activity)mContext).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Exit is requested only when the SDK reports the "exit" function, so on other
				// channels this does nothing.
				if(UserInterface.getInstance().isSupportFunction("exit")){
					UserInterface.getInstance().callFunction("exit");
				}	
			}
			
		});
	}
	
	public String getPlatformName() {
		return PlatformSdk.getInstance().getPlatformName();
	}
	
	public String getPlatformId()
	{
		return PlatformSdk.getInstance().getPlatformId();
	}
	
	 public void payForProduct(JSONObject param) {
	    	doPay(param);
		}
	 
	 
	/**
	 * All reads share one try block, so the first missing key stops the rest. Later fields keep
	 * their defaults, and the payment is still sent. For example, if "price" is absent, orderId
	 * and productName are set, but price, count and every field after them stay empty.
	 */
	private void doPay(JSONObject param) {
		//...参数初始化...	 
		String notifyUrl = "",serverId = "",roleId = "",roleName = "'";
		String productId = "",productName = "",roleLevel = "";
		String price = "",count = "";
		String roleBalance = "",orderId = "";
		try {  	
			orderId = param.getString("orderId");
			productName = param.getString("prductName");
			price = param.getString("price");
			count = param.getString("count");			
			notifyUrl = param.getString("notifyUrl");
			productId = param.getString("productId");					
			roleId = param.getString("roleId");							
			roleName = param.getString("roleName");
			roleLevel = param.getString("roleLevel");			
			roleBalance = param.getString("roleBalance");
			serverId = param.getString("serverId");			
		} catch (Exception e) {
			LogE("Exception in logTimedEventWithLabelBegin",e);
		}
		
		// Renames the game's fields to the SDK's keys; for example, roleLevel is sent as
		// role_grade. The "ext" value is always the fixed string "debug".
		Map<String, String> params = new HashMap<String, String>();		
		params.put("order_id", orderId); 
		params.put("product_name", productName);
		params.put("product_price", price);    
		params.put("product_count",count);  
		params.put("notify_url", notifyUrl);
		params.put("product_id", productId); 
		params.put("role_id", roleId);   
		params.put("role_name",roleName);   
		params.put("role_grade", roleLevel); 
		params.put("role_balance", roleBalance); 
		params.put("server_id", serverId); 
		params.put("ext","debug");    	
		PaymentInterface.getInstance().payForProduct(params);			
		
	}	

	public boolean isSupportFunction(JSONObject param) {
		try {
			// The key is read as "funcitonName", exactly as spelled. If it is absent, the
			// exception path returns false.
			String functionName = param.getString("funcitonName");
			return UserInterface.getInstance().isSupportFunction(functionName);
		} catch (Exception e) {			
			LogE("Exception in logTimedEventWithLabelBegin",e);
			return false;
		}				
	}
	
	public void callFunction(JSONObject param) {
		try {
			String functionName = param.getString("funcitonName");
			Log.w(TAG, "callFunction = " + functionName);
			// argsStr is split on commas without trimming, so "a, b" gives "a" and " b".
			// String.split also drops trailing empty parts, so "a,," gives only "a".
			if (param.has("argsStr")) {
				String argsStr = param.getString("argsStr");
		        String[] args = argsStr.split(",");

				UserInterface.getInstance().callFunction(functionName, args);
			} else {
				UserInterface.getInstance().callFunction(functionName);
			}

		} catch (Exception e) {			
			LogE("Exception in logTimedEventWithLabelBegin",e);
		}				
	}

	public void callYokaLoginTypeState(JSONObject param) {
		try {
			String functionName = param.getString("funcitonName");
			Log.w(TAG, "callYokaLoginTypeState = " + functionName);
			
			// With a flag, the boolean variant is called; without one, the call falls back to a
			// plain callFunction with no arguments.
			if (param.has("flag")) {
				boolean flag = param.getBoolean("flag");
				UserInterface.getInstance().callYokaLoginTypeState(functionName, flag);
			} else {
				UserInterface.getInstance().callFunction(functionName);
			}
		} catch (Exception e) {
			LogE("Exception in logTimedEventWithLabelBegin",e);
		}
	}

	public void setYybLoginType(String type) {
		// Only the exact string "1" selects type 1, and every other value, including "0", selects
		// 2. A null type throws NullPointerException.
		if (type.equals("1")) {
			UserInterface.getInstance().setYybLoginType(1);
		} else {
			UserInterface.getInstance().setYybLoginType(2);
		}
	}

	//切换账号
	public void notifySdkSwitchAction()
	{
		UserInterface.getInstance().notifySdkSwitchAccountAction();
	}
	
	//提交第三方数据
	public void submitThirdMessage(String param)
	{
		if(UserInterface.getInstance().isSupportFunction("submitData")){
			UserInterface.getInstance().callFunction("submitData", getMessageFromJson(param));
		}	
	}
	
	//提交用户信息
	public void submitUserMessage(String param)
	{
		if(UserInterface.getInstance().isSupportFunction("submitUserInfo")){
			UserInterface.getInstance().callFunction("submitUserInfo", getMessageFromJson(param));
		}
	}
	
	//创建角色
	public void createRoleMessage(String param)
	{
		if(UserInterface.getInstance().isSupportFunction("create_role")){
			UserInterface.getInstance().callFunction("create_role", getMessageFromJson(param));
		}
	}
	
	/**
	 * Always returns all fourteen keys, setting "0" for any the JSON lacks; for example,
	 * {"role_id":"7"} gives role_id=7 and thirteen zeros. If param is not valid JSON, the map
	 * comes back empty and the caller still submits it. The key "role_lever" is used as spelled.
	 */
	private HashMap<String, String> getMessageFromJson(String param){
		HashMap<String, String> map = new HashMap<String,String>();
		try {
			JSONObject jsonObject = new JSONObject(param);			
			
			String[] strArray = new String[]{"role_id", "role_name", "role_lever", "server_id", "server_name", "area_id", "area_name", "society_id", "society_name", "power", "rank", "career", "chapter", "role_create_time"};
			for (int i = 0; i < strArray.length; i ++){
				String value = "0";
				if(jsonObject.has(strArray[i])){
					value = jsonObject.getString(strArray[i]);
				}
				map.put(strArray[i], value);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return map;
	}
    
    public void queryAntiaddictionTime()
    {
    	// Feature names such as "anit_addtiction_time" must match the SDK's spelling exactly, or
    	// isSupportFunction rejects them.
    	if(UserInterface.getInstance().isSupportFunction("anit_addtiction_time")){
			UserInterface.getInstance().callFunction("anit_addtiction_time");
		}
    }
    
    public void beginCallAnitAddiction(String param)
    {    	
    	// The map holds only role_id, and only when present. If the JSON is invalid, the SDK is
    	// still called, with an empty map.
    	if(UserInterface.getInstance().isSupportFunction("begin_game")){
    		Map<String, String> extraParams = new HashMap<String,String>();
    		try {
				JSONObject jsonObject = new JSONObject(param);
								
				if(jsonObject.has("role_id")){
					extraParams.put("role_id", jsonObject.getString("role_id"));
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}			
    		
			UserInterface.getInstance().callBeginAnitAddictionFunction(extraParams);
    	}
    }
    
    public void callQueryCertification()
    {
    	// This method and the three after it follow one pattern: a support check, then a call with
    	// no arguments.
    	if(UserInterface.getInstance().isSupportFunction("query_certification")){
			UserInterface.getInstance().callFunction("query_certification");
		}
    }

    public void callOpenReallNameWeb()
    {
    	if(UserInterface.getInstance().isSupportFunction("reall_name")){
			UserInterface.getInstance().callFunction("reall_name");
		}
    }

    public void callAgreePrivacy()
    {
    	if(UserInterface.getInstance().isSupportFunction("agree_protocol")){
			UserInterface.getInstance().callFunction("agree_protocol");
		}
    }
    
    public void callUpdate()
    {
    	if(UserInterface.getInstance().isSupportFunction("call_update")){
			UserInterface.getInstance().callFunction("call_update");
		}
    }
    
    //以登录类型提交角色数据
    public void submitMumuData(JSONObject param){
    	// All ten keys are required. Any missing one throws before callFunction, so nothing is
    	// submitted, and the event is only logged.
    	try {
    		if(UserInterface.getInstance().isSupportFunction("submitData")){
        		String roleId = param.getString("roleId");
            	String roleName = param.getString("roleName");
            	String roleLevel = param.getString("roleLevel");
            	String serverId = param.getString("serverId");
            	String serverName = param.getString("serverName");
            	String roleType = param.getString("roleType");
            	String partyName = param.getString("partyName");
            	String powerNum = param.getString("powerNum");
            	String gameVipLevel = param.getString("gameVipLevel");
            	String gameMoney = param.getString("gameMoney");
            	
            	Map<String, String> extraParams = new HashMap<String,String>();		
            	// The submission type is fixed to "login" whatever the caller passes.
            	extraParams.put("type","login");
        		extraParams.put("roleId", roleId);
        		extraParams.put("roleName", roleName);
        		extraParams.put("roleLevel", roleLevel);
        		extraParams.put("serverId", serverId);
        		extraParams.put("serverName", serverName);
        		extraParams.put("roleType", roleType);
        		extraParams.put("partyName", partyName);
        		extraParams.put("powerNum", powerNum);
        		extraParams.put("gameVipLevel", gameVipLevel);
        		extraParams.put("gameMoney", gameMoney);
        		UserInterface.getInstance().callFunction("submitData", extraParams);
        	}
		} catch (Exception e) {
			LogE("Exception in submitMumuData",e);
		}
    	
    }
    
    public void callSdkShare(final JSONObject newParam){    	
    	Log.w(ANYSDK_TAG, "callSdkShare param = " + newParam.toString() );
    	
    	// Decoding, saving and sharing all run inside this Runnable on the main thread, not on the
    	// caller's thread.
    	PluginWrapper.runOnMainThread(new Runnable() {
			
			@Override
			public void run() {
				try {
	    			String shareType = newParam.getString("shareType");
	    			String path = newParam.getString("path");
	    			String name = newParam.getString("name");

	    			// decodeFile returns null for an unreadable path. compress then throws
	    			// NullPointerException, which the catch below logs.
	    			Bitmap bitmap = BitmapFactory.decodeFile(path);
	    			String dir = saveImageToGallery(bitmap);
	    			
	    			File file = new File(dir);
	    			// saveImageToGallery returns "" when writing failed, so the share is skipped
	    			// if the file is not there.
	    			if(!file.exists()){
	    				return;
	    			}
	    			// The thumbnail and the full image both point to the same saved file. The
	    			// title and description both use name.
	    			ShareContent cont = new ShareContent();
	    			cont.title = name;
	    			cont.des = name;
	    			cont.thumbImage = dir;
	    			cont.imageUrl = dir;
	    			cont.type = "image";
	    			
	    			UserInterface.getInstance().callShareFunction(shareType,cont);

	    		} catch (Exception e) {
	    			LogE("Exception in callSdkShare",e);
	    		}
			}
		});
    	
	}
    
    /**
     * Writes share.png into the external storage root, overwriting any earlier copy. The app cache
     * directory is used only when the root does not exist and cannot be created. Returns the
     * file's path, or "" if opening or writing the stream throws IOException.
     */
    public String saveImageToGallery(Bitmap bmp) {  
    	   
        // 首先保存图片   	   
        String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
        File file = new File(dir);  
        if (!file.exists()) { 
        	if (!file.mkdir()) {
	    		dir = mActivity.getCacheDir().getAbsolutePath();
	    		file = new File(dir);
	    		if (!file.exists()) {
	        		file.mkdirs();
	        	}
	    		
	    	}
        }
        
        File appDir = new File(file, "share.png");
        
		// Try-with-resources closes the stream even when compress fails. For PNG, the quality
		// value 100 has no effect because the format is lossless.
		try (FileOutputStream fos = new FileOutputStream(appDir)) {
	        bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);        		
	        fos.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
        return dir+"/share.png";   	   
    }
	
}
