/*
 * Checks and requests Android runtime permissions named by HelperDefine constants and reports
 * request outcomes back to the plugin layer; it also opens a URI and reports the OS SDK level.
 * checkPermission and requestPermissoins each map a permission name to a manifest permission,
 * using READ_PHONE_STATE for unknown names, and requestPermissoins also tags the request with a
 * REQUEST_ code. The answer arrives later in onRequestPermissionsResult, which maps the code back
 * to a name and sends "name;code" through UserWrapper.onActionResult. Both paths encode a result
 * alike: grant state times 1000, plus 1 when a rationale should be shown.
 */
package org.cocos2dx.plugin;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.util.Log;

import java.util.Hashtable;

import org.cocos2dx.plugin.extend.PluginUserBase;

public class PluginHelper extends PluginUserBase implements PluginListener{

	private String HELP_TAG = "PluginHelper";
	public PluginHelper(Context context) {
		super(context);	
		// Registering with PluginWrapper as a listener is how this object's PluginListener
		// callbacks, onRequestPermissionsResult among them, are wired in.
		PluginWrapper.addListener(this);
	}

	/**
	 * Request codes passed to requestPermissions and matched again in onRequestPermissionsResult;
	 * the two mappings must stay in step and the codes distinct.
	 */
	public static final int REQUEST_READ_PHONE_STATE = 1;
	public static final int REQUEST_RECORD_AUDIO = 2;
	public static final int REQUEST_ACCESS_LOCATION = 3;
	public static final int REQUEST_ACCESS_WRITE = 4;
	public static final int REQUEST_ACCESS_READ = 5;
	public static final int REQUEST_ACCESS_CAMERA = 6;

	public int checkPermission(String permissionName)
	{
		Log.w(HELP_TAG, "checkPermission = " + permissionName);
		Context ctx = mActivity.getApplicationContext();
		String permission = Manifest.permission.READ_PHONE_STATE;
		if(permissionName.equals(HelperDefine.PERMISSION_NAME_PHONE))
			permission = Manifest.permission.READ_PHONE_STATE;
		else if(permissionName.equals(HelperDefine.PERMISSION_NAME_RECORD))
			permission = Manifest.permission.RECORD_AUDIO;
		else if(permissionName.equals(HelperDefine.PERMISSION_NAME_LOCATION))
			permission = Manifest.permission.ACCESS_COARSE_LOCATION;
		else if(permissionName.equals(HelperDefine.PERMISSION_NAME_WRITE))
			permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		else if(permissionName.equals(HelperDefine.PERMISSION_NAME_READ))
			permission = Manifest.permission.READ_EXTERNAL_STORAGE;
		else if(permissionName.equals(HelperDefine.PERMISSION_NAME_CAMERA))
			permission = Manifest.permission.CAMERA;

		// Granted gives 0 and not granted -1, then times 1000, plus 1 if a rationale should be
		// shown: granted without rationale returns 0, denied with rationale -999, denied without
		// rationale -1000.
		int v = selfPermissionGranted(ctx, permission)?0:-1;
		if(ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission))
			v = v * 1000 + 1;
		else
			v = v * 1000;

