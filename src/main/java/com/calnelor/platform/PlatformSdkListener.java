/*
 * Codes passed to callBack together with a message whose content depends on the code; for example,
 * the verify answer comes with LOGIN_SUCCESS and the UC order id with PAY_SUCCESS.
 */
package com.calnelor.platform;

/**
 * Receives the platform's results. Codes: 100 init success, 101 init failed, 102 login success,
 * 103 login failed, 104 logout, 105 paid, 106 unpaid or failed, 107 exit.
 */
public interface PlatformSdkListener {
	int INIT_SUCCESS = 100;
	int INIT_FAILED = 101;
	int LOGIN_SUCCESS = 102;
	int LOGIN_FAILED = 103;
	int LOGOUT = 104;
	int PAY_SUCCESS = 105;
	int PAY_FAILED = 106;
	int EXIT = 107;

	void callBack(int code, String msg);
}
