/*
 * Base of the channel's payment. getInstance loads the executor by class name once and keeps it,
 * and init stores the activity. payForProduct posts the product parameters plus platform_id to the
 * server's /order/create. The answer's trade_code and sign are added to a copy of the parameters
 * as trade_code and platform_callback and passed to thirdPay with the PlatformSdk listener. Any
 * failure reports PAY_FAILED on the main thread instead.
 */
package com.calnelor.platform;

import android.app.Activity;

import com.calnelor.platform.common.SystemUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The channel's payment. payForProduct has the platform server create the order, then hands it to
 * the channel's thirdPay on the main thread.
 */
public abstract class PaymentInterface {
	private static PaymentInterface sInstance;
	protected Activity mActivity;
	protected String mOrderId;

	/**
	 * Synchronized so only one executor is made; a load failure leaves sInstance null, so every
	 * later call tries again and throws again.
	 */
	public static synchronized PaymentInterface getInstance() {
		if (sInstance == null) {
			try {
				sInstance = (PaymentInterface) PlatformManager
						.findClass("com.calnelor.platform.executor.PaymentExecutor").newInstance();
			} catch (Exception e) {
				throw new IllegalStateException("no PaymentExecutor for this channel", e);
			}
		}
		return sInstance;
	}

	public void init(Activity activity) {
		mActivity = activity;
	}

	public void release() {
		mOrderId = null;
	}

	public abstract void thirdPay(Map<String, String> maps, PlatformSdkListener listener);

	/**
	 * Returns "{}" unless a channel overrides it; UserExecutor passes the login verify answer
	 * here.
	 */
	public String parseObject(String info) {
		return "{}";
	}

	/** Where the channel's server reports a payment to the platform server. */
	public String notifySelfCallBackUrl() {
		return PlatformSdk.getInstance().getServer() + "/pay/notify/" + PlatformSdk.getInstance().getPlatformId();
	}

	public void payForProduct(final Map<String, String> params) {
		// The listener is read on the calling thread, before the request starts.
		final PlatformSdkListener listener = PlatformSdk.getInstance().getListener();
		new Thread() {
			@Override
			public void run() {
				try {
					// The body is every parameter plus platform_id; a parameter already named
					// platform_id is overwritten.
					JSONObject order = new JSONObject(params);
					order.put("platform_id", PlatformSdk.getInstance().getPlatformId());
					JSONObject answer = new JSONObject(SystemUtils.postJson(
							PlatformSdk.getInstance().getServer() + "/order/create", order.toString()));
					// A copy, so the caller's map is left unchanged.
					final Map<String, String> maps = new HashMap<>(params);
					maps.put("trade_code", answer.getString("trade_code"));
					maps.put("platform_callback", answer.getString("sign"));
					// init must have set mActivity before any payment, because both results are
					// posted through it.
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							thirdPay(maps, listener);
						}
					});
				} catch (Exception e) {
					SystemUtils.showAllLog("create order failed: " + e, true);
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.callBack(PlatformSdkListener.PAY_FAILED, "create order failed");
						}
					});
				}
			}
		}.start();
	}
}
