/*
 * Helpers for the platform layer: a debug logger under the tag PlatformSdk, a manifest meta-data
 * reader that returns text or null, and a JSON POST. postJson blocks, so payForProduct and the
 * login verify run it on threads of their own.
 */
package com.calnelor.platform.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class SystemUtils {
	private static final String TAG = "PlatformSdk";

	/**
	 * When show is false the message is dropped; String.valueOf turns a null message into "null".
	 */
	public static void showAllLog(String msg, boolean show) {
		if (show) {
			Log.d(TAG, String.valueOf(msg));
		}
	}

	/**
	 * The manifest meta-data value as text, or null when absent. aapt stores a numeric value as a
	 * number, so the value is read with get().
	 */
	public static String getMetaData(Context context, String key) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// An absent key and a key holding a null value both give null.
			if (ai.metaData == null || ai.metaData.get(key) == null) {
				return null;
			}
			// For example, an integer 42 stored in meta-data comes back as "42".
			return String.valueOf(ai.metaData.get(key));
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * POSTs a JSON body and returns the answer; any status but 200 throws.
	 */
	public static String postJson(String url, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Connecting and reading each wait at most 5 s; a timeout reaches the caller as an
		// IOException.
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		// The body is written and the stream closed before getResponseCode sends the request and
		// reads the status.
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		int status = connection.getResponseCode();
		// Any status other than 200 throws, including other 2xx codes, and the body of that answer
		// is not read.
		if (status != 200) {
			throw new IOException("HTTP " + status + " from " + url);
		}
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			// read returns -1 at the end of the stream; the loop stops on any value that is not
			// above 0.
			for (int n; (n = in.read(chunk)) > 0; ) {
				buffer.write(chunk, 0, n);
			}
			// The bytes are collected first and decoded once as UTF-8, so a multibyte character
			// split across chunks stays whole.
			return buffer.toString("UTF-8");
		}
	}
}
