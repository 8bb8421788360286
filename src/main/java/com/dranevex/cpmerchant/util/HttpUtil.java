/*
 * Synchronous helpers that send a parameter map as a POST form or a GET query and return the reply
 * as a JSONObject. Each call runs checkDNS, builds a client with the common headers and adds
 * device_guid to the map. When auth is "true", the fields become encrypted data, token and ev.
 * Status 200 and 400 to 403 are parsed, other statuses give a NETWORK_ERROR object, and an
 * exception gives null. The caller's map is changed in place.
 */
package com.dranevex.cpmerchant.util;

import android.os.Build;
import android.util.Log;

import com.dranevex.cpmerchant.Config;
import com.dranevex.cpmerchant.GlobalApplication;
import com.dranevex.util.AesUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil {

	public static JSONObject postJson(String url, Map<String, String> params) {
		Log.d("cp", "POST url:" + url);
		// 检测DNS缓存的方式
		checkDNS();
		DefaultHttpClient client = createHttpClient();
		HttpPost httpPost = new HttpPost(url);
		setHeader(httpPost);
		try {
			// With null params no device_guid is sent and no body is set.
			if (params != null) {
				params.put("device_guid", GlobalApplication.getDevice_guid());
				setPostParams(httpPost, params);
			}
			HttpResponse httpResponse = client.execute(httpPost);
			int http_code = httpResponse.getStatusLine().getStatusCode();
			Log.d("cp", "http code: " + http_code);
			// Statuses 400 to 403 carry business results like 200, so they are parsed instead of
			// being turned into a network error.
			if (http_code == 200 || (http_code >= 400 && http_code <= 403)) {
				String txt = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				Log.d("cp", "http response length: " + txt.length());
				// auth is still in the map at this point, because setPostParams removes only
				// merchant_token and merchant_secret.
				String auth = params == null ? null : params.get("auth");
				// 加密请求的响应不是JSON明文时需要解密
				if ("true".equals(auth)
						&& (!txt.startsWith("{") || !txt.endsWith("}"))) {
					// A body not framed by braces is taken as ciphertext and decrypted with
					// Config.merchant_secret_key or its fallback, even when the request used a
					// merchant_secret override; a plain JSON body is parsed as is.
					txt = AesUtil.decrypt(txt, Config.merchant_secret_key == null ? "DEFAULT_SECRET_KEY_PLACEHOLDER"
							: Config.merchant_secret_key);
					Log.d("cp", "解密成功: " + (txt != null));
				}
				return new JSONObject(txt);
			}
			String txt = EntityUtils.toString(httpResponse.getEntity(),
					"UTF-8");
			Log.d("cp", "http response txt: " + txt);
			// The body is only logged, and the caller sees just status NETWORK_ERROR.
			return createNetworkErrorJson();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs after success and after failure, once the body has been read.
			httpPost.abort();
		}
		// Reached only after an exception, including a JSONException from a body that cannot be
		// parsed.
		return null;
	}

	/**
	 * In auth mode merchant_token is sent as the plain token field, and an optional
	 * merchant_secret replaces the encryption key. Both are removed first so they stay out of the
	 * encrypted JSON, while auth, device_guid and the rest go in. Example: {auth=true,
	 * merchant_token=T, id=5} sends data encrypting auth, id and device_guid, then token=T and
	 * ev=a2.
	 */
	private static void setPostParams(HttpPost httpPost,
			Map<String, String> params) throws JSONException,
			UnsupportedEncodingException {
		String auth = params.get("auth");
		for (String key : params.keySet()) {
			Log.d("cp", "请求的参数 " + key);
		}

		List<NameValuePair> list = new ArrayList<NameValuePair>();
		if ("true".equals(auth)) {
			String merchant_token = params.remove("merchant_token");
			Log.d("cp", "token present: " + (merchant_token != null));
			String secret = Config.merchant_secret_key == null ? "DEFAULT_SECRET_KEY_PLACEHOLDER"
					: Config.merchant_secret_key;
			if (params.containsKey("merchant_secret")) {
				secret = params.get("merchant_secret");
				params.remove("merchant_secret");
			}
			String json = map2Json(params);
			String data = AesUtil.encrypt(json, secret);
			list.add(new BasicNameValuePair("data", data));
			list.add(new BasicNameValuePair("token", merchant_token));
			list.add(new BasicNameValuePair("ev", "a2"));
		} else {
			for (String key : params.keySet()) {
				list.add(new BasicNameValuePair(key, params.get(key)));
			}
		}
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(list, "UTF-8");
		httpPost.setEntity(entity);
	}

	/**
	 * Every value is put as a string, so a number is sent as "5" and not 5.
	 */
	private static String map2Json(Map<String, String> params)
			throws JSONException {
		JSONObject jsonObject = new JSONObject();
		for (String key : params.keySet()) {
			jsonObject.put(key, params.get(key));
		}
		return jsonObject.toString();
	}

	public static JSONObject getJson(String url, Map<String, String> params) {
		Log.d("cp", "GET url:" + url);
		// 检测DNS缓存的方式
		checkDNS();
		DefaultHttpClient client = createHttpClient();
		HttpGet httpGet = new HttpGet(url);
		setHeader(httpGet);
		try {
			if (params != null) {
				params.put("device_guid", GlobalApplication.getDevice_guid());
				// setGetParams returns a new request with the query added, so the headers set
				// earlier are gone and must be set again.
				httpGet = setGetParams(url, params);
				setHeader(httpGet);
			}
			HttpResponse httpResponse = client.execute(httpGet);
			int http_code = httpResponse.getStatusLine().getStatusCode();
			Log.d("cp", "http code: " + http_code);
			if (http_code == 200 || (http_code >= 400 && http_code <= 403)) {
				String txt = EntityUtils.toString(httpResponse.getEntity(),
						"UTF-8");
				Log.d("cp", "http response length: " + txt.length());
				// As in postJson, auth is still in the map because only the token and the secret
				// were removed.
				String auth = params == null ? null : params.get("auth");
				// 加密请求的响应不是JSON明文时需要解密
				if ("true".equals(auth)
						&& (!txt.startsWith("{") || !txt.endsWith("}"))) {
					txt = AesUtil.decrypt(txt,
							Config.merchant_secret_key == null ? "DEFAULT_SECRET_KEY_PLACEHOLDER"
									: Config.merchant_secret_key);
					Log.d("cp", "解密成功: " + (txt != null));
				}
				return new JSONObject(txt);
			}
			String txt = EntityUtils.toString(httpResponse.getEntity(),
					"UTF-8");
			Log.d("cp", "http response txt: " + txt);
			return createNetworkErrorJson();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpGet.abort();
		}
		return null;
	}

	/**
	 * Builds the same fields as setPostParams but as a query string, e.g.
	 * url?data=...&token=T&ev=a2, and always joins them to url with "?".
	 */
	private static HttpGet setGetParams(String url, Map<String, String> params)
			throws JSONException, UnsupportedEncodingException {
		String auth = params.get("auth");
		for (String key : params.keySet()) {
			Log.d("cp", "请求的参数 " + key);
		}

		List<NameValuePair> list = new ArrayList<NameValuePair>();
		if ("true".equals(auth)) {
			String merchant_token = params.remove("merchant_token");
			Log.d("cp", "token present: " + (merchant_token != null));
			String secret = Config.merchant_secret_key == null ? "DEFAULT_SECRET_KEY_PLACEHOLDER"
					: Config.merchant_secret_key;
			if (params.containsKey("merchant_secret")) {
				secret = params.get("merchant_secret");
				params.remove("merchant_secret");
			}
			String json = map2Json(params);
			String data = AesUtil.encrypt(json, secret);
			list.add(new BasicNameValuePair("data", data));
			list.add(new BasicNameValuePair("token", merchant_token));
			list.add(new BasicNameValuePair("ev", "a2"));
		} else {
			for (String key : params.keySet()) {
				list.add(new BasicNameValuePair(key, params.get(key)));
			}
		}
		String paramString = URLEncodedUtils.format(list, "UTF-8");
		return new HttpGet(url + "?" + paramString);
	}

	/**
	 * 网络错误时返回的JSON
	 */
	private static JSONObject createNetworkErrorJson() throws JSONException {
		// A new object is built on each call.
		JSONObject json = new JSONObject();
		json.put("status", "NETWORK_ERROR");
		return json;
	}

	/**
	 * 设置超时
	 */
	private static DefaultHttpClient createHttpClient() {
		// Connect and read timeouts are both 30000 ms.
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 30000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		int timeoutSocket = 30000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		return new DefaultHttpClient(httpParameters);
	}

	/**
	 * Sent on every request; the version values are fixed strings here.
	 */
	private static void setHeader(HttpRequestBase httpRequestBase) {
		httpRequestBase.setHeader("Connection", "Keep-Alive");
		httpRequestBase.setHeader("Charset", "UTF-8");
		httpRequestBase.setHeader("platform", "android");
		httpRequestBase.setHeader("platform_version",
				Build.VERSION.RELEASE);
		httpRequestBase
				.setHeader("version_code", String.valueOf(3));
		httpRequestBase.setHeader("version_name", "1.4.1");
		httpRequestBase.setHeader("app", "qxh");
	}

	/**
	 * Fills the address cache only when no entry is found, and ignores the result of setDNSCache,
	 * so the request goes ahead either way.
	 */
	private static void checkDNS() {
		// 检测DNS缓存的方式
		try {
			if (!DNSCache.isDNSCache()) {
				DNSCache.setDNSCache();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("cp", "DNS cache exception!");
		}
	}

}
