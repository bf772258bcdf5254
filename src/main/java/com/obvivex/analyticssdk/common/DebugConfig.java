/*
 * Caches once whether the manifest sets FLAG_DEBUGGABLE; isDebug stays false until init runs, so
 * logs are off before BaseSdk starts.
 */
package com.obvivex.analyticssdk.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Whether the app is debuggable, which turns on the SDK's logs.
 */
public class DebugConfig {
    private static boolean sDebug;

    public static void init(Context context) {
        sDebug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isDebug() {
        return sDebug;
    }
}
