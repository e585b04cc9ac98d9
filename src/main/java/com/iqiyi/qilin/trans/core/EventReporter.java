/*
 * Validates tracking events and hands them to TransUploader through a lazily created singleton.
 * track refuses events until TransManager reports it is initialized, checks the type and
 * parameters with TransUtils, and drops types on the block list. It then uploads and updates the
 * first-in day and the one-time retention state kept in SdkConfig and PrefsStore. reportColdStart
 * feeds start_app events back through track while AppUsageTracker reports the background state.
 * Both are synchronized on the single instance, so events are handled one at a time.
 */
package com.iqiyi.qilin.trans.core;

import com.iqiyi.qilin.trans.common.Logger;
import com.iqiyi.qilin.trans.common.SdkConfig;
import com.iqiyi.qilin.trans.lifecycle.AppUsageTracker;
import com.iqiyi.qilin.trans.storage.PrefsStore;
import com.iqiyi.qilin.trans.crypto.Signer;
import com.iqiyi.qilin.trans.upload2.TransUploader;
import com.iqiyi.qilin.trans.util.TransUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventReporter {
    private static volatile EventReporter instance;

    /**
     * Double-checked lazy creation; the volatile field keeps another thread from seeing a
     * half-built instance.
     */
    public static EventReporter getInstance() {
        if (instance == null) {
            synchronized (CloudConfFetcher.class) {
                if (instance == null) {
                    instance = new EventReporter();
                }
            }
        }
        return instance;
    }

    public synchronized boolean isReady() {

        return true;
    }

    /**
     * 上报追踪数据
     */
    public synchronized boolean track(String transType, JSONObject transParam, boolean force) {
        if (!TransManager.getInstance().isInitialized()) {
            Logger.error("QiLinTrans SDK 数据上报失败，SDK未被初始化");
            return false;
        }

        if (!TransUtils.checkTransType(transType)) {
            Logger.error("QiLinTrans SDK 数据上报失败，transType命名不符合规范");
            return false;
        }
        // A null transParam becomes an empty object and skips the parameter check.
        if (transParam == null) {
            transParam = new JSONObject();
        } else if (!TransUtils.checkTransParam(transParam)) {
            Logger.error("QiLinTrans SDK 数据上报失败，transParam不符合规范");
            return false;
        }

        // The block list is "ebl" from the cached cloud config. SdkConfig.getBlockList() replaces
        // it when that list is non-empty. The check runs in finally, so the in-memory list still
        // applies when the cache cannot be read. A blocked type returns false without uploading.
        boolean inBlackList = false;
        // Starts empty, so with no cached config and no SdkConfig list nothing is blocked.
        JSONArray json = new JSONArray();
        try {
            String jsonStr = PrefsStore.getInstance().getCloudConf();
            if (TransUtils.isNotEmpty(jsonStr)) {
                jsonStr = Signer.decrypt(jsonStr, SdkConfig.getAppId());
                JSONObject jsonObject = new JSONObject(jsonStr);
                if (jsonObject.has("ebl")) {
                    json = jsonObject.getJSONArray("ebl");
                }
            }
        } catch (Exception e) {
            Logger.error("get shared preference url error");
        } finally {
            if (TransUtils.isJsonArrayNotEmpty(SdkConfig.getBlockList())) {
                json = SdkConfig.getBlockList();
            }
            try {
                for (int i = 0; i < json.length(); i++) {
                    if (json.getString(i).equals(transType)) {
                        inBlackList = true;
                        break;
                    }
                }
            } catch (Exception e) {
                Logger.error("get JSONArray error");
            }
        }
        if (inBlackList) {
            Logger.error("QiLinTrans SDK 当前TransType = " + transType + "由云端规避不可用");
            return false;
        }

        // The upload comes before the day bookkeeping, so the event itself is sent even on the
        // call that sets the first-in day.
        TransUploader.getInstance().upload(transType, transParam, force);

        // Only the first active_app stores the current day as the first-in day. A firstInDay of
        // 0 means it is not yet set.
        if ("active_app".equals(transType)) {
            if (SdkConfig.firstInDay == 0L) {
                SdkConfig.firstInDay = TransUtils.getCurrentDay();
                PrefsStore.getInstance().setFirstInDay(SdkConfig.firstInDay);
            }
        } else if ("start_app".equals(transType) || "duration".equals(transType)) {
            // For a firstInDay of 100, a start_app or duration on day 101 gives a difference of 1
            // and uploads "retained"; once retainSent is true, also stored in PrefsStore, this
            // branch does not send it again.
            if (!SdkConfig.retainSent && TransUtils.getCurrentDay() - SdkConfig.firstInDay == 1) {
                TransUploader.getInstance().upload("retained", new JSONObject(), false);
                SdkConfig.retainSent = true;
                PrefsStore.getInstance().setRetainSend(true);
            }
        }

        return true;
    }

    /**
     * Only in the background state does this track a non-forced start_app marked cold_start 0,
     * stamp the last upload time, and return the result of a second, forced start_app with empty
     * params. Otherwise, or if an exception is thrown, it returns true.
     */
    public synchronized boolean reportColdStart() {
        if (AppUsageTracker.isInBackground()) {
            try {
                JSONObject param = new JSONObject();
                param.put("cold_start", "0");
                EventReporter.getInstance().track("start_app", param, false);
                AppUsageTracker.setLastUploadTime(System.currentTimeMillis());
                return EventReporter.getInstance().track("start_app", new JSONObject(), true);
            } catch (Exception e) {
                return true;
            }
        }
        return true;
    }
}
