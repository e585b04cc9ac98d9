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
                                            String errorMessage, String logStream, String event,
                                            String requestId, String sessionId) {
        try {
            long nowMillis = TransUtils.getNowMillis();
            String pingBackUrl = SdkConfig.getPingBackUrl();
            JSONObject jsonObject = new JSONObject(SdkConfig.getPingBackContent());
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject1 = new JSONObject();
            if (!TransUtils.isJsonObjectNotEmpty(jsonObject)) {
                jsonObject = new JSONObject();
            } else {
                if (jsonObject.has("trans")) {
                    jsonArray = jsonObject.getJSONArray("trans");
                    jsonObject1 = jsonArray.getJSONObject(0);
                }
            }
            if (jsonArray.length() == 0) {
                jsonObject.put("trans", jsonArray.put(jsonObject1));
            }
            // the type's position in its enum decides which "t" entry is sent
            switch (transType.ordinal()) {
                case 1:
                    jsonArray = new JSONArray("[]");
                    jsonArray.put("cc");
                    jsonObject1.put("t", jsonArray);
                    break;
                case 2:
                    jsonArray = new JSONArray("[]");
                    jsonArray.put("ev");
                    jsonObject1.put("t", jsonArray);
                    if (TransUtils.isNotEmpty(event)) {
                        jsonObject1.put("ev", event);
                    }
                    if (TransUtils.isNotEmpty(logStream)) {
                        jsonObject1.put("x", URLEncoder.encode(logStream, "utf-8"));
                    }
                    break;
                default:
                    break;
            }
            String cloudConfPen = PrefsStore.getInstance().getPingBackPenetrate();
            if (TransUtils.isNotEmpty(cloudConfPen)) {
                jsonObject1.put("cpp", URLEncoder.encode(cloudConfPen, "utf-8"));
            }
            jsonObject1.put("rt", String.valueOf(nowMillis));
            jsonObject1.put("rid", requestId);
            jsonObject1.put("sid", sessionId);
            if (TransUtils.isNotEmpty(error)) {
                jsonObject1.put("ec", error);
            }
            if (TransUtils.isNotEmpty(errorMessage)) {
                jsonObject1.put("em", URLEncoder.encode(errorMessage, "utf-8"));
            }
            EventReporter.getInstance().report(pingBackUrl, jsonObject);
            return true;
        } catch (Exception e) {
            Logger.errorWithCause("ping back uploadTrans error", e);
            return false;
        }
    }

}
