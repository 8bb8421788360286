/*
 * Copies JSON values into Java objects by matching public field names to JSON keys. json2Pojo
 * creates a new instance and fills its non-static, non-final fields, recursing into nested objects
 * and ArrayList elements. json2StaticObject writes the static, non-final fields of a class
 * directly. Keys absent from the JSON leave their fields untouched, and each conversion is chosen
 * by the field's declared type.
 */
package com.dranevex.util;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtil {
	private JSONUtil() {
	}

	/**
	 * Returns null for a null json, or when clazz cannot be instantiated or a field cannot be
	 * written; the class needs an accessible no-argument constructor.
	 */
	public static <T> T json2Pojo(JSONObject json, Class<T> clazz) {
		if (json == null) {
			return null;
		}
		T t = null;
		try {
			t = clazz.newInstance();
			Field[] fields = clazz.getFields();
			for (Field field : fields) {
				if (Modifier.isStatic(field.getModifiers())
						|| Modifier.isFinal(field.getModifiers())) {
					continue; // skip static or final fields
				}
				String field_name = field.getName();
				if (!json.has(field_name)) {
					continue;
				}
				if (String.class.equals(field.getType())) {
					String value = json.optString(field_name, "");
					// optString renders JSON null as the text "null", which is turned into an
					// empty string here.
					if ("null".equalsIgnoreCase(value)) {
						value = "";
					}
					field.set(t, value);
				} else if (long.class.equals(field.getType())
						|| Long.class.equals(field.getType())) {
					// Values that cannot be converted become 0 here and in the int branch, and
					// false in the boolean branch.
					field.set(t, json.optLong(field_name));
				} else if (int.class.equals(field.getType())
						|| Integer.class.equals(field.getType())) {
					field.set(t, json.optInt(field_name));
				} else if (boolean.class.equals(field.getType())
						|| Boolean.class.equals(field.getType())) {
					field.set(t, json.optBoolean(field_name));
				} else if (double.class.equals(field.getType())
						|| Double.class.equals(field.getType())) {
					// A value that cannot be read as a number stores NaN.
					field.set(t, json.optDouble(field_name));
				} else if (BigDecimal.class.equals(field.getType())) {
					double v = json.optDouble(field_name);
					// valueOf keeps the decimal text, so 0.1 stays 0.1. A non-numeric value
					// leaves the field unset.
					if (Double.isNaN(v)) {
						continue;
					}
					BigDecimal d = BigDecimal.valueOf(v);
					field.set(t, d);
				} else if (ArrayList.class.equals(field.getType())) {
					// A missing or empty array leaves the list field unset rather than empty.
					JSONArray array = json.optJSONArray(field_name);
					if (array == null || array.length() == 0) {
						continue;
					}
					ParameterizedType pt = (ParameterizedType) field
							.getGenericType();
					ArrayList<T> list = new ArrayList<T>();
					@SuppressWarnings("unchecked")
					Class<T> elementClass = (Class<T>) pt.getActualTypeArguments()[0];
					for (int i = 0; i < array.length(); i++) {
						list.add(json2Pojo(array.optJSONObject(i), elementClass));
					}
					field.set(t, list);
				} else if (json.has(field_name)) {
					// Any other field type is filled recursively only when the value is a JSON
					// object; other values leave the field unchanged.
					Object o = json.opt(field_name);
					if (o != null && o instanceof JSONObject) {
						Class<?> c = field.getType();
						field.set(t, json2Pojo((JSONObject) o, c));
					}
				} else {
					Log.e("cp", "json 类型不支持 " + field.getType().toString());
				}
			}
		} catch (InstantiationException e) {
			e.printStackTrace();
			t = null;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			t = null;
		}
		return t;
	}

	/**
	 * Unlike json2Pojo, this handles only primitive, boxed and String types; anything else is
	 * logged and skipped, and an IllegalAccessException ends the loop with the earlier fields
	 * already set.
	 */
	public static <T> void json2StaticObject(JSONObject json, Class<T> clazz) {
		if (json == null) {
			return;
		}
		try {
			Field[] fields = clazz.getFields();
			for (Field field : fields) {
				if (Modifier.isFinal(field.getModifiers())) {
					continue;
				}
				if (!Modifier.isStatic(field.getModifiers())) {
					continue;
				}
				String field_name = field.getName();
				if (!json.has(field_name)) {
					continue;
				}
				if (String.class.equals(field.getType())) {
					String value = json.optString(field_name, "");
					if ("null".equalsIgnoreCase(value)) {
						value = "";
					}
					// Field.set takes a null target when writing a static field.
					field.set(null, value);
				} else if (long.class.equals(field.getType())
						|| Long.class.equals(field.getType())) {
					field.set(null, json.optLong(field_name));
				} else if (int.class.equals(field.getType())
						|| Integer.class.equals(field.getType())) {
					field.set(null, json.optInt(field_name));
				} else if (boolean.class.equals(field.getType())
						|| Boolean.class.equals(field.getType())) {
					field.set(null, json.optBoolean(field_name));
				} else if (double.class.equals(field.getType())
						|| Double.class.equals(field.getType())) {
					field.set(null, json.optDouble(field_name));
				} else {
					Log.e("cp", "json 类型不支持 " + field.getType().toString());
				}
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
}
