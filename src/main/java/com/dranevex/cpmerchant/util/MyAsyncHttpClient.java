/*
 * Asynchronous counterpart built on AsyncHttpClient. The constructor sets the common headers once.
 * get and post add device_guid and a timestamp to the caller's map, then convert it to
 * RequestParams. With auth "true" the map becomes encrypted data plus token and ev, as in
 * HttpUtil; with auth "false" every entry is sent as a plain field.
 */
package com.dranevex.cpmerchant.util;

import android.os.Build;

import com.dranevex.cpmerchant.Config;
import com.dranevex.cpmerchant.GlobalApplication;
import com.dranevex.util.AesUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAsyncHttpClient extends AsyncHttpClient {

	public MyAsyncHttpClient() {
		addHeaders();
	}

	private void addHeaders() {
		addHeader("Connection", "Keep-Alive");
		addHeader("Charset", "UTF-8");
		addHeader("platform", "android");
		addHeader("platform_version", Build.VERSION.RELEASE);
		// This header value is read once, when the client is built, whereas addParams reads
		// Config.device_guid on every call.
		addHeader("device_guid", GlobalApplication.getDevice_guid());
		addHeader("version_code", String.valueOf(3));
		addHeader("version_name", "1.4.1");
	}

	public RequestHandle get(String url, Map<String, String> params, ResponseHandlerInterface responseHandler) {
		addParams(params);
		RequestParams requestParams = convert(params);
		// A null context is passed to the library's get overload.
		return this.get(null, url, requestParams, responseHandler);
	}

	public RequestHandle post(String url, Map<String, String> params, ResponseHandlerInterface responseHandler) {
		addParams(params);
		RequestParams requestParams = convert(params);
		return this.post(url, requestParams, responseHandler);
	}

	/**
	 * Any other auth value, including a missing one, leaves RequestParams empty, so no fields are
	 * sent.
	 */
	private RequestParams convert(Map<String, String> params) {
		RequestParams requestParams = new RequestParams();
		String auth = params.get("auth");
		if ("true".equals(auth)) {
			String token = params.remove("merchant_token");
			String secret = Config.merchant_secret_key == null ? "DEFAULT_SECRET_KEY_PLACEHOLDER"
					: Config.merchant_secret_key;
			if (params.containsKey("merchant_secret")) {
				// remove returns the value, so the key is overridden and removed in one step.
				secret = params.remove("merchant_secret");
			}
			String json = map2Json(params);
			String data = AesUtil.encrypt(json, secret);
			requestParams.add("data", data);
			requestParams.add("token", token);
			requestParams.add("ev", "a2");
		}
		if ("false".equals(auth)) {
			for (String key : params.keySet()) {
				requestParams.add(key, params.get(key));
			}
		}
		return requestParams;
	}

	/**
	 * Changes the caller's map and needs it to be non-null; the millisecond timestamp makes calls
	 * in different milliseconds carry different payloads.
	 */
	private void addParams(Map<String, String> params) {
		params.put("device_guid", Config.device_guid);
		params.put("timestamp", String.valueOf(System.currentTimeMillis()));
	}

	/**
	 * Returns null on JSONException, and that null is then handed to AesUtil.encrypt.
	 */
	private static String map2Json(Map<String, String> params) {
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject();
			for (String key : params.keySet()) {
				jsonObject.put(key, params.get(key));
			}
			return jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
