package com.iqiyi.qilin.trans.common;

import android.content.Context;

import com.iqiyi.qilin.trans.storage.PrefsStore;
import com.iqiyi.qilin.trans.util.DeviceInfo;
import com.iqiyi.qilin.trans.util.TransUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class SdkConfig {
    public static Context appContext;
    private static String appId = null;
    private static JSONObject remoteConfig = null;
    private static String channel;    // channel
    private static String appKey;     // appkey
    private static String serverHost = "";
    private static String sessionId;  // session id
    private static String userLabel;  // "u"."ul" of the cloud config: the conversion address

    private static int maxCacheCount = -1;
    private static JSONArray eventList;
    private static String sdkToken;
    private static int foregroundIntervalSec = 0;
    private static int backgroundIntervalSec = 0;
    private static int uploadMinIntervalSec = 0;
    private static boolean fileLogEnabledFlag = false;
    private static int logFileLimitKb = -1;
    private static int retryCount = 1;
    public static long lastSyncTime = 0;
    public static boolean trackingEnabled = false;

    public SdkConfig() {
        appId = null;
        remoteConfig = null;
    }

    public static String getAppId() {
        return appId;
    }

    public static JSONObject getRemoteConfig() {
        return remoteConfig;
    }

    public static String getChannel() {
        return channel;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static String getServerHost() {
        return serverHost;
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static String getUserLabel() {
        return userLabel;
    }

    public static int getMaxCacheCount() {
        return maxCacheCount;
    }

    public static JSONArray getEventList() {
        return eventList;
    }

    public static String getSdkToken() {
        return sdkToken;
    }

    public static int getForegroundIntervalSec() {
        return foregroundIntervalSec;
    }

    public static int getBackgroundIntervalSec() {
        return backgroundIntervalSec;
    }

    public static int getUploadMinIntervalSec() {
        return uploadMinIntervalSec;
    }

    static boolean isFileLogEnabled() {
        return fileLogEnabledFlag;
    }

    static int getLogFileLimitKb() {
        return logFileLimitKb;
    }

    public static int getRetryCount() {
        return retryCount;
    }

    public static void loadSettings() {
        lastSyncTime = PrefsStore.getInstance().getFirstInDay();
        trackingEnabled = PrefsStore.getInstance().isRetainSend();
        String oaid = PrefsStore.getInstance().getOaid();
        if (TransUtils.isValidDeviceId(oaid)) {
            DeviceInfo.setOaid(oaid);
        }
    }

    public void setAppId(String appId) {
        SdkConfig.appId = appId;
    }

    public void setRemoteConfig(JSONObject remoteConfig) {
        SdkConfig.remoteConfig = remoteConfig;
    }

    public void setChannel(String channel) {
        SdkConfig.channel = channel;
    }

    public void setAppKey(String appKey) {
        SdkConfig.appKey = appKey;
    }

    public void setServerHost(String serverHost) {
        SdkConfig.serverHost = serverHost;
    }

    public void setSessionId(String sessionId) {
        SdkConfig.sessionId = sessionId;
    }

    public void setUserLabel(String userLabel) {
        SdkConfig.userLabel = userLabel;
    }

    public void setMaxCacheCount(int maxCacheCount) {
        SdkConfig.maxCacheCount = maxCacheCount;
    }

    public void setEventList(JSONArray eventList) {
        SdkConfig.eventList = eventList;
    }

    public void setSdkToken(String sdkToken) {
        SdkConfig.sdkToken = sdkToken;
    }

    public void setForegroundIntervalSec(int foregroundIntervalSec) {
        SdkConfig.foregroundIntervalSec = foregroundIntervalSec;
    }

    public void setBackgroundIntervalSec(int backgroundIntervalSec) {
        SdkConfig.backgroundIntervalSec = backgroundIntervalSec;
    }

    public void setUploadMinIntervalSec(int uploadMinIntervalSec) {
        SdkConfig.uploadMinIntervalSec = uploadMinIntervalSec;
    }

    public void setFileLogEnabled(boolean fileLogEnabledFlag) {
        SdkConfig.fileLogEnabledFlag = fileLogEnabledFlag;
    }

    public void setLogFileLimitKb(int logFileLimitKb) {
        SdkConfig.logFileLimitKb = logFileLimitKb;
    }

    public void setRetryCount(int retryCount) {
        SdkConfig.retryCount = retryCount;
    }
}
