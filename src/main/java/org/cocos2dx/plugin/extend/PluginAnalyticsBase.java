/*
 * Adds nothing to PluginUserBase; it only gives the analytics plug-ins a base type of their own.
 */
package org.cocos2dx.plugin.extend;

import android.content.Context;

/**
 * Base of the analytics plug-ins.
 */
public class PluginAnalyticsBase extends PluginUserBase {
	public PluginAnalyticsBase(Context context) {
		super(context);
	}
}
