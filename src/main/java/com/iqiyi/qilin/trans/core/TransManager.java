/*
 * Performs one-time SDK initialization and then reports the app's activation or cold start. init
 * stores the application context, generates session and start ids, registers AppUsageTracker, and
 * enables debug logging when the cached cloud config asks for it. It also builds the shared
 * SdkConfig from a new PingBackConfig and the cached ping-back URL, and starts CloudConfFetcher.
 * Only after setting initialized does it send events through EventReporter: either active_app plus
 * a cold start via onAppActive, inline or delayed, or just the cold start. Repeat calls refresh a
 * few device values and return.
 */
package com.iqiyi.qilin.trans.core;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.iqiyi.qilin.trans.QiLinTrans;
import com.iqiyi.qilin.trans.TransParam;
import com.iqiyi.qilin.trans.common.Logger;
import com.iqiyi.qilin.trans.common.PermissionChecker;
import com.iqiyi.qilin.trans.common.SdkConfig;
import com.iqiyi.qilin.trans.common.UrlConstants;
import com.iqiyi.qilin.trans.lifecycle.AppUsageTracker;
import com.iqiyi.qilin.trans.storage.PrefsStore;
import com.iqiyi.qilin.trans.executor.AppExecutor;
import com.iqiyi.qilin.trans.util.DeviceInfo;
import com.iqiyi.qilin.trans.pingback.DeviceParams;
import com.iqiyi.qilin.trans.pingback.PingBackBuilder;
import com.iqiyi.qilin.trans.pingback.config.PingBackConfig;
import com.iqiyi.qilin.trans.crypto.Signer;
import com.iqiyi.qilin.trans.util.TransUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务管理类，负责初始化，以及记录和上报功能。
 *
 */
public class TransManager {
    private static volatile TransManager instance;
    /**
     * Set true near the end of the first init that passes the argument checks and never reset
     * here; EventReporter.track rejects events until it is true.
     */
    private static volatile boolean initialized = false;
    private static volatile PingBackConfig config;
    /**
     * Set only when an application context exists and the API level is at least 14; configureLog
     * checks it for null before use.
     */
    private static volatile AppUsageTracker lifecycleCallback;
    /**
     * Created by the first full init; onAppActive and the repeat-init branch check it for null.
     */
    private static volatile SdkConfig sdkConfig;

    /**
     * Double-checked lazy creation guarded by TransManager.class, with the volatile field
     * preventing a half-built instance from being seen.
     */
    public static TransManager getInstance() {
        if (instance == null) {
            synchronized (TransManager.class) {
                if (instance == null) {
                    instance = new TransManager();
                }
            }
        }
        return instance;
    }

    /**
     * Refreshes device parameters, rebuilds the ping-back content only when an IMEI is available,
     * then tracks active_app followed by a cold start. init calls it inline or after a 5 s delay.
     */
    private void onAppActive(Context context) {
        DeviceParams remote = new DeviceParams(context);
        if (sdkConfig != null) {
            sdkConfig.setDeviceParams(remote.getParams());
        }
        if (sdkConfig != null && TransUtils.isNotEmpty(DeviceInfo.getImei(context))) {
            sdkConfig.setPingBackContent(PingBackBuilder.buildPingBack(context).toString());
        }
        EventReporter.getInstance().track("active_app", new JSONObject(), false);
        reportColdStart();
    }

