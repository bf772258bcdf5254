/*
 * Resolves the server ids and the upload URL once, when BaseSdk starts.
 */
package com.obvivex.analyticssdk.storage;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * The app's ids at the collection server and the server's URL, from the meta-data
 * ANALYTICS_APPID, ANALYTICS_CHANNEL, ANALYTICS_GROUP and ANALYTICS_SERVER unless given.
 */
public class Config {
    public String appId;
    public String channelId;
    public String groupId;
    public String serverUrl;

    public Config(Context context, String appId, String channelId, String groupId) {
        // A non-null argument wins even when it is empty; only a null falls back to meta-data.
        this.appId = appId != null ? appId : metaData(context, "ANALYTICS_APPID");
        this.channelId = channelId != null ? channelId : metaData(context, "ANALYTICS_CHANNEL");
        this.groupId = groupId != null ? groupId : metaData(context, "ANALYTICS_GROUP");
        // The server URL comes only from meta-data and cannot be passed in.
        this.serverUrl = metaData(context, "ANALYTICS_SERVER");
    }

    private static String metaData(Context context, String key) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Object value = ai.metaData == null ? null : ai.metaData.get(key);
            // A missing key or a missing meta-data bundle gives empty; a numeric value becomes its
            // decimal text through String.valueOf.
            return value == null ? "" : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
