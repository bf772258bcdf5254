package org.cocos2dx.plugin;

import android.content.Intent;

/**
 * Stand-in for the cocos2d-x plugin-x engine: the lifecycle calls a plug-in registers for with
 * PluginWrapper.addListener.
 */
public interface PluginListener {
    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onNewIntent(Intent intent);

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