    /**
     * Marks the start as cold with cold_start 1, unlike the 0 that EventReporter.reportColdStart
     * sends, and stamps the last upload time after tracking.
     */
    private void reportColdStart() {
        JSONObject param = new JSONObject();
        try {
            param.put("cold_start", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        EventReporter.getInstance().track("start_app", param, false);
        AppUsageTracker.setLastUploadTime(System.currentTimeMillis());
    }

    /**
     * 初始化Trans SDK;
     *
     * @param context appId 必需参数
     */
    public synchronized void init(final Context context, String appId, String token, String oaid, QiLinTrans.IQiLinTransCallback callback) {

        // A null context or empty appId returns before any state is set, so a later valid call can
        // still initialize.
        if (context == null) {
            Logger.error("QiLinTrans SDK 初始化失败，context不能为null");
            return;
        }
        if (TextUtils.isEmpty(appId)) {
            Logger.error("QiLinTrans SDK 初始化失败, appId参数不能为空");
            return;
        }

        //获取获取必要设备信息
        DeviceInfo.init();

        // Falls back to the given context when it has no application context. The context and
        // PrefsStore are set on every call, before loadSettings and the repeat-call check.
        SdkConfig.appContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        PrefsStore.getInstance().setContext(SdkConfig.appContext);

        SdkConfig.loadSettings();

        // A repeat call only refreshes the file-log flag and re-reads device identifiers. Its
        // appId, token, oaid and callback are ignored.
        if (isInitialized()) {
            if (sdkConfig != null) {
                sdkConfig.setFileLogEnabled(DeviceInfo.hasWritePermission(SdkConfig.appContext));
            }

            DeviceInfo.getImei(SdkConfig.appContext);
            DeviceInfo.getAndroidId(SdkConfig.appContext);
            DeviceInfo.getMacAddress(SdkConfig.appContext);

            Logger.warn("QiLinTrans SDK 已经初始化完成，不需要再次初始化");
            return;
        }
        // The log callback is installed only on the first full init.
        Logger.setLogCallback(callback);

        TransUtils.isNotEmpty(PrefsStore.getInstance().getSessionId());
        // A fresh session id is generated on every first init, while a start id is generated only
        // when none is stored.
        PrefsStore.getInstance().generateSessionId();

        if (!TransUtils.isNotEmpty(PrefsStore.getInstance().getStartId())) {
            PrefsStore.getInstance().generateStartId();
        }

        //注册Activity生命周期回调
        if (SdkConfig.appContext != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            lifecycleCallback = new AppUsageTracker();
            ((Application) SdkConfig.appContext).registerActivityLifecycleCallbacks(lifecycleCallback);
            // Entering the foreground right after registration puts the tracker in its foreground
            // state without waiting for a lifecycle event.
            lifecycleCallback.onEnterForeground();
        }

        // A non-zero "d" in the cached cloud config turns on debug logging with file output. That
        // config is decrypted with appId. A missing, undecryptable or unparsable cache is
        // swallowed and leaves debug off.
        boolean debugEnabled = false;
        try {
            String jsonStr = PrefsStore.getInstance().getCloudConf();
            jsonStr = Signer.decrypt(jsonStr, appId);
            JSONObject jsonObject = new JSONObject(jsonStr);
            if (jsonObject.has("d")) {
                int debug = jsonObject.getInt("d");
                if (debug != 0) {
                    debugEnabled = true;
                }
            }
        } catch (Exception e) {
            Logger.error("get shared preference error");
        }
        if (debugEnabled) {
            // With needCL true, configureLog ignores the level and mirror arguments and forces
            // debug level with file logging.
            configureLog(TransParam.LogLevel.LOG_DEBUG, true, "", true);
        }

        //检测权限
        if (!PermissionChecker.hasRequiredPermissions(SdkConfig.appContext)) {
            Logger.warn("AndroidManifest.xml未包含QiLinTrans SDK所需的权限");
        }

        // The passed oaid is stored before the activation branch reads DeviceInfo.getOaid.
        DeviceInfo.updateOaid(oaid, SdkConfig.appContext);

        // 生成云控制
        config = new PingBackConfig();

        if (config != null) {
            sdkConfig = new SdkConfig();
            sdkConfig.setAppId(appId);
            sdkConfig.setSdkToken(token);
            sdkConfig.setFileLogEnabled(DeviceInfo.hasWritePermission(context));
            // The session id (SdkConfig.getSessionId(): the sid of every request and the seed of
            // every rid) is derived by md5 from the current millis, IMEI, appId and a
            // dashless random UUID. The UUID keeps it distinct even when the IMEI is empty.
            sdkConfig.setSessionId(TransUtils.md5(TransUtils.getNowMillis() + DeviceInfo.getImei(context) + appId + UUID.randomUUID().toString().replaceAll("-", "")));
            DeviceParams remote = new DeviceParams(context);
            sdkConfig.setDeviceParams(remote.getParams());
            // Ping-back URL precedence: the cached cloud value u.pb replaces
            // UrlConstants.pixelUrl, an empty result falls back to pixelUrl, and a non-empty
            // PingBackConfig URL overrides both; a cached pb plus a non-empty config URL ends as
            // the config URL.
            String url = UrlConstants.pixelUrl;
            try {
                String jsonStr = PrefsStore.getInstance().getCloudConf();
                if (TransUtils.isNotEmpty(jsonStr)) {
                    jsonStr = Signer.decrypt(jsonStr, SdkConfig.getAppId());
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    if (jsonObject.has("u")) {
                        jsonObject = jsonObject.getJSONObject("u");
                        if (jsonObject.has("pb")) {
                            url = jsonObject.getString("pb");
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error("get shared preference url error");
            }
            if (!TransUtils.isNotEmpty(url)) {
                url = UrlConstants.pixelUrl;
            }
            if (TransUtils.isNotEmpty(config.getPingBackUrl())) {
                url = config.getPingBackUrl();
            }
            sdkConfig.setPingBackUrl(url);
            sdkConfig.setPingBackContent(PingBackBuilder.buildPingBack(context).toString());
            // The remaining upload, switch, block-list, interval and log-size settings are copied
            // from PingBackConfig unchanged.
            sdkConfig.setUploadUrl(config.getUploadUrl());
            sdkConfig.setUploadSwitch(config.getUploadSwitch());
            sdkConfig.setBlockList(config.getBlockList());
            sdkConfig.setForegroundIntervalSec(config.getHeartbeatInterval());
            sdkConfig.setPingSwitch(config.getPingSwitch());
            sdkConfig.setBackgroundIntervalSec(config.getBackgroundInterval());
            sdkConfig.setUploadMinIntervalSec(config.getLogUploadInterval());
            sdkConfig.setLogFileLimitKb(config.getMaxLogSize());
        }

        // 获取云端配置
        CloudConfFetcher.getInstance().fetchCloudConf(context, config);

        // 设置SDK已经初始化
        initialized = true;
        try {
            // Activation runs only when no activate-app record is stored and TransUtils reports
            // the day valid; otherwise only a cold start is reported. initialized is already true
            // here, so track accepts these events.
            if (!TransUtils.isNotEmpty(PrefsStore.getInstance().getActivateApp()) && TransUtils.isReportDayValid()) {
                // 判断当前获取的OAID是否有效
                if (TransUtils.isValidDeviceId(DeviceInfo.getOaid())) {
                    // 有效直接激活
                    onAppActive(SdkConfig.appContext);
                } else {
                    // 无效延迟上报
                    AppExecutor.instance.executeDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Runs onAppActive after 5000 ms on AppExecutor whether or not the
                            // OAID has become valid by then.
                            onAppActive(SdkConfig.appContext);
                        }
                    }, 5 * 1000);
                }
            } else {
                reportColdStart();
            }
        } catch (Exception e) {
            // Exceptions from the activation checks are logged and do not undo initialization.
            Logger.error("report cold start error with parse json object");
        }

        Logger.debug("QiLinTrans SDK 初始化成功");
    }

    /**
     * 配置log属性
     *
     * @param level 日志等级
     */
    public synchronized void configureLog(TransParam.LogLevel level, boolean isSetMirror, String mirrorPath, boolean needCL) {
        // The needCL path reuses the log file name stored in PrefsStore, creating "qllog" plus a
        // yyyyMMddHHmmss timestamp and ".log" only when none is stored, so repeat calls point at
        // the same file under QiLinTrans on external storage.
        if (needCL) {
            Logger.setLogLevel(TransParam.LogLevel.LOG_DEBUG.value());
            Logger.setMirrorEnabled(true);
            Date curDate = new Date();
            String logFileName = null;
            if (!(TransUtils.isNotEmpty(PrefsStore.getInstance().getLogFileName()))) {
                SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmmss");
                logFileName = "qllog" + sf.format(curDate) + ".log";
                PrefsStore.getInstance().setLogFileName(logFileName);
            } else {
                logFileName = PrefsStore.getInstance().getLogFileName();
            }
            File dir = Environment.getExternalStorageDirectory();
            String logOutputFile = dir.getPath() + "/QiLinTrans/" + logFileName;
            Logger.setLogPath(logOutputFile);
            Logger.setFileLogEnabled(true);
            if (lifecycleCallback != null) {
                lifecycleCallback.setLogUploadEnabled(true);
            }
        } else {
            // 日志级别
            switch (level.ordinal()) {
                case 0:
                    Logger.setLogLevel(TransParam.LogLevel.LOG_NONE.value());
                    break;

                case 1:
                case 2:
                case 3:
                    Logger.setLogLevel(level.value());
                    Logger.setMirrorEnabled(isSetMirror);
                    Logger.setMirrorPath(mirrorPath);
                    break;

                default:
                    Logger.setLogLevel(TransParam.LogLevel.LOG_NONE.value());
                    Logger.setMirrorEnabled(isSetMirror);
                    Logger.setMirrorPath(mirrorPath);
                    break;
            }
        }
    }

    /**
     * Package-private; EventReporter.track reads it before every event.
     */
    boolean isInitialized() {
        return initialized;
    }

}
