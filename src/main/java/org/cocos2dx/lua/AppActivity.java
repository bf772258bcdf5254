/*
 * Forwards each lifecycle callback to PluginManager and PluginWrapper, always after the super
 * call. onCreate runs PluginWrapper.init first, then links PlatformSdk to the AnySdkHandler
 * singleton, which keeps results until the scripts supply YokaAnySdk. Not every callback reaches
 * both receivers: onStart goes only to PluginManager, and permission results go only to
 * PluginWrapper.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calnelor.platform.PlatformSdk;
import com.calnelor.platform.plugin.PluginManager;

import org.cocos2dx.handler.AnySdkHandler;
import org.cocos2dx.plugin.PluginWrapper;

/**
 * The game's activity, opened by both launch activities. It hands its lifecycle to the plug-ins
 * the scripts create and to the platform layer.
 */
public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PluginWrapper.init(this);
        // The handler is passed in before any YokaAnySdk exists; results that arrive meanwhile
        // wait inside it.
        PlatformSdk.getInstance().init(this, AnySdkHandler.getInstance());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only PluginManager receives onStart; PluginWrapper gets no start call here.
        PluginManager.getInstance().onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PluginManager.getInstance().onResume();
        PluginWrapper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PluginManager.getInstance().onPause();
        PluginWrapper.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        PluginManager.getInstance().onStop();
        PluginWrapper.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // PluginManager's matching call for destruction is onRelease.
        PluginManager.getInstance().onRelease();
        PluginWrapper.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PluginManager.getInstance().onNewIntent(intent);
        PluginWrapper.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PluginManager.getInstance().onActivityResult(requestCode, resultCode, data);
        PluginWrapper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only PluginWrapper sees permission results; PluginManager is not told.
        PluginWrapper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