		Log.w(HELP_TAG, "checkPermission v =" + v);
		return v;
	}

	public  boolean selfPermissionGranted(Context context, String permission) {
		// For Android < Android M, self permissions are always granted.
		boolean result = true;

		// If the package lookup fails targetSdkVersion stays 0, so on M and later the
		// PermissionChecker branch is taken.
		int targetSdkVersion = 0;
		try {
			final PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			targetSdkVersion = info.applicationInfo.targetSdkVersion;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Below M no check is made and result stays true.
		if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.M) {
			if (targetSdkVersion >= Build.VERSION_CODES.M) {
				// targetSdkVersion >= Android M, we can
				// use Context#checkSelfPermission
				result = context.checkSelfPermission(permission)
						== PackageManager.PERMISSION_GRANTED;
			} else {
				// targetSdkVersion < Android M, we have to use PermissionChecker
				result = PermissionChecker.checkSelfPermission(context, permission)
						== PermissionChecker.PERMISSION_GRANTED;
			}
		}

		return result;
	}

	public void requestPermissoins(String permissionName)
	{
		Log.w(HELP_TAG, "requestPermissoins = " + permissionName);

		//默认时Phone
		String permission = Manifest.permission.READ_PHONE_STATE;
		// Unknown names fall through to the phone permission with code 1, so the reply comes back
		// labelled as the phone permission.
		int request = REQUEST_READ_PHONE_STATE;
		if(permissionName.equals(HelperDefine.PERMISSION_NAME_PHONE)){
			permission = Manifest.permission.READ_PHONE_STATE;
			request = REQUEST_READ_PHONE_STATE;
		}
		else if(permissionName.equals(HelperDefine.PERMISSION_NAME_RECORD)){
			permission = Manifest.permission.RECORD_AUDIO;
			request = REQUEST_RECORD_AUDIO;
		}
		else if(permissionName.equals(HelperDefine.PERMISSION_NAME_LOCATION)){
			permission = Manifest.permission.ACCESS_COARSE_LOCATION;
			request = REQUEST_ACCESS_LOCATION;
		}
		else if(permissionName.equals(HelperDefine.PERMISSION_NAME_WRITE)){
			permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
			request = REQUEST_ACCESS_WRITE;
		}
		else if(permissionName.equals(HelperDefine.PERMISSION_NAME_READ)){
			permission = Manifest.permission.READ_EXTERNAL_STORAGE;
			request = REQUEST_ACCESS_READ;
		}
		else if(permissionName.equals(HelperDefine.PERMISSION_NAME_CAMERA)){
			permission = Manifest.permission.CAMERA;
			request = REQUEST_ACCESS_CAMERA;
		}

		// This returns at once; the user's choice is delivered later to onRequestPermissionsResult
		// with the same request code.
		ActivityCompat.requestPermissions(mActivity, new String[]{permission}, request);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] strings, int[] grantResults) {
		// The platform passes an empty array when a request is cancelled; nothing is reported to
		// the plugin layer in that case.
		if(grantResults.length == 0){
			Log.w(HELP_TAG, "onRequestPermissionsResult grantResults is empty  ");
			return;
		}
		Log.w(HELP_TAG, "onRequestPermissionsResult requestCode = " + requestCode);
		String perssionName = HelperDefine.PERMISSION_NAME_PHONE;
		// The write branch below sets only the name and keeps this WRITE_EXTERNAL_STORAGE; an
		// unknown code is reported under the phone name with READ_PHONE_STATE.
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

		if(requestCode == REQUEST_READ_PHONE_STATE)
		{
			perssionName = HelperDefine.PERMISSION_NAME_PHONE;
			permission = Manifest.permission.READ_PHONE_STATE;
		}
		else if(requestCode == REQUEST_RECORD_AUDIO)
		{
			perssionName = HelperDefine.PERMISSION_NAME_RECORD;
			permission = Manifest.permission.RECORD_AUDIO;
		}
		else if(requestCode == REQUEST_ACCESS_LOCATION)
		{
			perssionName = HelperDefine.PERMISSION_NAME_LOCATION;
			permission = Manifest.permission.ACCESS_COARSE_LOCATION;
		}
		else if(requestCode == REQUEST_ACCESS_WRITE){
			perssionName = HelperDefine.PERMISSION_NAME_WRITE;
		}
		else if(requestCode == REQUEST_ACCESS_READ){
			perssionName = HelperDefine.PERMISSION_NAME_READ;
			permission = Manifest.permission.READ_EXTERNAL_STORAGE;
		}
		else if(requestCode == REQUEST_ACCESS_CAMERA)
		{
			perssionName = HelperDefine.PERMISSION_NAME_CAMERA;
			permission = Manifest.permission.CAMERA;
		}
		else
		{
			permission = Manifest.permission.READ_PHONE_STATE;
		}
		// Only the first result is read, as each request here asks for one permission.
		// PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, which gives the same encoding as
		// checkPermission.
		int v = grantResults[0];
		Log.w(HELP_TAG, "onRequestPermissionsResult grantResults[0] = " + grantResults[0]);
		if(ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission))
			v = v * 1000 + 1;
		else
			v = v * 1000;
		// For a denied camera request with no rationale, this is the camera name, a semicolon and
		// -1000.
		String result = perssionName+";"+v;
		Log.w(HELP_TAG, "onRequestPermissionsResult PERMISSION_RESULT" + result);
		UserWrapper.onActionResult(mAdapter, HelperDefine.PERMISSION_RESULT, result);
	}

	/****************************************************************
	 * 								API
	 ***************************************************************/

	/**
	 * 加入QQ群
	 * @param key 加群链接
	 * @return true 成功打开QQ群 false 没有打开
	 */
	public boolean joinQQGroup(String key){
		// The intent carries no action, only the URI from key as its data; any exception while
		// starting it, such as no matching activity, yields false.
		Intent intent = new Intent();
		intent.setData(Uri.parse(key));
		try {
			mActivity.startActivity(intent);
			return true;
		}catch (Exception e){
			return false;

		}
	}

	/**
	 * 获取安卓版本
	 */
	public int getAndroidSdkVersion()
	{
		return Build.VERSION.SDK_INT;
	}



	/**
	 * The remaining hooks are empty: initSdk ignores cpInfo and onActivityResult always returns
	 * false.
	 */
	@Override
	public void initSdk(Hashtable<String, String> cpInfo) {

	}

	@Override
	public void onResume() {

	}

	@Override
	public void onPause() {

	}

	@Override
	public void onStop() {

	}

	@Override
	public void onDestroy() {

	}

	@Override
	public void onNewIntent(Intent intent) {

	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
