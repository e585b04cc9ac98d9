/*
 * Merges an event name and the extend JSON into targetObj, which is modified in place and
 * returned. Keys that TransUtils.hasFieldValue matches against a TransParam go in as "u_"+key,
 * URL-encoded. All other keys are gathered into one object that is URL-encoded under "u_extra",
 * and finally "p" is removed.
 */
package com.iqiyi.qilin.trans.pingback.config;

import com.iqiyi.qilin.trans.TransParam;
import com.iqiyi.qilin.trans.util.TransUtils;

import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * 事件参数拼装与URL编码
 */
public class ParamEncoder {

    public static JSONObject appendEncodedParams(String eventName, JSONObject extend, JSONObject targetObj) throws Exception {
        if (TransUtils.isNotEmpty(eventName)) targetObj.put("e", eventName);
        // An empty extend returns here, so in that case "p" is not removed.
        if (!TransUtils.isJsonObjectNotEmpty(extend)) return targetObj;

        Iterator<String> keys = extend.keys();
        JSONObject custom = new JSONObject();
        while (keys.hasNext()) {
            String key = keys.next();

            TransParam param = new TransParam();
            if (TransUtils.hasFieldValue(key, param)) {
                // For example, if "k" matches and its value is "a b", the result is "u_k" set to
                // "a+b".
                String value = extend.get(key).toString();
                targetObj.put("u_" + key, URLEncoder.encode(value, "utf-8"));
            } else {
                custom.put(key, extend.get(key).toString());
            }
        }

        // "u_extra" is written only when at least one key did not match a TransParam field.
        if (TransUtils.isJsonObjectNotEmpty(custom)) {
            targetObj.put("u_extra", URLEncoder.encode(custom.toString(), "utf-8"));
        }
        targetObj.remove("p");
        return targetObj;
    }
}
