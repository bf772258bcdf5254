/*
 * Gathers the header fields of a pack: package name, version name, the given device id, and
 * Build.MODEL and Build.VERSION.RELEASE only once privacy is agreed. BaseSdk.upload builds a new
 * one for each upload.
 */
package com.obvivex.analyticssdk.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

/**
 * What a pack says about the app and device. The device's model and OS version are left empty
 * until the user's privacy agreement is had.
 */
public class AppInfo {
    public String packageName;
    public String versionName;
    public String deviceId;
    public String model = "";
    public String osVersion = "";

    public AppInfo(Context context, String deviceId, boolean privacyAgreed) {
        packageName = context.getPackageName();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            versionName = info.versionName;
        } catch (Exception e) {
            // A failed lookup gives an empty version; a null versionName from the package is
            // written as empty by DataWriter.
            versionName = "";
        }
        this.deviceId = deviceId;
        if (privacyAgreed) {
            model = Build.MODEL;
            osVersion = Build.VERSION.RELEASE;
        }
    }
}
