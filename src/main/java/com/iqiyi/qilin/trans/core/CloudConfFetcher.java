/*
 * Gathers app, device and session details into one query string, XOR-encodes it with a key cut
 * from the session id, and sends it as parameter "e" on a control URL through a CloudConfTask. The
 * control URL starts as UrlConstants.controlUrl. It is replaced by "u"."cc" from the cached cloud
 * config when that decrypts and parses, then by the PingBackConfig's own URL when one is set, so
 * later sources win. A non-empty result from the task is encrypted with the app id and stored
 * through PrefsStore, which is where the next fetch reads its cached control URL.
 */
package com.iqiyi.qilin.trans.core;

import android.content.Context;
import android.os.Build;

import com.iqiyi.qilin.trans.common.Logger;
import com.iqiyi.qilin.trans.common.SdkConfig;
import com.iqiyi.qilin.trans.common.UrlConstants;
import com.iqiyi.qilin.trans.pingback.CloudConfTask;
import com.iqiyi.qilin.trans.pingback.RequestConfig;
import com.iqiyi.qilin.trans.pingback.config.PingBackConfig;
import com.iqiyi.qilin.trans.pingback.config.XorEncoder;
import com.iqiyi.qilin.trans.crypto.Signer;
import com.iqiyi.qilin.trans.storage.PrefsStore;
import com.iqiyi.qilin.trans.util.AppInfo;
import com.iqiyi.qilin.trans.util.DeviceInfo;
import com.iqiyi.qilin.trans.util.TransUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

class CloudConfFetcher {
    /**
     * Volatile so a thread that skips the lock in getInstance sees a fully built instance.
     */
    private static volatile CloudConfFetcher instance;

    /**
     * Double-checked locking: the outer check avoids the lock once the instance exists, and the
     * inner one stops two threads that both saw null from each creating one.
     */
    static CloudConfFetcher getInstance() {
        if (instance == null) {
            synchronized (CloudConfFetcher.class) {
                if (instance == null) {
                    instance = new CloudConfFetcher();
                }
            }
        }
        return instance;
    }

