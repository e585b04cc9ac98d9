/*
 * Builds one ping-back JSON payload and passes it, with SdkConfig's ping-back URL, to
 * EventReporter. The payload is parsed fresh from SdkConfig's ping-back content on each call. The
 * first entry of its "trans" array is then filled with the type marker, timestamp, request and
 * session ids, optional error fields and the stored ping-back penetrate value. uploadTrans returns
 * true once the payload is handed over and false when any step throws. It is synchronized, so
 * concurrent calls on the singleton run one at a time.
 */
package com.iqiyi.qilin.trans.core;

import com.iqiyi.qilin.trans.common.EventType;
import com.iqiyi.qilin.trans.common.Logger;
import com.iqiyi.qilin.trans.common.SdkConfig;
import com.iqiyi.qilin.trans.upload2.EventReporter;
import com.iqiyi.qilin.trans.storage.PrefsStore;
import com.iqiyi.qilin.trans.util.TransUtils;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class PingBackReporter {
    private static volatile PingBackReporter instance;

    public static PingBackReporter getInstance() {
        if (instance == null) {
            synchronized (PingBackReporter.class) {
                if (instance == null) {
                    instance = new PingBackReporter();
                }
            }
        }
        return instance;
    }

    public synchronized boolean uploadTrans(EventType transType, String error,
                                            String errorMessage, String response, String event,
                                            String requestId, String sessionId) {
        try {
            long nowMillis = TransUtils.getNowMillis();
            String pingBackUrl = SdkConfig.getPingBackUrl();
            JSONObject jsonObject = new JSONObject(SdkConfig.getPingBackContent());
            JSONArray jsonArray = new JSONArray();
            JSONObject transEntry = new JSONObject();
            if (!TransUtils.isJsonObjectNotEmpty(jsonObject)) {
                jsonObject = new JSONObject();
            } else {
                // transEntry is the object held inside the array, so later puts change the payload
                // itself. An empty "trans" array makes getJSONObject(0) throw, and the call then
                // returns false.
                if (jsonObject.has("trans")) {
                    jsonArray = jsonObject.getJSONArray("trans");
                    transEntry = jsonArray.getJSONObject(0);
                }
            }
            // An empty array here means transEntry was just created, so it is attached under
            // "trans".
            if (jsonArray.length() == 0) {
                jsonObject.put("trans", jsonArray.put(transEntry));
            }
            // the type's position in its enum decides which "t" entry is sent
            switch (transType.ordinal()) {
                // Ordinal 1 sets "t" to ["cc"], ordinal 2 sets ["ev"] plus the event and the
                // URL-encoded response, and any other ordinal leaves "t" as the template had it.
                // Reassigning jsonArray does not touch the "trans" array already in the payload.
                case 1:
                    jsonArray = new JSONArray("[]");
                    jsonArray.put("cc");
                    transEntry.put("t", jsonArray);
                    break;
                case 2:
                    jsonArray = new JSONArray("[]");
                    jsonArray.put("ev");
                    transEntry.put("t", jsonArray);
                    if (TransUtils.isNotEmpty(event)) {
                        transEntry.put("ev", event);
                    }
                    if (TransUtils.isNotEmpty(response)) {
                        transEntry.put("x", URLEncoder.encode(response, "utf-8"));
                    }
                    break;
                default:
                    break;
            }
            String cloudConfPen = PrefsStore.getInstance().getPingBackPenetrate();
            if (TransUtils.isNotEmpty(cloudConfPen)) {
                transEntry.put("cpp", URLEncoder.encode(cloudConfPen, "utf-8"));
            }
            transEntry.put("rt", String.valueOf(nowMillis));
            transEntry.put("rid", requestId);
            transEntry.put("sid", sessionId);
            if (TransUtils.isNotEmpty(error)) {
                transEntry.put("ec", error);
            }
            if (TransUtils.isNotEmpty(errorMessage)) {
                // The message is URL-encoded while "ec" is stored as given; both are added only
                // when non-empty.
                transEntry.put("em", URLEncoder.encode(errorMessage, "utf-8"));
            }
            EventReporter.getInstance().report(pingBackUrl, jsonObject);
            return true;
        } catch (Exception e) {
            Logger.errorWithCause("ping back uploadTrans error", e);
            return false;
        }
    }

}
