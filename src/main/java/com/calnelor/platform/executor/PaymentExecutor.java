/*
 * Bridges payment requests to the UC game SDK. parseObject pulls "uid" out of a login JSON string,
 * stores it in accountId and returns it as "amount_id". thirdPay then builds the SDK payment
 * parameters from the order map plus that stored id. parseObject must have succeeded first,
 * because thirdPay otherwise stops before contacting the SDK.
 */
package com.calnelor.platform.executor;

import android.app.Activity;
import android.text.TextUtils;

import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import com.calnelor.platform.PaymentInterface;
import com.calnelor.platform.PlatformSdkListener;
import com.calnelor.platform.common.SystemUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentExecutor extends PaymentInterface {
	/**
	 * Shared between parseObject, which sets it, and thirdPay, which reads it; it is null until a
	 * "uid" arrives.
	 */
	private String accountId;

	public void init(Activity activity) {
		super.init(activity);
	}

	@Override
	public void thirdPay(Map<String, String> maps, PlatformSdkListener listener) {
		// 支付
		mOrderId = maps.get("trade_code");
		String amount = maps.get("product_price");
		String sign = maps.get("platform_callback");

		// payment requires the account id obtained from parseObject
		if (TextUtils.isEmpty(accountId)) {
			// Returns without calling the listener, so the caller gets no result at all.
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("notifyUrl", notifySelfCallBackUrl());
		params.put("amount", amount);
		params.put("cpOrderId", mOrderId);
		params.put("accountId", accountId);
		params.put("signType", "MD5");

		SDKParams sdkparams = new SDKParams();
		Map<String, Object> temp = new HashMap<String, Object>();
		// The string map is copied into an Object-valued map before being handed to SDKParams.
		temp.putAll(params);
		sdkparams.putAll(temp);
		// The sign travels as-is from "platform_callback"; it is added after the other five keys.
		sdkparams.put("sign", sign);
		try {
			UCGameSdk.defaultSdk().pay(mActivity, sdkparams);
		} catch (Exception e) {
			e.printStackTrace();
			// Only exceptions thrown synchronously by pay reach this branch; they are reported as
			// PAY_FAILED with the exception message.
			listener.callBack(PlatformSdkListener.PAY_FAILED, e.getMessage());
		}
	}

	public String parseObject(String info) {
		SystemUtils.showAllLog(info, true);
		JSONObject retparams = new JSONObject();
		try {
			JSONObject params = new JSONObject(info);
			if (params.has("uid")) {
				// On missing "uid" or bad JSON, accountId keeps its old value and the method
				// returns "{}".
				accountId = params.getString("uid");
				retparams.put("amount_id", accountId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return retparams.toString();
	}

	public void release() {
		super.release();
	}
}
