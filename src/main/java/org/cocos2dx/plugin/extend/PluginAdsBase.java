/*
 * Adds onResult, which passes any code and message to UserWrapper.onActionResult along with
 * mAdapter.
 */
package org.cocos2dx.plugin.extend;

import android.content.Context;

import org.cocos2dx.plugin.UserWrapper;

/**
 * Base of the push and ads plug-ins; onResult hands a typed result to the scripts.
 */
public class PluginAdsBase extends PluginUserBase {
	public PluginAdsBase(Context context) {
		super(context);
	}

	public void onResult(int code, String msg) {
		UserWrapper.onActionResult(mAdapter, code, msg);
	}
}
