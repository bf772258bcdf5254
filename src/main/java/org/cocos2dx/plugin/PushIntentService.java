/*
 * Receives the push SDK's service callbacks and passes results on to PushGeTui. The client id is
 * forwarded at once if a PushGeTui exists. A transmitted message is acknowledged with a feedback
 * call, and its payload is decoded to text. The target package is launched if no running task has
 * it as base activity, and after a 2000 ms timer the text is forwarded to PushGeTui. The other
 * callbacks do nothing.
 */
package org.cocos2dx.plugin;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PushIntentService extends GTIntentService {

	@Override
	public void onReceiveClientId(Context context, String clientid) {
		Log.e("intentSer", "onReceiveClientId -> " + "clientid = " + clientid);
		if (PushGeTui.getInstance() != null) {
			PushGeTui.getInstance().onReceiveClientId(clientid);
		}
	}

	@Override
	public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
		String appid = msg.getAppid();
		String taskid = msg.getTaskId();
		String messageid = msg.getMessageId();
		byte[] payload = msg.getPayload();
		String pkg = msg.getPkgName();
		String cid = msg.getClientId();

		// 第三方回执调用接口
		boolean result = PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001);
		Log.d("intentSer", "call sendFeedbackMessage = " + (result ? "success" : "failed"));

		Log.d("intentSer", "onReceiveMessageData -> " + "appid = " + appid + "\ntaskid = " + taskid + "\nmessageid = " + messageid + "\npkg = " + pkg
				+ "\ncid = " + cid);

		if (payload == null) {
			Log.e("intentSer", "receiver payload = null");
		} else {
			// Decoded with the platform default charset, which is UTF-8 on Android.
			String data = new String(payload);
			Log.d("intentSer", "receiver payload = " + data);

			this.openApp(context, pkg);
			
			// Delivery runs on the timer's own thread 2000 ms later; if PushGeTui still has no
			// instance then, the data is dropped.
			this.delayNotifyToApp(2000, data);

		}

	}

	@Override
	public void onReceiveOnlineState(Context context, boolean online) {

	}

	@Override
	public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {

	}

	@Override
	public void onNotificationMessageArrived(Context context, GTNotificationMessage msg) {

	}

	@Override
	public void onNotificationMessageClicked(Context context, GTNotificationMessage msg) {

	}

	@Override
	public void onReceiveServicePid(Context context, int pid) {

	}
	
	public void openApp( Context context, String pkg) {
		// 判断程序是否在运行
		if (!isAppRunning(context, pkg)) {
			// 启动某个app
			Intent it = getPackageManager().getLaunchIntentForPackage(pkg);
			startActivity(it);
		}
	}

	/**
	 * 检查包名所对应的程序是否运在行
	 */
	public boolean isAppRunning(Context context, String pkg) {
		boolean isAppRunning = false;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Looks at up to 100 running tasks and matches on each task's base activity package; an
		// empty list gives false.
		List<RunningTaskInfo> list = am.getRunningTasks(100);
		if (list.size() <= 0)
			return false;
		for (RunningTaskInfo info : list) {
			if (info.baseActivity.getPackageName().equals(pkg)) {
				isAppRunning = true;
				break;
			}
		}
		return isAppRunning;
	}
	
	public void delayNotifyToApp(int time, final String data) {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (PushGeTui.getInstance() != null) {
					PushGeTui.getInstance().onReceiveMsgData(data);
				}
				// The one task has run, so the timer's thread ends.
				timer.cancel();

			}
		}, time);
	}
}
