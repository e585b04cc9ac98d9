/*
 * Static helpers for an event-reporting SDK that check event names and parameter objects before
 * reporting, build query-string pairs, hash strings to hex MD5 and read the clock and app state.
 * checkTransType and checkTransParam share namePattern, so event names and parameter keys follow
 * the same naming rule. getCurrentDay and isReportDayValid work together through
 * SdkConfig.firstInDay, comparing day counts in UTC+8 units. Validation failures are logged
 * through Logger and reported as false rather than thrown.
 */
package com.iqiyi.qilin.trans.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.iqiyi.qilin.trans.common.Logger;
import com.iqiyi.qilin.trans.common.SdkConfig;

public class TransUtils {

    /**
     * Accepts one letter followed by up to 254 letters, digits or underscores, so matching names
     * are 1 to 255 characters long.
     */
    private static final Pattern namePattern = Pattern.compile("^([a-zA-Z][a-zA-Z\\d_]{0,254})$", Pattern.CASE_INSENSITIVE);

    public static boolean isNotEmpty(String s) {
        return null != s && !s.equals("");
    }

    public static boolean isArrayNotEmpty(String[] array) {
        return array != null && array.length > 0;
    }

    public static boolean isJsonArrayNotEmpty(JSONArray array) {
        return array != null && array.length() > 0;
    }

    public static boolean isJsonObjectNotEmpty(JSONObject object) {
        return object != null && object.length() > 0;
    }

