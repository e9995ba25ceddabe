/*
 * Reads values out of org.json objects and arrays without letting lookup errors escape. Each
 * getter checks for a null object, an empty key or an absent key, and swallows the exception when
 * a stored value cannot be converted. In those cases it falls back to zero, an empty string or
 * collection, null, or a default the caller supplies. The getters are independent except that
 * getBoolean delegates to getBooleanWithDefault. printLog writes through android.util.Log with a
 * caller location prefix, gated by DEBUG, and readJsonFile loads a whole file into a JSONObject,
 * returning null on any failure.
 */
package com.library.localpush;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
    /**
     * Fallback tag for printLog when no subTag is given.
     */
    final static String LOG_TAG = "JSON_LOG";
    /**
     * Compile-time switch for printLog; while it is true every call is logged.
     */
    final static boolean DEBUG = true;

    /**
     * Throws for a null object or an empty key, and a null key throws NullPointerException from
     * equals instead; it does not check that the key is present.
     */
    public static void checkJsonKey(JSONObject jsonObject, String key) throws JSONException {
        if (jsonObject == null || key.equals("") ) {
            throw new JSONException("Empty JSON or key");
        }
    }

    public static boolean getBooleanWithDefault(JSONObject jsonObject, String key, boolean defaultValue)
    {
        // A missing key or null object yields the default, but a present value that matches none
        // of the words below yields false, not the default.
        if (jsonObject == null || !jsonObject.has(key)) return defaultValue;
        boolean isTrue = false;
        try {
            // getString coerces non-string values, so a JSON boolean true reads as "true" and a
            // number 1 as "1".
            String s = jsonObject.getString(key);
            // Case-insensitive match: "true", "yes", "on" or "1" give true, so "On" gives true and
            // "maybe" gives false; the &= lines below clear the flag for "false", "no", "off" and
            // "0".
            isTrue = s.equalsIgnoreCase("true");
            isTrue |= s.equalsIgnoreCase("yes");
            isTrue |= s.equalsIgnoreCase("on");
            isTrue |= s.equalsIgnoreCase("1");
            isTrue &= !s.equalsIgnoreCase("false");
            isTrue &= !s.equalsIgnoreCase("no");
            isTrue &= !s.equalsIgnoreCase("off");
            isTrue &= !s.equalsIgnoreCase("0");
        } catch (JSONException e) {
            // Reached when getString fails; the trace goes to standard error and the default is
            // returned.
            e.printStackTrace();
            return defaultValue;
        }

        return isTrue;
    }

    /**
     * Missing keys and null objects read as false.
     */
    public static boolean getBoolean(JSONObject jsonObject, String key)
    {
        return getBooleanWithDefault(jsonObject, key, false);
    }

    public static double getDoubleOrZero(JSONObject jsonObject, String key)
    {
        try {
            // A null key fails in equals with NullPointerException, which the catch below also
            // turns into 0.
            if (jsonObject == null || key.equals("")) return 0.0;
            if (jsonObject.has(key)) {
                // getDouble also parses numeric strings such as "2.5"; a non-numeric value throws
                // and is swallowed, giving 0.
                return jsonObject.getDouble(key);
            }
        }
        catch (Exception e) {}
        return 0;
    }

    /**
     * The float default is widened to double, so a default of 0.1f comes back as about
     * 0.10000000149, not exactly 0.1.
     */
    public static double getDoubleWithDefault(JSONObject jsonObject, String key, float defaultValue)
    {
        double d= defaultValue;
        try {
            if (jsonObject == null || key.equals("")) return d;
            if (jsonObject.has(key)) {
                d = jsonObject.getDouble(key);
            }
        }
        catch (Exception e) {}
        return d;
    }


    public static int getIntWithDefault(JSONObject jsonObject, String key, int defaultValue)
    {
        int i= defaultValue;
        try {
            if (jsonObject == null || key.equals("")) return i;
            if (jsonObject.has(key)) {
                // If getInt throws, i still holds the default because the assignment never
                // completes.
                i = jsonObject.getInt(key);
            }
        }
        catch (Exception e) {}
        return i;
    }

    public static float getFloatOrZero(JSONObject jsonObject, String key)
    {
        try {
            if (jsonObject == null || key.equals("")) return 0;
            if (jsonObject.has(key)) {
                // Read as a double and then narrowed to float, so large or very precise values
                // lose precision.
                return (float)jsonObject.getDouble(key);
            }
        }
        catch (Exception e) {}
        return 0;
    }

    public static int getIntOrZero(JSONObject jsonObject, String key)
    {
        try {
            if (jsonObject == null || key.equals("")) return 0;
            if (jsonObject.has(key)) {
                return jsonObject.getInt(key);
            }
        }
        catch (Exception e) {}
        return 0;
    }

    /**
     * Returns a boxed Long that is 0, not null, for a missing key, a null object or an
     * unconvertible value.
     */
    public static Long getLong(JSONObject jsonObject, String key)
    {
        try {
            if (jsonObject == null || key.equals("")) return 0L;
            if (jsonObject.has(key)) {
                return jsonObject.getLong(key);
            }
        }
        catch (Exception e) {}
        return 0L;
    }

    public static JSONObject getJSONObject(JSONObject jsonObject, String key)
    {
        try {
            if (jsonObject != null && !key.equals("")) {
                if (jsonObject.has(key)) {
                    // Returns null when the key is missing or its value is not an object, because
                    // getJSONObject throws and the catch falls through.
                    return  jsonObject.getJSONObject(key);
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static JSONArray getJSONArray(JSONObject jsonObject, String key)
    {
        try {
            if (jsonObject != null && !key.equals("")) {
                if (jsonObject.has(key)) {
                    return  jsonObject.getJSONArray(key);
                }
            }
        } catch (Exception e) {
        }
        // Unlike getJSONObject, a missing or non-array value gives a new empty array, so callers
        // can iterate without a null check.
        return new JSONArray();
    }

    public static JSONObject getJSONObjectAt(JSONArray jsonArray, int at)
    {
        JSONObject reval = null;
        try {
            // An index outside the array, a non-object element or a null array throws here, is
            // printed, and leaves reval null.
            reval =  jsonArray.getJSONObject(at);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return reval;
    }

    public static String getStringOrEmpty(JSONObject jsonObject, String key)
    {
        String reval = "";
        try {
            if (jsonObject != null && !key.equals("")) {
                if (jsonObject.has(key)) {
                    // getString coerces numbers and booleans to their text, so {"n": 5} gives "5".
                    return  jsonObject.getString(key);
                }
            }
        } catch (Exception e) {
        }
        return reval;
    }

    public static String getStringWithDefault(JSONObject jsonObject, String key, String defaultStr)
    {
        String reval = defaultStr;
        try {
            if (jsonObject != null && !key.equals("")) {
                if (jsonObject.has(key)) {
                    // Assigning into reval means a failing getString keeps defaultStr.
                    reval =  jsonObject.getString(key);
                }
            }
        } catch (Exception e) {
        }
        return reval;
    }

    public static ArrayList<Object> getList(JSONObject jsonObject, String key)
    {
        try {
            if (jsonObject != null && !key.equals("")) {
                if (jsonObject.has(key)) {
                    Object value = jsonObject.get(key);
                    // A non-array value is returned only if it is already an ArrayList; anything
                    // else, such as a string, fails the cast, and the catch returns an empty list.
                    if (!(value instanceof JSONArray)) return (ArrayList<Object>) value;
                    JSONArray array = (JSONArray) value;
                    ArrayList<Object> list = new ArrayList<>();
                    // Elements are copied as org.json returns them, so nested objects stay
                    // JSONObject or JSONArray instances.
                    for (int i = 0; i < array.length(); i++) list.add(array.get(i));
                    return list;
                }
            }
        } catch (Exception e) {
        }
        return new ArrayList<>();
    }

    public static ArrayList<String> getStringList(JSONObject jsonObject, String key)
    {
        try {
            if (jsonObject != null && !key.equals("")) {
                if (jsonObject.has(key)) {
                    Object value = jsonObject.get(key);
                    if (!(value instanceof JSONArray)) return (ArrayList<String>) value;
                    JSONArray array = (JSONArray) value;
                    ArrayList<String> list = new ArrayList<String>();
                    // getString converts each element to text, so [1, true] gives ["1", "true"].
                    for (int i = 0; i < array.length(); i++) list.add(array.getString(i));
                    return list;
                }
            }
        } catch (Exception e) {
        }
        return new ArrayList<String>();
    }

    public static ArrayList<Integer> getIntegerList(JSONObject jsonObject, String key)
    {
        try {
            if (jsonObject != null && !key.equals("")) {
                if (jsonObject.has(key)) {
                    Object value = jsonObject.get(key);
                    if (!(value instanceof JSONArray)) return (ArrayList<Integer>) value;
                    JSONArray array = (JSONArray) value;
                    ArrayList<Integer> list = new ArrayList<Integer>();
                    // getInt converts each element; if any element is not numeric, the whole call
                    // falls through to an empty list rather than a partial one.
                    for (int i = 0; i < array.length(); i++) list.add(array.getInt(i));
                    return list;
                }
            }
        } catch (Exception e) {
        }
        return new ArrayList<Integer>();
    }


    public static void printLog(String subTag, int logLevel, String logStr)
    {
        if (!DEBUG) return;

        String tag = LOG_TAG;

        // A non-null subTag replaces LOG_TAG entirely rather than being appended to it.
        if (subTag != null) tag = subTag;
        if (logStr == null) logStr = "";
        // Frame 3 of the current thread's stack trace lies above printLog, so the prefix names a
        // calling location rather than this method.
        String fileName = Thread.currentThread().getStackTrace()[3].getClassName();
        // Keeps only the simple class name: "a.b.Foo" becomes "Foo", giving a prefix like
        // "(Foo:42) : ".
        fileName = fileName.substring(fileName.lastIndexOf(".")+1);
        String funcName = "("+fileName+":"+ Thread.currentThread().getStackTrace()[3].getLineNumber()+") : ";

        // logLevel is passed straight to Log.println, so it must be one of the android.util.Log
        // priority constants such as Log.DEBUG.
        Log.println(logLevel, tag, funcName+ logStr);
    }


    public static JSONObject readJsonFile(String path) {
    /***
     * @descinput 文件路径
     */
        String jsonConfig = null;
        JSONObject jsonObject=null;
        File file = new File(path);
        // A missing file returns null without opening anything.
        if (!file.exists()) {
            return jsonObject;//reading file failed
        }
        // try-with-resources closes the stream on both the success path and the error path.
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();//io reading file
            byte[] b = new byte[4096];
            // Reads in 4096-byte chunks until read returns -1 at end of file.
            for (int n; (n = fileInputStream.read(b)) != -1;) {
                buffer.write(b, 0, n);
            }

            // Bytes are decoded with the platform default charset.
            jsonConfig = buffer.toString();
            jsonObject = new JSONObject(jsonConfig);

        }catch (Exception e){
            String str="解析内部json出错: " +e.toString();
            // Any read or parse failure, such as a file whose text is not a JSON object, returns
            // null.
            return jsonObject;
        }

        return jsonObject;
    }

}
