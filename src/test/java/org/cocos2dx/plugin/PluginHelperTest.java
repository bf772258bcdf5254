/*
 * Checks how PluginHelper handles permissions and opens links, using a real AppActivity started by
 * Robolectric. Permission requests are read back from the activity's shadow. Answers are fed in
 * through AppActivity.onRequestPermissionsResult, and what reached the game is read from
 * Harness.results(). Each test builds its own activity and helper.
 */
package org.cocos2dx.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.Arrays;
import java.util.Collections;

import org.cocos2dx.Harness;
import org.cocos2dx.lua.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PluginHelperTest {
    private ActivityController<AppActivity> controller;
    private AppActivity activity;
    private PluginHelper helper;

    @Before
    public void setUp() {
        // This runs before the activity is built, and the tests below expect results() to hold
        // only their own entries.
        Harness.freshPlatform();
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        helper = new PluginHelper(activity);
    }

    @Test
    public void permissionRequestAndResultReachTheGameThroughAppActivity() {
        // The permission name chooses both a request code and a single manifest permission, and
        // both are checked on the request the shadow recorded last.
        helper.requestPermissoins(HelperDefine.PERMISSION_NAME_RECORD);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PluginHelper.REQUEST_RECORD_AUDIO, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);

        // The rationale flag is set before the denied answer arrives, so the denial is reported as
        // -999. In the next test no flag is set, and denials come back as -1000.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // The reported result has the form "PluginHelper 1 <name>;<code>".
        assertEquals(Collections.singletonList("PluginHelper 1 record;-999"), Harness.results());
    }

    @Test
    public void resultMapsEachCodeAndIgnoresAnEmptyAnswer() {
        // With an empty grant array nothing is reported at all.
        activity.onRequestPermissionsResult(4, new String[0], new int[0]);
        assertTrue(Harness.results().isEmpty());

        // Code 4 maps to write and 6 maps to camera. Code 99 matches no request and falls back to
        // phone. A grant reports 0, and a denial without rationale reports -1000.
        activity.onRequestPermissionsResult(4, new String[0], new int[] {PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(6, new String[0], new int[] {PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(99, new String[0], new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(Arrays.asList("PluginHelper 1 write;0", "PluginHelper 1 camera;-1000",
                "PluginHelper 1 phone;-1000"), Harness.results());
    }

    @Test
    public void checkPermissionCodes() {
        // checkPermission returns 0 when the permission is granted and -1000 when it is denied
        // without rationale. An unknown name is checked as READ_PHONE_STATE, so setting the
        // rationale on that permission makes it return -999.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(0, helper.checkPermission(HelperDefine.PERMISSION_NAME_CAMERA));
        assertEquals(-1000, helper.checkPermission(HelperDefine.PERMISSION_NAME_LOCATION));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        assertEquals(-999, helper.checkPermission("unknown"));
    }

    @Test
    public void requestMapsUnknownNameToPhone() {
        // An unknown name falls back to the phone-state request, just as an unknown code falls
        // back to phone in the result mapping.
        helper.requestPermissoins("unknown");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PluginHelper.REQUEST_READ_PHONE_STATE, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);
    }

    @Test
    public void joinQQGroupOpensTheLinkOnlyWhenSomethingHandlesIt() {
        // checkActivities(true) makes Robolectric refuse to start an intent that nothing resolves,
        // so joinQQGroup returns false here.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(helper.joinQQGroup("mqqopensdkapi://bizAgent/qm/qr?key=abc"));

        Intent view = new Intent();
        view.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?key=abc"));
        ResolveInfo qq = new ResolveInfo();
        qq.activityInfo = new ActivityInfo();
        qq.activityInfo.packageName = "com.tencent.mobileqq";
        qq.activityInfo.name = "QQ";
        // A resolver is registered for the same data URI, so the second call resolves and returns
        // true.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, qq);
        assertTrue(helper.joinQQGroup("mqqopensdkapi://bizAgent/qm/qr?key=abc"));
        // The expected value is the SDK level the runner emulates, so changing the test's SDK
        // configuration changes it.
        assertEquals(35, helper.getAndroidSdkVersion());
    }
}
