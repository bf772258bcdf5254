/*
 * Splash Activity that shows the launch layout, waits in an AsyncTask for at least SHOW_TIME_MIN
 * (2000 ms), then starts AppActivity with a fade transition and finishes itself.
 */
package com.syritec.util;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.syritec.werewolfbattle.anysdk.R;

import org.cocos2dx.lua.AppActivity;

public class launch extends Activity {
	private final static int SHOW_TIME_MIN = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launch);

		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... arg0) {
				// 展示启动页的最小时间
				long startTime = System.currentTimeMillis();
				// Measured right after startTime, so loadingTime is near 0 and the sleep lasts
				// about the full 2000 ms.
				long loadingTime = System.currentTimeMillis() - startTime;
				// 页面显示的时间不满足最小时间，强行延迟一定的时间再跳转
				if (loadingTime < SHOW_TIME_MIN) {
					try {
						Thread.sleep(SHOW_TIME_MIN - loadingTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				return 1;
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				// 界面跳转操作
		        Intent in = new Intent();
		        in.setClass(launch.this, AppActivity.class);
		        startActivity(in);
				// Finishing keeps Back from returning to the splash. The transition call right
				// after it sets the fade animations for this switch.
				launch.this.finish();
		        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);	
			}
		}.execute();

	}
}
