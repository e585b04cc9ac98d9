/*
 * Builds the shared device and app parameter JSON once, in the constructor, from SdkConfig,
 * DeviceInfo, AppInfo and PrefsStore under short keys. getParams returns that same object, so any
 * key a caller adds changes it for every later reader. If a step throws, the error is logged and
 * the object keeps only the keys added before the failure.
 */
package com.iqiyi.qilin.trans.pingback;

import android.content.Context;
import android.os.Build;

import com.iqiyi.qilin.trans.common.Logger;
import com.iqiyi.qilin.trans.common.SdkConfig;
import com.iqiyi.qilin.trans.storage.PrefsStore;
import com.iqiyi.qilin.trans.util.AppInfo;
import com.iqiyi.qilin.trans.util.DeviceInfo;
import com.iqiyi.qilin.trans.util.TransUtils;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 设备与应用公共参数构造
 */
public class DeviceParams {

    /**
     * Written only by the constructor; getParams returns this instance itself.
     */
    private JSONObject params = new JSONObject();

    public DeviceParams(Context context) {
        try {
            params.put("a", SdkConfig.getAppId());
            params.put("cid", TransUtils.nullToEmpty(SdkConfig.getSdkToken()));
            // When there is an OAID it is stored, otherwise the key holds an empty string, so
            // "oaid" is present either way.
            if (TransUtils.isNotEmpty(DeviceInfo.getOaid())) {
                if (params.has("oaid")) params.remove("oaid");
                params.put("oaid", TransUtils.nullToEmpty(DeviceInfo.getOaid()));
            } else params.put("oaid", "");

            params.put("sid", TransUtils.nullToEmpty(SdkConfig.getSessionId()));
            params.put("ost", "a");
            params.put("aid", DeviceInfo.getAndroidId(context));
            params.put("idfa", "");
            params.put("idfv", "");
            params.put("pn", TransUtils.nullToEmpty(AppInfo.getPackageName(context)));

            // The IMEI is sent only as its TransUtils.md5 digest, and a missing IMEI becomes an
            // empty string.
            if (TransUtils.isNotEmpty(DeviceInfo.getImei(context))) {
                if (params.has("imei")) params.remove("imei");
                params.put("imei", TransUtils.md5(DeviceInfo.getImei(context)));
            } else params.put("imei", "");

            params.put("ecv", "1");
            params.put("mac", DeviceInfo.getMacAddress(context));
            params.put("osv", Build.VERSION.RELEASE);
            params.put("sv", "1.0.11");
            // URLEncoder.encode can throw here, which jumps to the catch and leaves every later
            // key unset.
            params.put("an", URLEncoder.encode(AppInfo.getAppName(context), "utf-8"));
            params.put("av", AppInfo.getVersionName(context));
            // A version code of zero or below is sent as an empty string, for example 0 gives ""
            // and 42 gives "42".
            params.put("ac", (AppInfo.getVersionCode(context) > 0 ? String.valueOf(AppInfo.getVersionCode(context)) : ""));
            params.put("m", DeviceInfo.getDeviceModel());
            params.put("net", DeviceInfo.getNetworkType(context));
            params.put("devid", PrefsStore.getInstance().getSessionId());
        } catch (Exception e) {
            Logger.errorWithCause("http content error: ", e);
        }
    }

    public JSONObject getParams() {
        return params;
    }
}
