package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the cocos2d-x plugin-x engine's PluginWrapper: keeps the game activity, the
 * registered plug-in listeners, and hands each lifecycle call to every listener.
 */
public class PluginWrapper {
    private static final List<PluginListener> sListeners = new ArrayList<>();
    private static Activity sActivity;

    /** A new game activity starts with no plug-ins registered. */
    public static void init(Activity activity) {
        sActivity = activity;
        sListeners.clear();
    }

    public static Activity getActivity() {
        return sActivity;
    }

    public static void addListener(PluginListener listener) {
        sListeners.add(listener);
    }

    public static void runOnMainThread(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static List<PluginListener> listeners() {
        return new ArrayList<>(sListeners);
    }

    public static void onResume() {
        for (PluginListener l : listeners()) l.onResume();
    }

    public static void onPause() {
        for (PluginListener l : listeners()) l.onPause();
    }

    public static void onStop() {
        for (PluginListener l : listeners()) l.onStop();
    }

    public static void onDestroy() {
        for (PluginListener l : listeners()) l.onDestroy();
    }

    public static void onNewIntent(Intent intent) {
        for (PluginListener l : listeners()) l.onNewIntent(intent);
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        for (PluginListener l : listeners()) {
            handled |= l.onActivityResult(requestCode, resultCode, data);
        }
        return handled;
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (PluginListener l : listeners()) l.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
