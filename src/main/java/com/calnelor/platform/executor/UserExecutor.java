/*
 * Binds the UC game SDK to the platform layer. init registers one listener and starts UC's init
 * with UC_GAME_ID, and report turns each UC event into a PlatformSdkListener code posted on the
 * main thread. A login success is not passed on at once: verify first posts the session id to the
 * server's /user/verify on a new thread. It then reports LOGIN_SUCCESS with the answer text, or
 * LOGIN_FAILED. Role data in either key style is mapped to UC's keys and submitted.
 */
package com.calnelor.platform.executor;

import android.app.Activity;

import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import com.calnelor.platform.PaymentInterface;
import com.calnelor.platform.PlatformSdk;
import com.calnelor.platform.PlatformSdkListener;
import com.calnelor.platform.UserInterface;
import com.calnelor.platform.common.SystemUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * UC channel: init, login (the session id verified by the platform server), logout, exit, role
 * data and payment results, each reported to the PlatformSdk listener.
 */
public class UserExecutor extends UserInterface {

	/**
	 * Every callback goes through report, which posts to the main thread, so these callbacks may
	 * arrive on any thread.
	 */
	private final UCGameSdk.Listener mUcListener = new UCGameSdk.Listener() {
		@Override
		public void onInitSucc() {
			report(PlatformSdkListener.INIT_SUCCESS, "init success");
		}

		@Override
		public void onInitFailed(String msg) {
			report(PlatformSdkListener.INIT_FAILED, msg);
		}

		@Override
		public void onLoginSucc(String sid) {
			// The session id goes to the server first; the game learns of the login only after
			// verify.
			verify(sid);
		}

		@Override
		public void onLoginFailed(String msg) {
			report(PlatformSdkListener.LOGIN_FAILED, msg);
		}

		@Override
		public void onLogoutSucc() {
			report(PlatformSdkListener.LOGOUT, "logout");
		}

		@Override
		public void onExitSucc() {
			report(PlatformSdkListener.EXIT, "exit");
		}

		@Override
		public void onPaySucc(String orderId) {
			// The game receives the UC order id as the message.
			report(PlatformSdkListener.PAY_SUCCESS, orderId);
		}

		@Override
		public void onPayFailed(String msg) {
			report(PlatformSdkListener.PAY_FAILED, msg);
		}
	};

	@Override
	public void init(Activity activity) {
		super.init(activity);
		// Registered before initSdk so that init's result can reach the listener.
		UCGameSdk.defaultSdk().registerListener(mUcListener);
		SDKParams params = new SDKParams();
		// A missing UC_GAME_ID puts null here.
		params.put("gameId", SystemUtils.getMetaData(activity, "UC_GAME_ID"));
		UCGameSdk.defaultSdk().initSdk(activity, params);
	}

	@Override
	public void login() {
		UCGameSdk.defaultSdk().login(mActivity, null);
	}

	@Override
	public boolean isSupportFunction(String functionName) {
		// Only exit takes no parameters; the other three names are role-data calls handled by the
		// Map overload.
		return "exit".equals(functionName) || "submitData".equals(functionName)
				|| "submitUserInfo".equals(functionName) || "create_role".equals(functionName);
	}

	@Override
	public void callFunction(String functionName) {
		// Only "exit" is handled here; every other name, the role-data names included, logs "not
		// supported".
		if ("exit".equals(functionName)) {
			UCGameSdk.defaultSdk().exit(mActivity, null);
		} else {
			super.callFunction(functionName);
		}
	}

	/**
	 * Role data in the game's keys (role_id, role_lever, server_id ...) or the login-type keys
	 * (roleId, roleLevel, serverId ...) goes to UC as its role data.
	 */
	@Override
	public void callFunction(String functionName, Map<String, String> params) {
		// exit with parameters and unknown names fall back to the base class's log.
		if (!isSupportFunction(functionName) || "exit".equals(functionName)) {
			super.callFunction(functionName, params);
			return;
		}
		SDKParams role = new SDKParams();
		// first prefers the game's key: with role_id "7" and roleId "9", roleId is sent as 7.
		role.put("roleId", first(params, "role_id", "roleId"));
		role.put("roleName", first(params, "role_name", "roleName"));
		role.put("roleLevel", first(params, "role_lever", "roleLevel"));
		role.put("zoneId", first(params, "server_id", "serverId"));
		role.put("zoneName", first(params, "server_name", "serverName"));
		// role_create_time has no second spelling; when it is missing, null is sent.
		role.put("roleCTime", params.get("role_create_time"));
		try {
			UCGameSdk.defaultSdk().submitRoleData(mActivity, role);
		} catch (Exception e) {
			SystemUtils.showAllLog(functionName + " refused: " + e.getMessage(), true);
		}
	}

	@Override
	public void notifySdkSwitchAccountAction() {
		// A switch request logs the user out of UC, and the result comes back as LOGOUT through
		// the listener.
		UCGameSdk.defaultSdk().logout(mActivity, null);
	}

	private static String first(Map<String, String> params, String key, String otherKey) {
		// containsKey decides, not a null test, so a key that is present with a null value still
		// wins over the other key.
		return params.containsKey(key) ? params.get(key) : params.get(otherKey);
	}

	/** The platform server checks the session id; its answer carries the uid the payment needs. */
	private void verify(final String sid) {
		new Thread() {
			@Override
			public void run() {
				try {
					JSONObject body = new JSONObject();
					body.put("sid", sid);
					body.put("platform_id", PlatformSdk.getInstance().getPlatformId());
					String info = SystemUtils.postJson(PlatformSdk.getInstance().getServer() + "/user/verify",
							body.toString());
					// The answer reaches the payment executor before the game is told of the
					// login.
					PaymentInterface.getInstance().parseObject(info);
					report(PlatformSdkListener.LOGIN_SUCCESS, info);
				} catch (Exception e) {
					SystemUtils.showAllLog("verify failed: " + e, true);
					// Network errors, non-200 statuses and JSON errors all end here as
					// LOGIN_FAILED.
					report(PlatformSdkListener.LOGIN_FAILED, "verify failed");
				}
			}
		}.start();
	}

	private void report(final int code, final String msg) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// PlatformSdk.init must have set the listener before any UC event arrives.
				PlatformSdk.getInstance().getListener().callBack(code, msg);
			}
		});
	}
}
