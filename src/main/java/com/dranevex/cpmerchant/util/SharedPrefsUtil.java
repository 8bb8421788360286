/*
 * Persists merchant session data and small flags in the private "cp_merchant" SharedPreferences
 * file, which every method opens by name, so all keys share one namespace. Login data enters
 * through saveMerchant from a server response and is read back either as a JSONObject by
 * loadMerchant or by reflection in loadObject, while saveObject writes an object's public fields
 * under their own names. saveMerchant and loadMerchant also set the static
 * Config.merchant_secret_key, and logoutMerchant clears it together with the stored session keys.
 * Writes use commit, so each save finishes synchronously before the method returns.
 */
package com.dranevex.cpmerchant.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.dranevex.cpmerchant.Config;
import com.dranevex.cpmerchant.bean.Merchant;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedPrefsUtil {
	private SharedPrefsUtil() {
	}



	/**
	 * Stores under "cellphone", the same key saveMerchant writes, so a later saveMerchant
	 * overwrites it and logoutMerchant keeps it.
	 */
	public static void savePhone(Context context, String phone) {
		SharedPreferences sp = context.getSharedPreferences("cp_merchant",
				Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString("cellphone", phone);
		editor.commit();
	}

	public static String loadPhone(Context context) {
		SharedPreferences sp = context.getSharedPreferences("cp_merchant",
				Context.MODE_PRIVATE);
		// Returns an empty string when no phone has been stored.
		return sp.getString("cellphone", "");
	}

	public static void setHasSettlePassword(Context context, boolean hasSettlePassword) {
		SharedPreferences sp = context.getSharedPreferences("cp_merchant",
				Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putBoolean("has_settle_password",hasSettlePassword);
		editor.commit();
	}
	/**
	 * False until setHasSettlePassword or saveMerchant has stored a value, and again after
	 * logoutMerchant removes the key.
	 */
	public static boolean hasSettlePassword(Context context) {
		SharedPreferences sp = context.getSharedPreferences("cp_merchant",
				Context.MODE_PRIVATE);
		return sp.getBoolean("has_settle_password",false);
	}

	/**
	 * Reads any string key; an absent key yields "", and a key holding a non-string value makes
	 * getString throw ClassCastException.
	 */
	public static String loadValue(Context context,String key) {
		SharedPreferences sp = context.getSharedPreferences("cp_merchant",
				Context.MODE_PRIVATE);
		return sp.getString(key, "");
	}

	public static String getMerchantShortName(Context context) {
		SharedPreferences sp = context.getSharedPreferences("cp_merchant",
				Context.MODE_PRIVATE);
		return sp.getString("short_name", "");
	}

	public static String getMerchantLogoUrl(Context context) {
		SharedPreferences sp = context.getSharedPreferences("cp_merchant",
				Context.MODE_PRIVATE);
		return sp.getString("logo_url", "");
	}

	/**
	 * Returns 0 until setMerchantLastCheckUpdateTimestamp has stored a time.
	 */
	public static long getMerchantLastCheckUpdateTimestamp(Context context) {
		SharedPreferences sp = context.getSharedPreferences("cp_merchant",
				Context.MODE_PRIVATE);

		return sp.getLong(Config.key_last_check_update_timestamp, 0);
	}

	public static void setMerchantLastCheckUpdateTimestamp(Context context,
			long checkTimestamp) {
		SharedPreferences sp = context.getSharedPreferences("cp_merchant",
				Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putLong(Config.key_last_check_update_timestamp, checkTimestamp);
		editor.commit();
	}

	/**
	 * saveMerchant also sets this key to System.currentTimeMillis(), so it holds the time of the
	 * last login response unless it is overwritten here.
	 */
	public static long getMerchantCheckedTokenTimestamp(Context context) {
		SharedPreferences sp = context.getSharedPreferences("cp_merchant",
				Context.MODE_PRIVATE);

		return sp.getLong(Config.key_last_token_timestamp, 0);
	}

	public static void setMerchantCheckedTokenTimestamp(Context context,
			long checkTimestamp) {
		SharedPreferences sp = context.getSharedPreferences("cp_merchant",
				Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putLong(Config.key_last_token_timestamp, checkTimestamp);
		editor.commit();
	}

	/**
	 * Expects the payload under a "data" object; if that object is absent, optJSONObject returns
	 * null and the next line throws NullPointerException before anything is committed.
	 */
	public static void saveMerchant(Context context, JSONObject json) {
		SharedPreferences sp = context.getSharedPreferences("cp_merchant",
				Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		json = json.optJSONObject("data");
		editor.putString("cellphone", json.optString("cellphone"));
		// A missing id is stored as -1, while loadMerchant reads an absent key as 0.
		editor.putLong("merchant_id", json.optLong("merchant_id", -1));
		editor.putString("merchant_token",
				json.optString("merchant_token"));
		// Updates the in-memory secret at once, falling back to a fixed string when the response
		// lacks one; the stored copy below uses optString's empty default instead.
		Config.merchant_secret_key = json.optString(
				"merchant_secret",
				"MERCHANT_SECRET_PLACEHOLDER");
		editor.putString("merchant_secret",
				json.optString("merchant_secret"));
		editor.putString("merchant_account_no",
				json.optString("merchant_account_no"));
		editor.putString("short_name", json.optString("short_name"));
		editor.putString("logo_url", json.optString("logo_url"));
		editor.putString("merchant_short_code",
				json.optString("merchant_short_code"));
		editor.putBoolean("has_settle_password",json.optBoolean("has_settle_password"));
		// Records when this session was saved, in milliseconds since the epoch.
		editor.putLong(Config.key_last_token_timestamp,
				System.currentTimeMillis());
		editor.commit();
	}

	/**
	 * Fills a Merchant from the stored keys that match its public field names; returns null if
	 * reflection fails.
	 */
	public static Merchant getCurrentMerchant(Context context) {
		return loadObject(context, Merchant.class);
	}

	/**
	 * Rebuilds the login JSON from stored values, using defaults for missing keys, and returns
	 * null only if a put throws JSONException.
	 */
	public static JSONObject loadMerchant(Context context) {
		SharedPreferences sp = context.getSharedPreferences("cp_merchant",
				Context.MODE_PRIVATE);
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("cellphone", sp.getString("cellphone", ""));
			json.put("merchant_id", sp.getLong("merchant_id", 0));
			json.put("merchant_token", sp.getString("merchant_token", ""));
			
			// Also restores the static secret, so Config.merchant_secret_key matches the stored
			// value after this call.
			Config.merchant_secret_key =  sp.getString("merchant_secret",
					"MERCHANT_SECRET_PLACEHOLDER");
			json.put("merchant_secret",
					sp.getString("merchant_secret", "MERCHANT_SECRET_PLACEHOLDER"));
			json.put("merchant_account_no",
					sp.getString("merchant_account_no", ""));
			json.put("short_name", sp.getString("short_name", ""));
			json.put("logo_url", sp.getString("logo_url", ""));
			json.put("merchant_short_code",
					sp.getString("merchant_short_code", ""));
			json.put("has_settle_password",
					sp.getBoolean("has_settle_password", false));
		} catch (JSONException e) {
			e.printStackTrace();
			json = null;
		}
		return json;
	}

	/**
	 * Creates clazz through its no-argument constructor and copies in each public field whose name
	 * is a stored key; fields without a key keep their constructor values. Any exception, such as
	 * a stored value whose type differs from the field's, discards the partial object and returns
	 * null.
	 */
	public static <T> T loadObject(Context context, Class<T> clazz) {
		T t = null;
		SharedPreferences sp = context.getSharedPreferences("cp_merchant",
				Context.MODE_PRIVATE);
		try {
			t = clazz.newInstance();
			Field[] fields = clazz.getFields();
			for (Field field : fields) {
				String field_name = field.getName();
				if (!sp.contains(field_name)) {
					continue;
				}
				if (String.class.equals(field.getType())) {
					field.set(t, sp.getString(field_name, ""));
				} else if (double.class.equals(field.getType())) {
					// Doubles are read from a float entry, matching how saveObject writes them.
					field.setDouble(t, sp.getFloat(field_name, 0));
				} else if (long.class.equals(field.getType())) {
					field.setLong(t, sp.getLong(field_name, 0));
				} else if (int.class.equals(field.getType())) {
					field.setInt(t, sp.getInt(field_name, 0));
				} else if (boolean.class.equals(field.getType())) {
					field.setBoolean(t, sp.getBoolean(field_name, false));
				} else {
					Log.e("cp", "不支持的类型 " + field.getType());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("cp", e.getMessage());
			t = null;
		}
		return t;
	}

	/**
	 * Writes every public field of obj under its field name, overwriting keys such as those
	 * saveMerchant uses if the names coincide. Unsupported field types are logged and skipped; an
	 * IllegalAccessException stops the loop, but whatever was queued before it is still committed.
	 */
	public static void saveObject(Context context, Object obj) {
		SharedPreferences sp = context.getSharedPreferences("cp_merchant",
				Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		try {
			Class<?> clazz = obj.getClass();
			Field[] fields = clazz.getFields();
			for (Field field : fields) {
				String field_name = field.getName();
				if (String.class.equals(field.getType())) {
					editor.putString(field_name, (String) field.get(obj));
				} else if (double.class.equals(field.getType())) {
					// Narrowed to float because SharedPreferences has no double type, so 0.1 is
					// kept as the nearest float value.
					editor.putFloat(field_name, (float) field.getDouble(obj));
				} else if (long.class.equals(field.getType())) {
					editor.putLong(field_name, field.getLong(obj));
				} else if (int.class.equals(field.getType())) {
					editor.putInt(field_name, field.getInt(obj));
				} else if (boolean.class.equals(field.getType())) {
					editor.putBoolean(field_name, field.getBoolean(obj));
				} else {
					Log.e("cp", "不支持的类型 " + field.getType());
				}
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		editor.commit();
	}

	/**
	 * Removes session and profile keys but keeps "cellphone" and both timestamps, so loadPhone
	 * still returns the last number after logout.
	 */
	public static void logoutMerchant(Context context) {
		SharedPreferences sp = context.getSharedPreferences("cp_merchant",
				Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.remove("merchant_id");
		editor.remove("merchant_token");
		editor.remove("merchant_secret");
		// Clears the in-memory secret alongside the stored one.
		Config.merchant_secret_key = null;
		editor.remove("merchant_account_no");

		editor.remove("logo_url");
		editor.remove("short_name");
		editor.remove("two_dimention_code");
		editor.remove("merchant_logo");
		editor.remove("merchant_short_code");
		editor.remove("has_settle_password");

		editor.commit();
	}

	public static void save(Context context, String key, String value) {
		SharedPreferences sp = context.getSharedPreferences("cp_merchant",
				Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString(key, value);
		editor.commit();
	}
	/**
	 * Unboxes value, so a null Boolean throws NullPointerException before anything is written.
	 */
	public static void saveBoolean(Context context, String key, Boolean value) {
		SharedPreferences sp = context.getSharedPreferences("cp_merchant",
				Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	public static boolean getBoolean(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences("cp_merchant",
				Context.MODE_PRIVATE);
		return sp.getBoolean(key, false);
	}

	/**
	 * Removes temporary login and activation keys in one commit; removing a key that is absent has
	 * no effect.
	 */
	public static void deleteTemp(Context context) {
		SharedPreferences sp = context.getSharedPreferences("cp_merchant",
				Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.remove("temp_phone");
		editor.remove("temp_pass");
		editor.remove("temp_sms");

		editor.remove("hang_login_sms");
		editor.remove("temp_p1");
		editor.remove("temp_p2");
		editor.remove("hang_activate");
		editor.commit();
	}

}
