/*
 * Null-tolerant accessors over org.json objects. Each getter checks the object and key, reads the
 * value and turns any failure into a fallback: a caller-supplied default, zero, an empty string or
 * collection, or null for objects. The list getters copy a JSONArray element by element and cast
 * any other stored value to ArrayList. The file also holds a logging helper that prefixes each
 * message with the calling class and line, and a reader that parses a whole file into a
 * JSONObject.
 */
package com.velritia.collage.util.common;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
	/**
	 * Gates the error log written when readJsonFile fails.
	 */
	static final boolean LOG_ENABLED = true;
	/**
	 * Tag used by readJsonFile, and by logJson when the caller passes a null tag.
	 */
	static final String DEFAULT_LOG_TAG = "JSON_LOG";

	/**
	 * Throws for a null object or an empty key; a null key throws NullPointerException from equals
	 * instead.
	 */
	public static void requireValidKey(JSONObject json, String key)
			throws JSONException {
		if (json == null || key.equals("")) {

			throw new JSONException("Empty JSON or key");
		}
	}

	/**
	 * Case-insensitively reads true, yes, on and 1 as true, and false, no, off and 0 as false. Any
	 * other string, such as "maybe", also gives false rather than the default. The default is used
	 * only when the object or key is absent or the read fails.
	 */
	public static boolean getBooleanOrDefault(JSONObject json, String key,
			boolean defaultbool) {
		if ((json == null) || (!json.has(key)))
			return defaultbool;
		try {
			String str = json.getString(key);
			boolean result = (str.equalsIgnoreCase("true"))
					|| (str.equalsIgnoreCase("yes"))
					|| (str.equalsIgnoreCase("on"))
					|| (str.equalsIgnoreCase("1"));
			if ((str.equalsIgnoreCase("false")) || (str.equalsIgnoreCase("no"))
					|| (str.equalsIgnoreCase("off"))
					|| (str.equalsIgnoreCase("0"))) {
				result = false;
			}

			return result;
		} catch (JSONException localJSONException) {
			localJSONException.printStackTrace();
		}
		return defaultbool;
	}

	/**
	 * The float default is widened to double. A value that cannot be read as a double, or a null
	 * key, also yields the default.
	 */
	public static double getDoubleOrDefault(JSONObject json, String key,
			float defaultdouble) {
		try {
			if ((json != null) && (!key.equals("")))
				if (json.has(key)) {
					return json.getDouble(key);
				} else {
					return defaultdouble;
				}
		} catch (Exception localException) {
		}
		return defaultdouble;
	}

	/**
	 * Any failure inside json.getInt, such as a non-numeric value, is caught and falls back to
	 * defaultint.
	 */
	public static int getIntOrDefault(JSONObject json, String key,
			int defaultint) {
		try {
			if ((json != null) && (!key.equals(""))) {
				if (json.has(key)) {
					return json.getInt(key);
				} else {
					return defaultint;
				}
			} else {
				return defaultint;
			}
		} catch (Exception localException) {
		}
		return defaultint;
	}

	/**
	 * If the stored value is neither a JSONArray nor an ArrayList, an empty list is returned.
	 */
	public static ArrayList<Integer> getIntegerList(JSONObject json, String key) {
		try {
			if ((json != null) && (!key.equals("")))
				if (json.has(key)) {
					Object value = json.get(key);
					// A JSONArray is copied into a new list by calling getInt on each element. A
					// single element that cannot be converted aborts the whole copy and yields an
					// empty list.
					if (value instanceof JSONArray) {
						JSONArray array = (JSONArray) value;
						ArrayList<Integer> list = new ArrayList<Integer>();
						for (int i = 0; i < array.length(); i++) {
							list.add(array.getInt(i));
						}
						return list;
					}
					return (ArrayList<Integer>) value;
				} else {
					return new ArrayList<Integer>();
				}
		} catch (Exception localException) {
		}
		return new ArrayList<Integer>();
	}

	/**
	 * Returns an empty JSONArray, never null, for a null object, an empty key, an absent key or a
	 * value that is not an array.
	 */
	public static JSONArray getJsonArray(JSONObject json, String key) {
		try {
			if ((json != null) && (!key.equals(""))) {

				if (json.has(key)) {
					return json.getJSONArray(key);
				} else {
					return new JSONArray();
				}
			} else {
				return new JSONArray();
			}
		} catch (Exception localException) {
		}

		return new JSONArray();
	}

	/**
	 * Same string matching as getBooleanOrDefault, with false as the fallback.
	 */
	public static boolean getBoolean(JSONObject json, String key) {
		boolean result = false;
		if ((json != null) && (json.has(key))) {
			try {
				String str = json.getString(key);
				result = (str.equalsIgnoreCase("true"))
						|| (str.equalsIgnoreCase("yes"))
						|| (str.equalsIgnoreCase("on"))
						|| (str.equalsIgnoreCase("1"));
				if ((str.equalsIgnoreCase("false")) || (str.equalsIgnoreCase("no"))
						|| (str.equalsIgnoreCase("off"))
						|| (str.equalsIgnoreCase("0"))) {
					result = false;
				}
			} catch (JSONException localJSONException) {
				localJSONException.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Returns zero both for an absent key and for an unreadable value, so callers cannot tell
	 * either case from a stored 0.
	 */
	public static double getDouble(JSONObject json, String key) {
		double d = 0.0;
		if (json != null) {
			try {
				if ((!key.equals("")) && (json.has(key))) {
					return json.getDouble(key);
				}
			} catch (Exception localException) {
			}
		}
		return d;
	}

	/**
	 * Reads the value as a double and narrows it to float, so the result is the nearest float to
	 * the stored number.
	 */
	public static float getFloat(JSONObject json, String key) {
		float f = 0;
		if (json != null) {
			try {
				if ((!key.equals("")) && (json.has(key))) {
					return (float) json.getDouble(key);
				}
			} catch (Exception localException) {
			}
		}
		return f;
	}

	public static int getInt(JSONObject json, String key) {
		int i = 0;
		if (json != null) {
			try {
				if ((!key.equals("")) && (json.has(key))) {
					return json.getInt(key);
				}
			} catch (Exception localException) {
			}
		}
		return i;
	}

	/**
	 * Returns a boxed Long holding 0, never null, when the key is absent or the read fails.
	 */
	public static Long getLong(JSONObject json, String key) {
		try {
			if ((json != null) && (!key.equals(""))) {
				if (json.has(key)) {
					return (long) json.getLong(key);
				} else {
					return (long) 0;
				}
			}
		} catch (Exception localException) {
		}
		return (long) 0;
	}

	/**
	 * Unlike the scalar getters, returns null when the key is absent or the value is not an
	 * object.
	 */
	public static JSONObject getJsonObject(JSONObject json, String key) {
		JSONObject subjson = null;
		if (json != null) {
			try {
				if ((!key.equals("")) && (json.has(key))) {
					return json.getJSONObject(key);
				}
			} catch (Exception localException) {
			}
		}
		return subjson;
	}

	/**
	 * An empty string stands in for an absent or unreadable value.
	 */
	public static String getString(JSONObject json, String key) {
		String str = "";
		if (json != null) {
			try {
				if ((!key.equals("")) && (json.has(key))) {
					return json.getString(key);
				}
			} catch (Exception localException) {
			}
		}
		return str;
	}

	/**
	 * Returns null, after printing the trace, for an out-of-range index, an element that is not an
	 * object, or a null array.
	 */
	public static JSONObject getJsonObjectAt(JSONArray array, int index) {
		JSONObject json = null;
		try {
			json = array.getJSONObject(index);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Copies a JSONArray element by element. Any other stored value goes through an unchecked
	 * cast, and a value that is not an ArrayList throws ClassCastException, which is caught here
	 * to give an empty list.
	 */
	public static ArrayList<Object> getObjectList(JSONObject json, String key) {
		try {
			if ((json != null) && (!key.equals(""))) {
				if (json.has(key)) {
					Object value = json.get(key);
					if (value instanceof JSONArray) {
						JSONArray array = (JSONArray) value;
						ArrayList<Object> list = new ArrayList<Object>();
						for (int i = 0; i < array.length(); i++) {
							list.add(array.get(i));
						}
						return list;
					}
					return (ArrayList<Object>) value;
				} else {
					return new ArrayList<Object>();
				}
			} else {
				return new ArrayList<Object>();
			}
		} catch (Exception localException) {
		}
		return new ArrayList<Object>();
	}

	public static String getStringOrDefault(JSONObject json, String key,
			String valuestr) {
		try {
			if ((json != null) && (!key.equals("")))
				if (json.has(key)) {
					return json.getString(key);
				}
		} catch (Exception localException) {
		}
		return valuestr;
	}

	/**
	 * Same shape as getObjectList, but each array element is read through getString.
	 */
	public static ArrayList<String> getStringList(JSONObject json, String key) {
		try {
			if ((json != null) && (!key.equals(""))) {
				if (json.has(key)) {
					Object value = json.get(key);
					if (value instanceof JSONArray) {
						JSONArray array = (JSONArray) value;
						ArrayList<String> list = new ArrayList<String>();
						for (int i = 0; i < array.length(); i++) {
							list.add(array.getString(i));
						}
						return list;
					}
					return (ArrayList<String>) value;
				} else {
					return new ArrayList<String>();
				}
			} else {
				return new ArrayList<String>();
			}
		} catch (Exception localException) {
		}
		return new ArrayList<String>();
	}

	public static void logJson(final String tag, final int level,
			String logmsg) {
		String localTag = tag;
		String msg = logmsg;
		if (localTag == null) {
			localTag = DEFAULT_LOG_TAG;
		}
		if (msg == null) {
			msg = "";
		}
		// Stack frame 3 is the caller of this method
		String s = Thread.currentThread().getStackTrace()[3].getClassName();
		// lastIndexOf returns -1 for a class in the default package, so start becomes 0 and the
		// whole name is kept.
		int start = s.lastIndexOf(".") + 1;
		s = "("
				+ s.substring(start)
				+ ":"
				+ java.lang.Thread.currentThread().getStackTrace()[3]
						.getLineNumber() + ") : " + msg;
		Log.println(level, localTag, s);
	}

	/**
	 * Returns null when the file is missing or when reading or parsing fails. The bytes are
	 * decoded with the platform default charset before parsing.
	 */
	public static JSONObject readJsonFile(String fileName) {
		File jsonFile = new File(fileName);
		JSONObject content = null;
		if (jsonFile.exists()) {
			FileInputStream fin = null;
			try {
				fin = new FileInputStream(jsonFile);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024 * 4];
				int len = -1;
				while ((len = fin.read(buffer)) != -1) {
					bytes.write(buffer, 0, len);
				}
				String reuslt_json_str = bytes.toString();
				content = new JSONObject(reuslt_json_str);
			} catch (Exception e) {
				// The failure is logged as a fixed message prefix followed by the exception text,
				// and finally closes the stream in every case.
				String exception = e.toString();
				String rm = "\u89e3\u6790\u5185\u90e8json\u51fa\u9519: " + exception;
				if (LOG_ENABLED) {
					Log.e(DEFAULT_LOG_TAG, rm, e);
				}
			} finally {
				if (fin != null) {
					try {
						fin.close();
					} catch (Exception closeException) {
					}
				}
			}
		}
		return content;
	}
}
