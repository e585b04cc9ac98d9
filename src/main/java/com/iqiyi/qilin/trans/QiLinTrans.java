package com.iqiyi.qilin.trans;

import android.content.Context;

import com.iqiyi.qilin.trans.core.EventReporter;
import com.iqiyi.qilin.trans.core.TransManager;

import org.json.JSONObject;

public class QiLinTrans {

    public interface IQiLinTransCallback {
        void showInfo(String str);
    }

    /**
     * get sdk version
     * @return sdk version
     */
    public static String getSdkVersion() {
        return "1.0.11";
    }

    /**
     * initialize sdk
     *
     * @param context Context
     * @param appId appId
     * @param oaid oaid
     */
    public static void init(Context context, String appId, String token, String oaid) {
        init(context, appId, token, oaid, null);
    }

    /**
     * initialize sdk
     *
     * @param context Context
     * @param appId appId
     * @param oaid oaid
     */
    public static void init(Context context, String appId, String token, String oaid, IQiLinTransCallback qiLinLogCallback) {
        TransManager.getInstance().init(context, appId, token, oaid, qiLinLogCallback);
    }

    /**
     * configure debug log level
     *
     * @param logLevel TransParam.LogLevel
     */
    public static void setDebug(TransParam.LogLevel logLevel, boolean logConsole, String logPath) {
        TransManager.getInstance().configureLog(logLevel, logConsole, logPath, false);
    }

    /**
     * custom event upload
     */
    public static boolean uploadTrans(String eventName) {
        return uploadTrans(eventName, null);
    }

    /**
     * custom event upload
     */
    public static boolean uploadTrans(String eventName, JSONObject eventData) {
        return EventReporter.getInstance().track(eventName, eventData, true);
    }

    public static boolean onResume() {
        return EventReporter.getInstance().reportColdStart();
    }

    public static boolean onDestroy() {
        EventReporter.getInstance().isReady();
        return true;
    }

}
