package org.cocos2dx.plugin;

import android.util.Log;

/**
 * Stand-in for the cocos2d-x plugin-x engine's UserWrapper: where the engine hands a plug-in's
 * result to the Lua scripts, this logs "<plug-in class> <code> <msg>" with tag "UserWrapper".
 */
public class UserWrapper {
    public static final String TAG = "UserWrapper";

    public static void onActionResult(Object adapter, int code, String msg) {
        Log.i(TAG, adapter.getClass().getSimpleName() + " " + code + " " + msg);
    }
}
