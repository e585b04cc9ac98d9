/*
 * Tracks foreground and background transitions through activity lifecycle callbacks and turns them
 * into reports. Returning from the background may send a "start_app" event and starts a UsageTimer
 * for periodic duration events. Going to the background stops that timer and, once enough
 * foreground time has built up, sends a closing duration event for the unreported time. It may
 * also start a log-file upload. The foreground total, last upload time and background flag are
 * static, so all instances share them. Intervals come from SdkConfig first, then the stored cloud
 * config, then built-in defaults.
 */
package com.iqiyi.qilin.trans.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Bundle;

import com.iqiyi.qilin.trans.TransType;
import com.iqiyi.qilin.trans.common.Logger;
import com.iqiyi.qilin.trans.common.SdkConfig;
import com.iqiyi.qilin.trans.core.EventReporter;
import com.iqiyi.qilin.trans.crypto.Signer;
import com.iqiyi.qilin.trans.upload.LogUploadTask;
import com.iqiyi.qilin.trans.storage.PrefsStore;
import com.iqiyi.qilin.trans.util.TransUtils;

import org.json.JSONObject;

public class AppUsageTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Sum of all finished foreground sessions in ms. Each new timer starts from this value, so its
     * totals keep growing across sessions.
     */
    private static long totalForegroundMs = 0;
    private static long backgroundIntervalMs = 0;
    private static long lastUploadTime = 0;
    private static boolean logUploadEnabled = false;
    private static boolean inBackground = false;
    private long foregroundStartMs = 0;
    private long foregroundAccumMs = 0;
    /**
     * Package-private so LogUploadCallback can reset it after a successful upload. It grows by
     * each session's foreground length on every move to the background.
     */
    long backgroundAccumMs = 0;
    private UsageTimer usageTimer = null;

    public AppUsageTracker() {

    }

    /**
     * Decrypts the stored cloud config with the app id and returns its "hbi" value times 1000.
     * Returns -1 when the config is empty, lacks the key, or fails to decrypt or parse.
     */
    private static int getHeartbeatIntervalMs() {
        int heartbeat = -1;
        try {
            String cloudConf = PrefsStore.getInstance().getCloudConf();
            if (TransUtils.isNotEmpty(cloudConf)) {
                String res = Signer.decrypt(cloudConf, SdkConfig.getAppId());
                JSONObject config = new JSONObject(res);
                if (!config.has("hbi")) {
                    return heartbeat;
                }
                heartbeat = config.getInt("hbi") * 1000;
                return heartbeat;
            }
        } catch (Exception ex) {
            Logger.error("get shared preference url error");
            return heartbeat;
        }
        return heartbeat;
    }

    private static int getBackgroundReportIntervalMs() {
        int interval = -1;
        try {
            String cloudConf = PrefsStore.getInstance().getCloudConf();
            if (TransUtils.isNotEmpty(cloudConf)) {
                String res = Signer.decrypt(cloudConf, SdkConfig.getAppId());
                JSONObject config = new JSONObject(res);
                if (!config.has("mbi")) {
                    return interval;
                }
                interval = config.getInt("mbi") * 1000;
                return interval;
            }
        } catch (Exception ex) {
            Logger.error("get shared preference url error");
            return interval;
        }
        return interval;
    }

    public static boolean isInBackground() {
        return inBackground;
    }

    public static void setLastUploadTime(long time) {
        lastUploadTime = time;
    }

    public void onEnterForeground() {
        long currentTime = System.currentTimeMillis();
        Logger.debug("app enter Foreground " + "isEnterBackground = " + inBackground + ", "
                + "uploadLastTime = " + lastUploadTime + ", curTime = " + currentTime);
        try {
            // A hot start is reported only when coming back from the background, and only if
            // nothing was sent before or at least 30 seconds have passed since lastUploadTime.
            // Example: a last upload at 100000 and now 125000 gives 25000, so no event is sent.
            if (inBackground && ((currentTime - lastUploadTime) >= 30000 || lastUploadTime == 0)) {
                JSONObject event = new JSONObject();
                event.put("cold_start", "0");
                EventReporter.getInstance().track("start_app", event, false);
                lastUploadTime = currentTime;
            }
        } catch (Exception ex) {
            Logger.error("report hot start error with parse json object");
        }
        // enter foreground
        int interval = 180 * 1000;
        // Period precedence: SdkConfig foreground seconds first, then a positive cloud "hbi", then
        // 180 seconds.
        if (getHeartbeatIntervalMs() > 0){
            interval = getHeartbeatIntervalMs();
        }
        if (SdkConfig.getForegroundIntervalSec() > 0) {
            interval = SdkConfig.getForegroundIntervalSec() * 1000;
        }
        this.foregroundStartMs = System.currentTimeMillis();
        // A new timer is created on each return to the foreground; the previous one was stopped
        // when the app went to the background.
        usageTimer = new UsageTimer(interval, this.foregroundStartMs, totalForegroundMs);
        usageTimer.start();
        inBackground = false;
        Logger.debug("App enter foreground");
    }

    public void setLogUploadEnabled(boolean enabled) {
        logUploadEnabled = enabled;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // inBackground starts false, so this path runs only after onActivityStopped has marked the
        // app as backgrounded.
        if (!TransUtils.isAppInBackground(activity) && inBackground) {
            onEnterForeground();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The flag check makes this block run once per move to the background, even when several
        // activities stop.
        if (TransUtils.isAppInBackground(activity) && !inBackground) {
            // enter background
            inBackground = true;
            // 统计前台时长
            if (this.foregroundAccumMs == 0) {
                this.foregroundAccumMs = System.currentTimeMillis() - this.foregroundStartMs;
            } else {
                this.foregroundAccumMs += (System.currentTimeMillis() - this.foregroundStartMs);
            }
            totalForegroundMs += (System.currentTimeMillis() - this.foregroundStartMs);

            if (this.usageTimer != null) {
                this.usageTimer.setStopped(true);
            }
            Logger.debug("App enter background");

            try {
                int intervalMs = 30000;
                int logUploadIntervalSec = 60;
                JSONObject jsonObject = new JSONObject();
                if (this.usageTimer != null) {
                    // The closing interval is the foreground time the timer has not reported yet.
                    // Example: a 100-second first session with a 180-second period ticks once at
                    // 30 seconds with total 30000, so interval_time is 100000 - 30000 = 70000.
                    // With no timer, the whole total is used.
                    backgroundIntervalMs = totalForegroundMs - this.usageTimer.getTotalMs();
                } else {
                    backgroundIntervalMs = totalForegroundMs;
                }
                jsonObject.put("interval_time", String.valueOf(backgroundIntervalMs));
                jsonObject.put("total_time", String.valueOf((int) totalForegroundMs));
                if (this.usageTimer != null) {
                    this.usageTimer.setTotalMs(0);
                }
                if (getBackgroundReportIntervalMs() > 0){
                    intervalMs = getBackgroundReportIntervalMs();
                }
                if (SdkConfig.getBackgroundIntervalSec() > 0) {
                    intervalMs = SdkConfig.getBackgroundIntervalSec() * 1000;
                }
                // The closing event is sent only once accumulated foreground time reaches the
                // threshold: SdkConfig background seconds first, then cloud "mbi", then 30
                // seconds. Shorter sessions keep adding up until the threshold is reached, and
                // sending resets the sum.
                if (this.foregroundAccumMs >= intervalMs) {
                    EventReporter.getInstance().track(TransType.QL_DURATION, jsonObject, false);
                    this.foregroundAccumMs = 0;
                }
                if (this.backgroundAccumMs == 0) {
                    this.backgroundAccumMs = System.currentTimeMillis() - this.foregroundStartMs;
                } else {
                    this.backgroundAccumMs += (System.currentTimeMillis() - this.foregroundStartMs);
                }

                // 日志文件上传
                if (getBackgroundReportIntervalMs() > 0) {
                    try {
                        String cloudConf = PrefsStore.getInstance().getCloudConf();
                        if (TransUtils.isNotEmpty(cloudConf)) {
                            String res = Signer.decrypt(cloudConf, SdkConfig.getAppId());
                            JSONObject config = new JSONObject(res);
                            if (config.has("uli")) {
                                logUploadIntervalSec = config.getInt("uli");
                            } else {
                                logUploadIntervalSec = -1;
                            }
                        } else {
                            logUploadIntervalSec = -1;
                        }
                    } catch (Exception ex) {
                        Logger.error("get shared preference min interval error");
                        logUploadIntervalSec = -1;
                    }
                }
                if (SdkConfig.getUploadMinIntervalSec() > 0) {
                    logUploadIntervalSec = SdkConfig.getUploadMinIntervalSec();
                }
                // The upload runs on the shared AsyncTask thread pool, and its callback clears
                // backgroundAccumMs on success.
                if(logUploadEnabled){
                    if (this.backgroundAccumMs >= logUploadIntervalSec * 1000) {
                        LogUploadTask task = new LogUploadTask(new LogUploadCallback(this));
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    }
                }
            } catch (Exception ex) {
                Logger.error("count use app time with json parsing error");
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
