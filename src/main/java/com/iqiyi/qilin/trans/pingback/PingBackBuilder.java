/*
 * Assembles the device and app description sent with pingbacks as a JSONObject. buildPingBack
 * guards against a null Context and failures, and fillPingBack collects values from DeviceInfo,
 * AppInfo, SdkConfig and PrefsStore into top-level fields plus a one-element "trans" array.
 */
package com.iqiyi.qilin.trans.pingback;

import android.content.Context;

import com.iqiyi.qilin.trans.common.Logger;
import com.iqiyi.qilin.trans.common.SdkConfig;
import com.iqiyi.qilin.trans.storage.PrefsStore;
import com.iqiyi.qilin.trans.util.AppInfo;
import com.iqiyi.qilin.trans.util.DeviceInfo;
import com.iqiyi.qilin.trans.util.TransUtils;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class PingBackBuilder {


    /**
     * Never returns null: a null context gives an empty object, and an exception while filling is
     * logged and data is returned in place of the filled result.
     */
    public static JSONObject buildPingBack(Context context) {
        JSONObject data = new JSONObject();
        if (context == null) {
            return data;
        }
        try {
            return fillPingBack(context, data);
        } catch (Exception e) {
            Logger.error("generate ping back content failed");
        }
        return data;
    }


    private static JSONObject fillPingBack(Context context, JSONObject data) throws Exception {
        if (!TransUtils.isJsonObjectNotEmpty(data)) {
            data = new JSONObject();
        }
        data.put("av", "1.0.11");
        data.put("m", DeviceInfo.getMacAddress(context));
        // Absent identifiers are sent as empty strings rather than omitted, so the oaid and n keys
        // are present whenever filling gets this far.
        if (TransUtils.isNotEmpty(DeviceInfo.getOaid())) {
            data.put("oaid", TransUtils.nullToEmpty(DeviceInfo.getOaid()));
        } else {
            data.put("oaid", "");
        }
        data.put("nw", DeviceInfo.getNetworkType(context));
        data.put("mk", SdkConfig.getSdkToken());

        if (TransUtils.isNotEmpty(DeviceInfo.getImei(context))) {
            // The IMEI leaves the device only as its md5 digest.
            data.put("n", TransUtils.md5(DeviceInfo.getImei(context)));
        } else {
            data.put("n", "");
        }
        data.put("w", DeviceInfo.getAndroidId(context));
        // The array holds a single object with the app's identity; vc and dfp are added only for a
        // positive version code or a non-empty stored session id.
        JSONArray arr = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("qlid", SdkConfig.getAppId());
        jsonObject.put("vn", AppInfo.getVersionName(context));
        jsonObject.put("pn", AppInfo.getPackageName(context));
        jsonObject.put("mua", DeviceInfo.getDeviceModel());
        if (AppInfo.getVersionCode(context) > 0) {
            jsonObject.put("vc", String.valueOf(AppInfo.getVersionCode(context)));
        }
        String sessionId = PrefsStore.getInstance().getSessionId();
        if (TransUtils.isNotEmpty(sessionId)) {
            jsonObject.put("dfp", sessionId);
        }
        try {
            // A failure encoding the app name drops only the an field instead of aborting the
            // whole payload.
            jsonObject.put("an", URLEncoder.encode(AppInfo.getAppName(context), "utf-8"));
        } catch (Exception e) {
            Logger.errorWithCause("url encoder encode app name error", e);
        }
        arr.put(jsonObject);
        data.put("trans", arr);
        return data;
    }
}
