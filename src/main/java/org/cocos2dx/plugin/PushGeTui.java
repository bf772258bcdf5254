/*
 * Bridges the push SDK to the plugin layer. The constructor records itself as the static instance
 * and initializes PushManager. PushIntentService then hands the client id and message payloads to
 * that instance, which reports them through onResult with type PushType_clientid or
 * PushType_msgData. setTags sends semicolon-separated tag names to the SDK and only logs the
 * outcome.
 */
package org.cocos2dx.plugin;

import android.content.Context;
import android.util.Log;

import com.igexin.sdk.PushManager;
import com.igexin.sdk.Tag;

import org.cocos2dx.plugin.extend.PluginAdsBase;

public class PushGeTui extends PluginAdsBase {

	/**
	 * The most recently constructed instance; null until one exists, which callers check.
	 */
	private static PushGeTui instance;

	public static PushGeTui getInstance() {
		return instance;
	}

	public PushGeTui(Context context) {
		super(context);

		instance = this;

		// 初始化推送
		this.initSdk();
	}

	private void initSdk() {
		Log.w("getui", "PushGeTui initSdk begin");

		PushManager.getInstance().initialize(this.mContext);

		Log.w("getui", "PushGeTui initSdk end");
	}

	public void onReceiveClientId(String clientId) {
		this.onResult(PushType_clientid, clientId);
	}
	public void onReceiveMsgData(String msgData) {
		this.onResult(PushType_msgData, msgData);
	}
	public static final int PushType_clientid = 0;
	public static final int PushType_msgData = 1;
	public void setTags(String tags) {
		Log.w("getui", "setTags: " + tags);
		// For example "vip;cn" gives two tags, while an empty string gives one empty tag.
		String[] tagsArray = tags.split(";");
		Tag[] tagArray = new Tag[tagsArray.length];
		Tag t;
		for (int i = 0;i < tagsArray.length; i++) {
			t = new Tag();
			t.setName(tagsArray[i]);
			tagArray[i] = t;
		}

		// The current time in milliseconds serves as the request's serial string; the return code
		// only selects a log message.
		int ret = PushManager.getInstance().setTag(mActivity.getApplicationContext(), tagArray, "" + System.currentTimeMillis() );
		String msg;
		if (ret == 0) {
			msg = "设置标签成功";
		} else if (ret == 20001) {
			msg = "设置标签失败, tag数量过大, 最大不能超过200个";
		} else if (ret == 20002) {
			msg = "设置标签失败, 频率过快, 两次间隔应大于1s";
		} else if (ret == 20003) {
			msg = "设置标签失败, 标签重复";
		} else if (ret == 20004) {
			msg = "设置标签失败, 服务未初始化成功";
		} else if (ret == 20005) {
			msg = "设置标签失败, 未知异常";
		} else if (ret == 20006) {
			msg = "设置标签失败, tag 为空";
		} else if (ret == 20008) {
			msg = "还未登陆成功";
		} else if (ret == 20009) {
			msg = "该应用已经在黑名单中,请联系售后支持!";
		} else if (ret == 20010) {
			msg = "已存 tag 超过限制";
		} else {
			msg = "设置标签失败,未知异常";
		}
		Log.w("getui", "setTags: " + msg);
	}
}
