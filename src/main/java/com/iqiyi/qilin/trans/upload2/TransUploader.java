package com.iqiyi.qilin.trans.upload2;

import android.os.AsyncTask;

import com.iqiyi.qilin.trans.common.EventType;
import com.iqiyi.qilin.trans.common.Logger;
import com.iqiyi.qilin.trans.common.SdkConfig;
import com.iqiyi.qilin.trans.common.UrlConstants;
import com.iqiyi.qilin.trans.core.PingBackReporter;
import com.iqiyi.qilin.trans.crypto.Signer;
import com.iqiyi.qilin.trans.storage.PrefsStore;
import com.iqiyi.qilin.trans.pingback.EventListener;
import com.iqiyi.qilin.trans.pingback.TransUploadTask;
import com.iqiyi.qilin.trans.util.TransUtils;

import org.json.JSONObject;

public class TransUploader {
    private static volatile TransUploader instance = null;

    public static TransUploader getInstance() {
        if (instance == null) {
            synchronized (TransUploader.class) {
                if (instance == null)
                    instance = new TransUploader();
            }
        }
        return instance;
    }

    /**
     * Sends one conversion event. force becomes "1" or "0" as the first task argument. The
     * upload goes ahead unless the decrypted cloud config has "us" equal to 0, or the SDK's upload
     * switch is 0.
     */
    public synchronized void upload(final String evt, JSONObject json, boolean force) {
        String forceFlag = "0";
        if (force) {
            forceFlag = "1";
        }
        boolean transEnabled = true;
        // If reading, decrypting or parsing the config fails, the switch stays on.
        try {
            String cloudConf = PrefsStore.getInstance().getCloudConf();
            if (TransUtils.isNotEmpty(cloudConf)) {
                JSONObject switchJson = new JSONObject(Signer.decrypt(cloudConf, SdkConfig.getAppId()));
                if (!(switchJson.has("us") && switchJson.getInt("us") == 0)) {
                    transEnabled = true;
                } else {
                    transEnabled = false;
                }
            } else {
                transEnabled = true;
            }
        } catch (Exception e) {
            Logger.error("get upload switch error");
        }
        // An upload switch of zero in SdkConfig turns uploads off whatever the cloud switch says.
        if (SdkConfig.getUploadSwitch() == 0) {
            transEnabled = false;
        }
        if (transEnabled) {
            TransUploadTask asyncTask = new TransUploadTask(new EventListener() {
                @Override
                public void onTransResult(String errorCode, String errorReason, String response, String event, String requestId, String sessionId) {
                    PingBackReporter.getInstance().uploadTrans(EventType.TRANS_TYPE_EVENT, errorCode, errorReason, response, event, requestId, sessionId);
                }
            });
            String url = UrlConstants.conversionUrl;
            try {
                // The config is decrypted again here. "u" then "ul" overrides the default
                // conversion URL, and any failure keeps the default.
                String cloudConf = PrefsStore.getInstance().getCloudConf();
                if (TransUtils.isNotEmpty(cloudConf)) {
                    JSONObject confJson = new JSONObject(Signer.decrypt(cloudConf, SdkConfig.getAppId()));
                    if (confJson.has("u")) {
                        JSONObject uConf = confJson.getJSONObject("u");
                        if (uConf.has("ul")) {
                            url = uConf.getString("ul");
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error("get upload domain error");
            }
            // An override that is present but empty also falls back to the default URL.
            if (!TransUtils.isNotEmpty(url)) {
                url = UrlConstants.conversionUrl;
            }
            String uploadUrl = SdkConfig.getUploadUrl();
            // An upload address set in SdkConfig takes priority; without one, the URL above is used.
            if (!TransUtils.isNotEmpty(uploadUrl)) {
                uploadUrl = url;
            }
            JSONObject deviceParams = SdkConfig.getDeviceParams();
            if (!TransUtils.isJsonObjectNotEmpty(deviceParams)) {
                deviceParams = new JSONObject();
            }

            // Argument order is force flag, upload URL, event name, event JSON ("" when null), then
            // device params ("{}" when empty).
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, forceFlag, uploadUrl, evt, json == null ? "" : json.toString(), deviceParams.toString());
        } else {
            Logger.debug("upload trans is not allow by sdk");
        }
    }
}
