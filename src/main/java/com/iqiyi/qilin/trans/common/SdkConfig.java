/*
 * Holds the SDK's runtime settings in static fields shared by the whole process. The public static
 * getters read them. The setters are instance methods that still write the static fields, so any
 * SdkConfig object changes global state. Logger and AppUsageTracker read the interval, limit and
 * file-log values and treat zero or negative numbers as not set. loadSettings copies persisted
 * values from PrefsStore into this state.
 */
package com.iqiyi.qilin.trans.common;

import android.content.Context;

import com.iqiyi.qilin.trans.storage.PrefsStore;
import com.iqiyi.qilin.trans.util.DeviceInfo;
import com.iqiyi.qilin.trans.util.TransUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class SdkConfig {
    /**
     * Public and mutable; nothing in this class assigns it.
     */
    public static Context appContext;
    private static String appId = null;
    private static JSONObject deviceParams = null;
    private static String pingBackUrl;
    private static String pingBackContent;
    private static String sessionId = "";
    private static String logUploadUrl;  // log upload address, ahead of the cloud config
    private static String uploadUrl;  // "u"."ul" of the cloud config: the conversion address

    private static int uploadSwitch = -1;
    private static JSONArray blockList;
    private static String sdkToken;
    /**
     * In seconds; 0 means unset, and AppUsageTracker then falls back to the cloud config or its
     * own default. Example: 60 here makes the heartbeat period 60000 ms.
     */
    private static int foregroundIntervalSec = 0;
    private static int backgroundIntervalSec = 0;
    private static int uploadMinIntervalSec = 0;
    private static boolean fileLogEnabledFlag = false;
    /**
     * In kilobytes. Only positive values override Logger's size limit, so -1 keeps the default or
     * the cloud value.
     */
    private static int logFileLimitKb = -1;
    private static int pingSwitch = 1;
    /**
     * Public and writable from anywhere; loadSettings fills this field and retainSent from
     * PrefsStore.
     */
    public static long firstInDay = 0;
    public static boolean retainSent = false;

    /**
     * Creating an instance clears appId and deviceParams for the whole process, because both are
     * static.
     */
    public SdkConfig() {
        appId = null;
        deviceParams = null;
    }

    public static String getAppId() {
        return appId;
    }

    public static JSONObject getDeviceParams() {
        return deviceParams;
    }

    public static String getPingBackUrl() {
        return pingBackUrl;
    }

    public static String getPingBackContent() {
        return pingBackContent;
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static String getLogUploadUrl() {
        return logUploadUrl;
    }

    public static String getUploadUrl() {
        return uploadUrl;
    }

    public static int getUploadSwitch() {
        return uploadSwitch;
    }

    public static JSONArray getBlockList() {
        return blockList;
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

    /**
     * Package-private, so it is read inside this package, by Logger for example. Logger requires
     * it to be true before writing any log file.
     */
    static boolean isFileLogEnabled() {
        return fileLogEnabledFlag;
    }

    static int getLogFileLimitKb() {
        return logFileLimitKb;
    }

    public static int getPingSwitch() {
        return pingSwitch;
    }

    /**
     * Reads everything through PrefsStore.getInstance(). The stored oaid is passed to DeviceInfo
     * only when TransUtils judges it a valid device id; otherwise DeviceInfo is left unchanged.
     */
    public static void loadSettings() {
        firstInDay = PrefsStore.getInstance().getFirstInDay();
        retainSent = PrefsStore.getInstance().isRetainSend();
        String oaid = PrefsStore.getInstance().getOaid();
        if (TransUtils.isValidDeviceId(oaid)) {
            DeviceInfo.setOaid(oaid);
        }
    }

    public void setAppId(String appId) {
        SdkConfig.appId = appId;
    }

    public void setDeviceParams(JSONObject deviceParams) {
        SdkConfig.deviceParams = deviceParams;
    }

    public void setPingBackUrl(String pingBackUrl) {
        SdkConfig.pingBackUrl = pingBackUrl;
    }

    public void setPingBackContent(String pingBackContent) {
        SdkConfig.pingBackContent = pingBackContent;
    }

    public void setSessionId(String sessionId) {
        SdkConfig.sessionId = sessionId;
    }

    public void setLogUploadUrl(String logUploadUrl) {
        SdkConfig.logUploadUrl = logUploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        SdkConfig.uploadUrl = uploadUrl;
    }

    public void setUploadSwitch(int uploadSwitch) {
        SdkConfig.uploadSwitch = uploadSwitch;
    }

    public void setBlockList(JSONArray blockList) {
        SdkConfig.blockList = blockList;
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

    public void setPingSwitch(int pingSwitch) {
        SdkConfig.pingSwitch = pingSwitch;
    }
}