    void fetchCloudConf(Context context, PingBackConfig pingBackConfig) {
        long nowMillis = System.currentTimeMillis();
        Random random = new Random();
        // nextInt(10000) yields 0 to 9999, and mixing it into the hash gives two calls in the same
        // millisecond different request ids.
        int randomNumber = random.nextInt(10000);
        // This id goes into the encoded params and onto the config, while the plain "rid" built
        // further down is a different hash: md5 of the session id plus the same timestamp, without
        // the random number.
        String requestId = TransUtils.md5(SdkConfig.getSessionId() + nowMillis + randomNumber);
        pingBackConfig.setRequestId(requestId);
        Map<String, String> params = new HashMap<>();
        params.put("a", SdkConfig.getAppId());
        params.put("rid", requestId);
        params.put("ost", "a");
        params.put("sid", SdkConfig.getSessionId());
        params.put("aid", DeviceInfo.getAndroidId(context));
        params.put("pn", AppInfo.getPackageName(context));
        // The IMEI is sent only as its MD5 hash. When it is absent, "imei" (like "oaid" below) is
        // set to "" and then dropped by the join loop.
        if (TransUtils.isNotEmpty(DeviceInfo.getImei(context))) {
            params.put("imei", TransUtils.md5(DeviceInfo.getImei(context)));
        } else {
            params.put("imei", "");
        }
        if (TransUtils.isNotEmpty(SdkConfig.getSdkToken())) {
            params.put("cid", SdkConfig.getSdkToken());
        }
        if (TransUtils.isNotEmpty(DeviceInfo.getOaid())) {
            params.put("oaid", DeviceInfo.getOaid());
        } else {
            params.put("oaid", "");
        }
        params.put("mac", DeviceInfo.getMacAddress(context));
        params.put("osv", Build.VERSION.RELEASE);
        params.put("sv", "1.0.11");
        try {
            // The app name is percent-encoded because values are joined raw into the query string;
            // if encoding throws, "an" is simply left out.
            params.put("an", URLEncoder.encode(AppInfo.getAppName(context), "utf-8"));
        } catch (Exception e) {
            Logger.errorWithCause("url encoder encode app name error", e);
        }
        params.put("av", AppInfo.getVersionName(context));
        // "ac" is added only for a positive version code.
        if (AppInfo.getVersionCode(context) > 0) {
            params.put("ac", String.valueOf(AppInfo.getVersionCode(context)));
        }
        params.put("m", DeviceInfo.getDeviceModel());
        params.put("net", DeviceInfo.getNetworkType(context));
        params.put("devid", PrefsStore.getInstance().getSessionId());
        params.put("cpc", PrefsStore.getInstance().getCloudConfPenetrate());
        params.put("ts", String.valueOf(nowMillis));
        params.put("ecv", "1");
        StringBuilder urlBuilder = new StringBuilder();
        // hasFirst marks that no pair has been written yet, so only the first kept pair lacks the
        // leading "&". For example a=1, rid=x and imei="" join to "a=1&rid=x", in whatever order
        // the HashMap iterates.
        boolean hasFirst = true;
        for (String key : params.keySet()) {
            if (TransUtils.isNotEmpty(params.get(key))) {
                if (hasFirst) {
                    urlBuilder.append(key + "=" + params.get(key));
                    hasFirst = false;
                } else {
                    urlBuilder.append("&" + key + "=" + params.get(key));
                }
            }
        }
        String paramString = urlBuilder.toString();
        String controlUrl = UrlConstants.controlUrl;
        // Any failure reading, decrypting or parsing the cached config is only logged, and the
        // control URL keeps its default.
        try {
            String cachedControlUrl = null;
            String encryptedCloudConf = PrefsStore.getInstance().getCloudConf();
            if (TransUtils.isNotEmpty(encryptedCloudConf)) {
                // The cached config is stored encrypted with the app id as key, the same key the
                // result callback uses when saving it.
                String cloudConf = Signer.decrypt(encryptedCloudConf, SdkConfig.getAppId());
                JSONObject jsonObject = new JSONObject(cloudConf);
                if (jsonObject.has("u")) {
                    JSONObject urls = jsonObject.getJSONObject("u");
                    if (urls.has("cc")) {
                        cachedControlUrl = urls.getString("cc");
                    }
                }
            }
            if (TransUtils.isNotEmpty(cachedControlUrl)) {
                controlUrl = cachedControlUrl;
            }
        } catch (Exception e) {
            Logger.error("get shared preference url error");
        }
        if (TransUtils.isNotEmpty(pingBackConfig.getCloudConfUrl())) {
            controlUrl = pingBackConfig.getCloudConfUrl();
        }
        // Ensures the URL ends in "?" so that "sid=" below directly starts the query.
        if (!controlUrl.endsWith("?")) {
            controlUrl = controlUrl + "?";
        }
        StringBuilder stringBuilder = new StringBuilder();
        String sessionId = SdkConfig.getSessionId();
        String reqId = SdkConfig.getSessionId() + nowMillis;
        reqId = TransUtils.md5(reqId);
        stringBuilder.append(controlUrl);
        stringBuilder.append("sid");
        stringBuilder.append("=");
        stringBuilder.append(sessionId);
        stringBuilder.append(TransUtils.buildQueryPair("rid", reqId));
        stringBuilder.append(TransUtils.buildQueryPair("ost", "a"));
        stringBuilder.append(TransUtils.buildQueryPair("sv", "1.0.11"));
        stringBuilder.append(TransUtils.buildQueryPair("ts", String.valueOf(nowMillis)));
        stringBuilder.append(TransUtils.buildQueryPair("ecv", "1"));
        String urlWithoutCryptoString = stringBuilder.toString();
        String requestUrl = null;
        try {
            // the last 20 characters of the session id serve as the key
            String sessionKey = sessionId.substring(sessionId.length() - 20);
            // With a 32-character session id the key is characters 12 to 31. An id shorter than 20
            // characters makes substring throw: the error is logged, requestUrl stays null and no
            // request is sent.
            requestUrl = urlWithoutCryptoString
                    + TransUtils.buildQueryPair("e", XorEncoder.xorEncode(paramString, sessionKey));
        } catch (Exception e) {
            Logger.error("cloud get url encrypt error");
        }
        if (TransUtils.isNotEmpty(requestUrl)) {
            final RequestConfig requestConfig = new RequestConfig();
            CloudConfTask cloudTask = new CloudConfTask(requestConfig, requestUrl, pingBackConfig, new CloudConfTask.ResultCallback() {
                @Override
                public void onResult(String result) {
                    try {
                        // An empty result keeps the previously stored config; a non-empty one is
                        // encrypted with the app id before storing, matching the decrypt step
                        // above.
                        if (TransUtils.isNotEmpty(result)) {
                            PrefsStore.getInstance().setCloudConf(Signer.encrypt(result, SdkConfig.getAppId()));
                        }
                    } catch (Exception e) {
                        Logger.error("save cloud conf error");
                    }
                }
            });
            cloudTask.execute();
        }
    }
}
