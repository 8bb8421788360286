/*
 * Turns each completed request into one JSONObject callback. Both success and failure go through
 * onComplete with the status. Status 200 and 400 to 403 are parsed, after decrypting with
 * secret_key if the body is not framed by braces; any other status gives a NETWORK_ERROR object.
 * Subclasses override onComplete(JSONObject), which runs on the given Handler when one was passed.
 */
package com.dranevex.cpmerchant.util;

import android.os.Handler;
import android.util.Log;

import com.dranevex.util.AesUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 传入handler时，onComplete(JSONObject)通过该handler回调
 *
 */
public class MyAsyncHttpResponseHandler extends AsyncHttpResponseHandler {

	/**
	 * Key used to decrypt replies; setSecret_key can replace it.
	 */
	private String secret_key;
	private String key;
	private long expire;

	private Handler handler;

	public MyAsyncHttpResponseHandler(String secret_key, Handler handler) {
		super();
		this.secret_key = secret_key;
		this.handler = handler;
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		onComplete(statusCode, headers, responseBody, null);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		onComplete(statusCode, headers, responseBody, error);
	}

	public void onComplete(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		Log.d("cp", "http status code :" + statusCode);
		try {
			// A null body becomes "", which has no braces and so takes the decryption path.
			String response = responseBody == null ? "" : new String(responseBody, getCharset());
			if (statusCode == 200 || (statusCode >= 400 && statusCode <= 403)) {
				// 200及400-403由业务层面返回结果，非JSON明文时需要解密
				if (!response.startsWith("{") || !response.endsWith("}")) {
					response = AesUtil.decrypt(response, secret_key);
					Log.d("cp", "解密成功: " + (response != null));
				} else {
					Log.d("cp", "返回的明文数据长度: " + response.length());
				}
				final JSONObject json = new JSONObject(response);


				// Posting runs the callback on the Handler's thread instead of the thread that
				// delivered the response.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							onComplete(json);
						}
					});
				} else {
					onComplete(json);
				}
			} else { // 其他状态码视为网络错误
				Log.d("cp", "http response txt: " + response);
				final JSONObject json = createNetworkErrorJson();

				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							onComplete(json);
						}
					});
				} else {
					onComplete(json);
				}
			}
		} catch (Exception e) {
			// If decryption or parsing fails, the caller gets the network error result, once.
			e.printStackTrace();
			// The second call passes -1, which lands in the network-error branch, and the guard
			// stops a further failure there from calling again.
			if (statusCode != -1) {
				onComplete(-1, headers, null, e);
			}
		}
	}

	/**
	 * No code in this class calls this method, and it does nothing unless overridden.
	 */
	public void onComplete(String response) {
	}

	public void onComplete(JSONObject json) {
	}

    /**缓存网络错误回调时的JsonObject*/
    private static JSONObject network_error_json = null;
	/** 网络错误时返回的JSON */
	private static JSONObject createNetworkErrorJson() {
		// A single instance is built once and handed to every caller, so a receiver that changes
		// it changes what later callers get.
		if(network_error_json!=null){
            return network_error_json;
        }else{
            network_error_json = new JSONObject();
        }
		try {
			network_error_json.put("status", "NETWORK_ERROR");
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		return network_error_json;
	}

	/**
	 * Only stores the two values.
	 */
	public void setCacheConfig(String key, long expire) {
		this.key = key;
		this.expire = expire;
	}

	public void setSecret_key(String secret_key) {
		this.secret_key = secret_key;
	}

}
