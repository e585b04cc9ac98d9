/*
 * Two static helpers. getJsonValue returns a key's value from a JSON string as text, or "" when
 * the object is empty or lacks the key. xorEncode XORs each character with the key repeated
 * cyclically, then Base64-encodes the result without line breaks and URL-encodes it.
 */
package com.iqiyi.qilin.trans.pingback.config;

import android.util.Base64;

import com.iqiyi.qilin.trans.util.TransUtils;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 参数加密处理
 */
public class XorEncoder {

    public static String getJsonValue(String paramStr, String key) throws Exception {
        JSONObject object = TransUtils.toJsonObject(paramStr);
        if (TransUtils.isJsonObjectNotEmpty(object) && object.has(key)) return object.get(key).toString();
        return "";
    }

    /**
     * 属性字段异或加密
     */
    public static String xorEncode(String paramStr, String key) throws Exception {
        StringBuilder xor = new StringBuilder();
        String finalStr = "";

        // A null or empty key returns "" without encoding.
        if (!TransUtils.isNotEmpty(key)) return finalStr;

        int keyLength = key.length();
        char[] paramArray = paramStr.toCharArray();
        for (int i = 0; i < paramArray.length; i++) {
            // The key repeats cyclically; with a 3-character key, character 4 is XORed with
            // key.charAt(1).
            xor.append((char) (paramArray[i] ^ key.charAt(i % keyLength)));
        }
        finalStr += xor.toString();
        // getBytes() uses the default charset, which is UTF-8 on Android, so XOR results above
        // 0x7F become several bytes. URL-encoding then turns the Base64 characters "+", "/" and
        // "=" into %2B, %2F and %3D.
        return URLEncoder.encode(Base64.encodeToString(finalStr.getBytes(), Base64.NO_WRAP), "utf-8");
    }
}