    /**
     * Uses Locale.US so numbers in log messages are formatted the same on every device locale.
     */
    private static String format(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    public static String md5(String content) {
        byte[] hash;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            hash = md.digest(content.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            Logger.errorWithCause("md5(): NoSuchAlgorithmException: ", e);
            // On failure the hash is empty, so the loop below produces no characters and md5
            // returns an empty string instead of throwing.
            hash = new byte[] {};
        } catch (UnsupportedEncodingException e) {
            Logger.errorWithCause("md5(): UnsupportedEncodingException: ", e);
            hash = new byte[] {};
        }
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        // Each byte becomes two hex characters, so a 16-byte MD5 digest gives a 32-character
        // lowercase string.
        char[] chars = new char[hash.length << 1];
        int k = 0;
        for (byte b : hash) {
            // The high nibble is masked and shifted down first. For example, byte 0x3c gives '3'
            // here and 'c' on the next line.
            chars[k++] = hexDigits[(b & 0xf0) >>> 4];
            chars[k++] = hexDigits[b & 0xf];
        }
        return new String(chars);
    }

    public static boolean checkTransType(final String transType) {
        if (!isNotEmpty(transType)) {
            Logger.error("QiLinTrans SDK 数据上报transType不能为空");
            return false;
        }
        if (!namePattern.matcher(transType).matches()) {
            Logger.error("QiLinTrans SDK 数据上报transType只能包含字母、数字或下划线，且必须以字母开头，最大长度为255");
            return false;
        }
        return true;
    }

    /**
     * Stops at the first bad key or value and returns false. An empty object passes.
     */
    public static boolean checkTransParam(final JSONObject jsonObject) {
        if (jsonObject.length() == 0) {
            return true;
        }
        Iterator<String> it = jsonObject.keys();
        while (it.hasNext()) {
            String key = it.next();
            if (!isNotEmpty(key)) {
                Logger.error("QiLinTrans SDK 数据上报transParam参数的key不能为空");
                return false;
            }
            if (!namePattern.matcher(key).matches()) {
                Logger.error("QiLinTrans SDK 数据上报transParam只能包含字母、数字或下划线，且必须以字母开头，最大长度为255");
                return false;
            }

            try {
                Object value = jsonObject.get(key);
                // 检查类型，不支持的类型直接校验失败
                if ((!(value instanceof String))
                        && (!(value instanceof Number))
                        && (!(value instanceof Boolean))
                        && (!(value instanceof JSONArray))
                        && (!(value instanceof JSONObject))
                        ) {
                    Logger.error(format("QiLinTrans SDK 数据上报transParam只能为String、Number、Boolean、JSONArray、JSONObject。key=%s,value=%s", key, value.toString()));
                    return false;
                }
                // An array may hold only String, Number or Boolean items, and all of them must be
                // in the same category as the first item. For example, [1, 2.5] passes, [1, "a"]
                // fails, and an empty array passes.
                if (value instanceof JSONArray) {
                    JSONArray arr = (JSONArray) value;
                    // JSONArray中不能嵌套JSONArray
                    for (int i = 0; i < arr.length(); ++i) {
                        Object item = arr.get(i);
                        if ((!(item instanceof String))
                                && (!(item instanceof Number))
                                && (!(item instanceof Boolean))
                                ) {
                            Logger.error(format("QiLinTrans SDK 数据上报transParam参数中某个元素为JSONArray，则JSONArray中每个元素必须是String、Number、Boolean。key=%s,value=%s", key, value.toString()));
                            return false;
                        }
                    }
                    // JSONArray的元素类型必须相同，不过这里只检查String、Number、Boolean
                    if (arr.length() > 1) {
                        Object first = arr.get(0);
                        for (int i = 1; i < arr.length(); ++i) {
                            Object item = arr.get(i);
                            if ((item instanceof String && first instanceof String)
                                    || (item instanceof Number && first instanceof Number)
                                    || (item instanceof Boolean && first instanceof Boolean)
                                    ) {
                                // 类型一致
                            } else {
                                Logger.error("QiLinTrans SDK 数据上报transParam参数中国呢某个元素为JSONArray，则JSONArray中元素类型必须相同");
                                return false;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                Logger.error(format("UnException trans param key = '%s'", e));
                return false;
            }

        }
        return true;
    }

    /**
     * Returns milliseconds since the Unix epoch.
     */
    public static long getNowMillis() {
        return new java.util.Date().getTime();
    }

    /**
     * return like this: "&userId=abcdefg"
     */
    public static String buildQueryPair(String key, String value) {
        // Returns an empty string when either part is null or empty, so callers can concatenate
        // the results without adding stray separators. The value is not URL-encoded.
        if (isNotEmpty(key) && isNotEmpty(value)) {
            return "&" + key + "=" + value;
        }
        return "";
    }

    public static JSONObject toJsonObject(String value) throws JSONException {
        // A null input gives an empty object, while malformed text still throws JSONException.
        if (value == null) {
            return new JSONObject();
        } else {
            return new JSONObject(value);
        }
    }

    /**
     * Reads the value of each public field of the object's class and collects their string forms
     * in a set. It then reports whether value is one of them.
     */
    public static boolean hasFieldValue(String value, Object object) {
        boolean exists = true;
        try {
            Field[] fields = object.getClass().getFields();
            Set<String> values = new TreeSet<>();
            for (Field field : fields) {
                Field declareField = object.getClass().getField(field.getName());
                values.add(declareField.get(object.getClass()).toString());
            }

            exists = values.contains(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return exists;
    }

    public static String nullToEmpty(String str) {
        if (str == null) {
            return "";
        }
        return str;
    }


    /**
     * 北京时间（UTC+8）下的天数。
     */
    public static long getCurrentDay() {
        // Converts milliseconds to whole seconds, then to whole hours since the epoch. Adding 8
        // hours before dividing by 24 counts days in UTC+8. For example, 1,000,000,000 s is
        // 277,777 h; adding 8 gives 277,785 h, and 277,785 / 24 = 11,574 days.
        long now = System.currentTimeMillis() / 1000;
        long today = now / 3600 + 8;
        today /= 24;
        return today;
    }

    public static boolean isAppInBackground(Context context) {
        boolean isInBackground = false;

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Asks for only the single most recent task, whose top activity is the foreground one.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);

        // If no task is returned, the app is treated as being in the foreground.
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;

            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                isInBackground = true;
                // The top packageName is not your packageName
                // This app is not top app, it running in background.

            }
        }
        return isInBackground;

    }

    /**
     * Rejects null or empty ids and the literal all-zero UUID string. Any other string is accepted
     * without a format check.
     */
    public static boolean isValidDeviceId(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return false;
        }
        if ("00000000-0000-0000-0000-000000000000".equals(deviceId)) {
            return false;
        }
        return true;
    }


    /**
     * Zero means no first-in day has been recorded yet. Otherwise firstInDay is compared to
     * getCurrentDay(), so it must hold a day count in the same UTC+8 units.
     */
    public static boolean isReportDayValid() {
        // Reporting stays valid only on the recorded first day. Once getCurrentDay() moves past
        // it, this returns false.
        if (SdkConfig.firstInDay == 0) {
            return true;
        }

        if (getCurrentDay() == SdkConfig.firstInDay) {
            return true;
        }
        return false;
    }

    public static boolean isValidIdentifier(String str) {
        // Requires the whole string to be 1 to 100 characters of ASCII letters, digits, hyphen or
        // underscore.
        return Pattern.matches("^[a-zA-Z0-9-_]{1,100}$", str);
    }
}
