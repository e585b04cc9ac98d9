/*
 * Wraps SharedPreferences as a singleton key-value store for the SDK's ids, cached cloud config
 * and flags. setContext must run first: until a Context is set, every setter does nothing and
 * every getter returns "", 0 or false. Session ids live in one preference file, start ids in a
 * second, and all other values in a shared constants file. String setters skip empty input, so
 * they can never clear a stored value. Every write uses apply(), which updates the in-memory
 * preferences at once and writes to disk in the background.
 */
package com.iqiyi.qilin.trans.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.iqiyi.qilin.trans.common.Logger;
import com.iqiyi.qilin.trans.util.TransUtils;

import java.util.UUID;

public class PrefsStore {
    private static PrefsStore instance;

    /**
     * Every accessor depends on this; it is null until setContext is called.
     */
    private Context context;

    private PrefsStore() {
    }

    /**
     * Double-checked locking creates the single instance on first use.
     */
    public static PrefsStore getInstance() {
        if (instance == null) {
            synchronized (PrefsStore.class) {
                if (instance == null) {
                    instance = new PrefsStore();
                }
            }
        }
        return instance;
    }

    /**
     * Replaces any earlier Context; values already written stay in the preference files, not in
     * this object.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * The session id is created once and then kept across calls; with no Context, or with an id
     * already stored, nothing is written.
     */
    public void generateSessionId() {
        if (context == null) {
            return;
        }
        // a stored session id is kept, a new one is only created when none exists
        if (TransUtils.isNotEmpty(getSessionId())) {
            return;
        }
        SharedPreferences shared = context.getSharedPreferences(
                "com.iqiyi.qilin.trans.session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        // A random UUID is 36 characters, and dropping its four dashes leaves a 32-character hex
        // id.
        editor.putString("SessionId", UUID.randomUUID().toString().replaceAll("-", ""));
        // apply() makes the value visible to a following getSessionId right away, and
        // CloudConfFetcher sends that value as "devid".
        editor.apply();
        Logger.debug("generate session id success");
    }

    public String getSessionId() {
        if (context == null) {
            return "";
        }
        SharedPreferences shared = context.getSharedPreferences(
                "com.iqiyi.qilin.trans.session", Context.MODE_PRIVATE);
        return shared.getString("SessionId", "");
    }

    /**
     * Unlike the session id, the start id is replaced with a fresh UUID on every call.
     */
    public void generateStartId() {
        if (context == null) {
            return;
        }
        SharedPreferences shared = context.getSharedPreferences(
                "com.iqiyi.qilin.trans.deviceId", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("startId", UUID.randomUUID().toString().replaceAll("-", ""));
        editor.apply();
        Logger.debug("setStartId success");
    }

    public String getStartId() {
        if (context == null) {
            return "";
        }
        SharedPreferences shared = context.getSharedPreferences(
                "com.iqiyi.qilin.trans.deviceId", Context.MODE_PRIVATE);
        return shared.getString("startId", "");
    }

    /**
     * The string is stored as given; CloudConfFetcher passes the result already encrypted with the
     * app id.
     */
    public void setCloudConf(String cloudConf) {
        if (context == null) {
            return;
        }
        if (!TransUtils.isNotEmpty(cloudConf)) {
            return;
        }
        SharedPreferences shared = context.getSharedPreferences(
                "com.iqiyi.qilin.trans.constants", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("cloudConf", cloudConf);
        editor.apply();
        Logger.debug("setConstants cloudConf success");
    }

    /**
     * Returns "" when no config was stored, which CloudConfFetcher treats as having no cached
     * control URL.
     */
    public String getCloudConf() {
        if (context == null) {
            return "";
        }
        SharedPreferences shared = context.getSharedPreferences(
                "com.iqiyi.qilin.trans.constants", Context.MODE_PRIVATE);
        return shared.getString("cloudConf", "");
    }

    /**
     * The sdp and the log file name share the constants file with the cloud config, each under its
     * own key.
     */
    public void setSdp(String sdp) {
        if (context == null) {
            return;
        }
        if (!TransUtils.isNotEmpty(sdp)) {
            return;
        }
        SharedPreferences shared = context.getSharedPreferences(
                "com.iqiyi.qilin.trans.constants", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("sdp", sdp);
        editor.apply();
        Logger.debug("set engine sdp success");
    }

    public String getSdp() {
        if (context == null) {
            return "";
        }
        SharedPreferences shared = context.getSharedPreferences(
                "com.iqiyi.qilin.trans.constants", Context.MODE_PRIVATE);
        return shared.getString("sdp", "");
    }

    public void setLogFileName(String logFileName) {
        if (context == null) {
            return;
        }
        if (!TransUtils.isNotEmpty(logFileName)) {
            return;
        }
        SharedPreferences shared = context.getSharedPreferences(
                "com.iqiyi.qilin.trans.constants", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("logFileName", logFileName);
        editor.apply();
        Logger.debug("set log file name success");
    }

    public String getLogFileName() {
        if (context == null) {
            return "";
        }
        SharedPreferences shared = context.getSharedPreferences(
                "com.iqiyi.qilin.trans.constants", Context.MODE_PRIVATE);
        return shared.getString("logFileName", "");
    }

    /**
     * CloudConfFetcher sends the stored value as "cpc" on every config fetch.
     */
    public void setCloudConfPenetrate(String cloudConfPenetrate) {
        if (context == null) {
            return;
        }
        if (!TransUtils.isNotEmpty(cloudConfPenetrate)) {
            return;
        }
        SharedPreferences shared = context.getSharedPreferences(
                "com.iqiyi.qilin.trans.constants", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("cloudConfPenetrate", cloudConfPenetrate);
        editor.apply();
        Logger.debug("set cloud Conf Penetrate success");
    }

    /**
     * Returns "" until a value is set, and the fetch's join loop then drops "cpc" from the query.
     */
    public String getCloudConfPenetrate() {
        if (context == null) {
            return "";
        }
        SharedPreferences shared = context.getSharedPreferences(
                "com.iqiyi.qilin.trans.constants", Context.MODE_PRIVATE);
        return shared.getString("cloudConfPenetrate", "");
    }

    public void setUploadPenetrate(String uploadPenetrate) {
        if (context == null) {
            return;
        }
        if (!TransUtils.isNotEmpty(uploadPenetrate)) {
            return;
        }
        SharedPreferences shared = context.getSharedPreferences(
                "com.iqiyi.qilin.trans.constants", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("uploadPenetrate", uploadPenetrate);
        editor.apply();
        Logger.debug("set upload Penetrate success");
    }

    public String getUploadPenetrate() {
        if (context == null) {
            return "";
        }
        SharedPreferences shared = context.getSharedPreferences(
                "com.iqiyi.qilin.trans.constants", Context.MODE_PRIVATE);
        return shared.getString("uploadPenetrate", "");
    }

    /**
     * PingBackReporter reads this value, URL-encodes it and adds it to each ping-back entry as
     * "cpp".
     */
    public void setPingBackPenetrate(String pingBackPenetrate) {
        if (context == null) {
            return;
        }
        if (!TransUtils.isNotEmpty(pingBackPenetrate)) {
            return;
        }
        SharedPreferences shared = context.getSharedPreferences(
                "com.iqiyi.qilin.trans.constants", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("pingBackPenetrate", pingBackPenetrate);
        editor.apply();
        Logger.debug("set ping back Penetrate success");
    }

    public String getPingBackPenetrate() {
        if (context == null) {
            return "";
        }
        SharedPreferences shared = context.getSharedPreferences(
                "com.iqiyi.qilin.trans.constants", Context.MODE_PRIVATE);
        return shared.getString("pingBackPenetrate", "");
    }

    /**
     * Same guards as the other string setters but with no log line; setOaid below follows the same
     * pattern.
     */
    public void setActivateApp(String activateApp) {
        if (context == null) {
            return;
        }
        if (!TransUtils.isNotEmpty(activateApp)) {
            return;
        }
        SharedPreferences shared = context.getSharedPreferences(
                "com.iqiyi.qilin.trans.constants", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("activateApp", activateApp);
        editor.apply();
    }

    public String getActivateApp() {
        if (context == null) {
            return "";
        }
        SharedPreferences shared = context.getSharedPreferences(
                "com.iqiyi.qilin.trans.constants", Context.MODE_PRIVATE);
        return shared.getString("activateApp", "");
    }

    public void setOaid(String oaid) {
        if (context == null) {
            return;
        }
        if (!TransUtils.isNotEmpty(oaid)) {
            return;
        }
        SharedPreferences shared = context.getSharedPreferences(
                "com.iqiyi.qilin.trans.constants", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("oaid", oaid);
        editor.apply();
    }

    public String getOaid() {
        if (context == null) {
            return "";
        }
        SharedPreferences shared = context.getSharedPreferences(
                "com.iqiyi.qilin.trans.constants", Context.MODE_PRIVATE);
        return shared.getString("oaid", "");
    }

    /**
     * Zero and negative values are ignored, so 0 from getFirstInDay means nothing was stored or
     * there is no Context.
     */
    public void setFirstInDay(long firstInDay) {
        if (context == null) {
            return;
        }
        if (firstInDay <= 0) {
            return;
        }
        SharedPreferences shared = context.getSharedPreferences(
                "com.iqiyi.qilin.trans.constants", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putLong("sk_firstInDay", firstInDay);
        editor.apply();
    }

    public long getFirstInDay() {
        if (context == null) {
            return 0;
        }
        SharedPreferences shared = context.getSharedPreferences(
                "com.iqiyi.qilin.trans.constants", Context.MODE_PRIVATE);
        return shared.getLong("sk_firstInDay", 0);
    }

    /**
     * Unlike the string setters there is no value guard, so false is written explicitly and
     * overwrites an earlier true.
     */
    public void setRetainSend(boolean isRetainSend) {
        if (context == null) {
            return;
        }
        SharedPreferences shared = context.getSharedPreferences(
                "com.iqiyi.qilin.trans.constants", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putBoolean("sk_retainSend", isRetainSend);
        editor.apply();
    }

    public boolean isRetainSend() {
        if (context == null) {
            return false;
        }
        SharedPreferences shared = context.getSharedPreferences(
                "com.iqiyi.qilin.trans.constants", Context.MODE_PRIVATE);
        // A missing key reads as false, the same as an explicit false.
        return shared.getBoolean("sk_retainSend", false);
    }
}
