/*
 * Loads share plugins named in the "plugins" meta-data and routes share calls and Activity
 * lifecycle events to them. init must run first. It fills the list of valid function names. Unless
 * UserInterface reports its own share feature, it also parses the meta-data, creates plugin
 * classes by reflection and stores them in mClassMap keyed by function name. The lifecycle
 * forwards and setCallBack walk mMapSet, the key view of mClassMap. isSupportFunction and
 * callShareFunction reject unknown names first, then defer to the platform share feature or the
 * matching plugin.
 */
package com.calnelor.platform.plugin;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.calnelor.platform.PlatformManager;
import com.calnelor.platform.UserInterface;
import com.calnelor.platform.common.SystemUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class PluginManager {

	public static final String RESULT_SUCCESS = "success";
	public static final String RESULT_CANCLE = "cancle";
	public static final String RESULT_FAILED = "failed";
	private static final String PACKAGE = "com.calnelor.platform.plugin.";
	private static final String PLUGINS = "plugins";
	/**
	 * Keyed by the name from the meta-data. "QQ" and "QZONE" listed together get two separate
	 * QQSharePlugin instances.
	 */
	private final HashMap<String, BasePlugin> mClassMap = new HashMap<>();
	private List<String> mPluginFunctions;
	private static final String TAG = "PluginManager";
	/**
	 * A live keySet view of mClassMap; it stays null when init loaded no plugin.
	 */
	private Set<String> mMapSet;
	private PluginManager.pluginCallBack mCallBack;
	private static PluginManager mInstance;
	/**
	 * Static and set by init; every plugin is initialised with it.
	 */
	public static Activity mActivity;

	private PluginManager() {
	}

	public static PluginManager getInstance() {
		if (mInstance == null) {
			// The second null check inside the lock stops two threads that both saw null from each
			// creating an instance.
			synchronized (PluginManager.class) {
				if (mInstance == null) {
					mInstance = new PluginManager();
				}
			}
		}
		return mInstance;
	}

	public void init(Activity activity) {
		mActivity = activity;
		// Rebuilt on each init call; it defines the only names checkPluginName accepts.
		mPluginFunctions = new ArrayList<>();
		mPluginFunctions.add("QQ");
		mPluginFunctions.add("QZONE");
		mPluginFunctions.add("WEIBO");
		mPluginFunctions.add("WXFRIENDLINE");
		mPluginFunctions.add("WXFRIEND");
		String plugins = SystemUtils.getMetaData(mActivity, PLUGINS);
		// With the platform's own share feature, no plugin is loaded and mClassMap stays empty.
		if (UserInterface.getInstance().hasSelfPlatformShareFunction()) {
			return;
		} else {
			if (TextUtils.isEmpty(plugins)) {
				return;
			}
			// The value must contain ";". "QQ|WEIBO;" becomes the group "QQ|WEIBO", and
			// "QQ;WXFRIEND" or "QQ;WXFRIEND;" splits into two groups. A value with no ";", such
			// as "QQ", loads nothing.
			if (!plugins.contains(";")) {
				return;
			} else {
				// This is true only when the first ";" is the last character, so a single group
				// with a trailing ";" is passed without it.
				if (plugins.indexOf(";") == plugins.length() - 1) {
					checkChildPlugin(plugins.replace(";", ""));
				} else {
					String[] childPlugins = plugins.split(";");
					for (int i = 0; i < childPlugins.length; i++) {
						checkChildPlugin(childPlugins[i]);
					}
				}
			}
			if (mClassMap.size() > 0) {
				mMapSet = mClassMap.keySet();
			}
		}
	}

	private void checkChildPlugin(String plugins) {
		// For example, "QQ|QZONE" yields "QQ" and "QZONE", and each maps to its own QQSharePlugin.
		String[] childPlugins = plugins.split("\\|");
		for (String plugin : childPlugins) {
			String packagename = "";
			if (plugin.equals("QQ") || plugin.equals("QZONE")) {
				packagename = PACKAGE + "QQSharePlugin";
			} else if (plugin.equals("WXFRIEND")
					|| plugin.equals("WXFRIENDLINE")) {
				packagename = PACKAGE + "WechatSharePlugin";
			} else if (plugin.equals("WEIBO")) {
				packagename = PACKAGE + "WeiBoSharePlugin";
			} else {
				// Names outside the five known ones are skipped silently.
				continue;
			}
			SystemUtils.showAllLog(packagename, true);
			// Null when the class cannot be found or instantiated; then nothing is stored for that
			// name. A repeated name replaces its earlier entry.
			BasePlugin instance = findInstance(packagename);
			if (instance != null) {
				instance.init(mActivity);
				mClassMap.put(plugin, instance);
				SystemUtils.showAllLog(packagename + " class load success", true);
			}
		}
	}

	private static <T> T findInstance(String className) {
		try {
			Class clazz = PlatformManager.findClass(className);
			// newInstance needs an accessible no-argument constructor. Any failure here, including
			// the unchecked cast target mismatch at the call site, ends in null or an exception at
			// use.
			return (T) clazz.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public void onStart() {
		// Until init loads at least one plugin, mMapSet is null and each lifecycle forward does
		// nothing.
		if (mMapSet != null && mMapSet.size() > 0) {
			for (String key : mMapSet) {
				BasePlugin temp = mClassMap.get(key);
				if (temp != null) {
					temp.onStart();
				}
			}
		}
	}

	public void onPause() {
		if (mMapSet != null && mMapSet.size() > 0) {
			for (String key : mMapSet) {
				BasePlugin temp = mClassMap.get(key);
				if (temp != null) {
					temp.onPause();
				}
			}
		}
	}

	public void onResume() {
		if (mMapSet != null && mMapSet.size() > 0) {
			for (String key : mMapSet) {
				BasePlugin temp = mClassMap.get(key);
				if (temp != null) {
					temp.onResume();
				}
			}
		}
	}

	public void onStop() {
		if (mMapSet != null && mMapSet.size() > 0) {
			for (String key : mMapSet) {
				BasePlugin temp = mClassMap.get(key);
				if (temp != null) {
					temp.onStop();
				}
			}
		}
	}

	public void onRelease() {
		if (mMapSet != null && mMapSet.size() > 0) {
			for (String key : mMapSet) {
				BasePlugin temp = mClassMap.get(key);
				if (temp != null) {
					temp.onRelease();
				}
			}
		}
	}

	public static void onLogined() {
	}

	public void onNewIntent(Intent intent) {
		if (mMapSet != null && mMapSet.size() > 0) {
			for (String key : mMapSet) {
				BasePlugin temp = mClassMap.get(key);
				if (temp != null) {
					temp.onNewIntent(intent);
				}
			}
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mMapSet != null && mMapSet.size() > 0) {
			for (String key : mMapSet) {
				BasePlugin temp = mClassMap.get(key);
				if (temp != null) {
					temp.onActivityResult(requestCode, resultCode, data);
				}
			}
		}
	}

	private boolean checkPluginName(String name) {
		return mPluginFunctions.contains(name);
	}

	public boolean isSupportFunction(String functionName) {
		boolean ret = false;
		if (!checkPluginName(functionName)) {
			SystemUtils.showAllLog("incorrect function name", true);
			return ret;
		}
		if (UserInterface.getInstance().hasSelfPlatformShareFunction()) {
			// With the platform share feature the answer comes wholly from UserInterface.
			ret = UserInterface.getInstance().isSupportFunction(functionName);
		} else {
			if (mClassMap.size() > 0) {
				SystemUtils.showAllLog(functionName, true);
				// Only the exact key is checked here. "QZONE" is supported only if "QZONE" itself
				// was listed, unlike callShareFunction's fallback.
				BasePlugin basePlugin = mClassMap.get(functionName);
				if (basePlugin != null) {
					ret = basePlugin.isSupportFunction(functionName);
				}
			}
		}
		return ret;
	}

	// QZONE is served by the QQ plugin, WXFRIENDLINE by the WXFRIEND plugin
	private BasePlugin getPluginObject(String functionName) {
		BasePlugin ret = null;
		// mMapSet is non-null here because the caller first checks that mClassMap is non-empty,
		// and init sets mMapSet whenever it is.
		for (String key : mMapSet) {
			BasePlugin temp = mClassMap.get(key);
			if ((key.equals("QQ") && temp != null
					&& functionName.equals("QZONE"))
					|| (key.equals("WXFRIEND") && temp != null && functionName
							.equals("WXFRIENDLINE"))) {
				ret = temp;
				break;
			}
		}
		return ret;
	}

	public void callShareFunction(String functionName, ShareContent paramWX) {
		if (!checkPluginName(functionName)) {
			SystemUtils.showAllLog("incorrect function name", true);
			return;
		}
		// When init saw this feature it loaded no plugins, so the plugin branch below then finds
		// an empty map.
		if (UserInterface.getInstance().hasSelfPlatformShareFunction()) {
			UserInterface.getInstance().callShareFunction(functionName, paramWX);
		}
		if (mClassMap.size() > 0) {
			// An exact match wins. Otherwise, "WXFRIENDLINE" with only "WXFRIEND" configured goes
			// to the WXFRIEND plugin.
			if (mClassMap.get(functionName) != null) {
				mClassMap.get(functionName).callShareFunction(functionName,
						paramWX);
			} else {
				BasePlugin basePlugin = getPluginObject(functionName);
				if (basePlugin != null) {
					basePlugin.callShareFunction(functionName, paramWX);
				}
			}
		}
	}

	public PluginManager.pluginCallBack getCallBack() {
		return mCallBack;
	}

	public void setCallBack(PluginManager.pluginCallBack callBack) {
		mCallBack = callBack;
		// The callback is stored even with no plugins, but only plugins loaded by an earlier init
		// receive it.
		if (mClassMap.size() > 0) {
			for (String key : mMapSet) {
				BasePlugin basePlugin = mClassMap.get(key);
				basePlugin.setCallBack(mCallBack);
			}
		}
	}

	/**
	 * Implemented by the game to receive share results from the plugins.
	 */
	public interface pluginCallBack {
		public void success(String result);

		public void cancle(String result);

		public void failed(String result, String errMsg);
	}

}
