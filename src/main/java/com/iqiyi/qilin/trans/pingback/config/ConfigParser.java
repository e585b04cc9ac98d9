/*
 * Parses the server's JSON reply into a caller-supplied PingBackConfig. "c" and "m" are required:
 * getInt and getString throw when they are absent, and the exception propagates. Optional keys are
 * applied only when present, so absent ones keep the config's defaults. The three penetrate
 * strings are written straight to PrefsStore instead of the config, and "d" above 0 turns on debug
 * logging through TransManager. Null or empty content leaves the config untouched.
 */
package com.iqiyi.qilin.trans.pingback.config;

import com.iqiyi.qilin.trans.TransParam;
import com.iqiyi.qilin.trans.core.TransManager;
import com.iqiyi.qilin.trans.storage.PrefsStore;
import com.iqiyi.qilin.trans.util.TransUtils;

import org.json.JSONObject;

/**
 * 回包解析
 */
public class ConfigParser {

    public void parseConfig(String content, PingBackConfig config) throws Exception {

        if (TransUtils.isNotEmpty(content)) {

            JSONObject jsonObject = new JSONObject(content);
            // Setters run in order, so an exception from a later key leaves the earlier fields
            // already filled.
            config.setCode(jsonObject.getInt("c"));
            config.setMessage(jsonObject.getString("m"));

            if (jsonObject.has("d")) {
                jsonObject.getInt("d");
                // For example, d=1 enables debug logging, while 0 or a negative value leaves
                // logging as it was.
                if (jsonObject.getInt("d") > 0) {// 大于0时开启debug日志
                    TransManager.getInstance().configureLog(TransParam.LogLevel.LOG_DEBUG, true, "", true);
                }
            }

            if (jsonObject.has("mls")) config.setMaxLogSize(jsonObject.getInt("mls"));

            if (jsonObject.has("sv")) jsonObject.getString("sv");

            if (jsonObject.has("us")) config.setUploadSwitch(jsonObject.getInt("us"));

            if (jsonObject.has("ps")) config.setPingSwitch(jsonObject.getInt("ps"));

            if (jsonObject.has("ebl")) config.setBlockList(jsonObject.getJSONArray("ebl"));

            if (jsonObject.has("hbi")) config.setHeartbeatInterval(jsonObject.getInt("hbi"));

            if (jsonObject.has("mbi")) config.setBackgroundInterval(jsonObject.getInt("mbi"));

            if (jsonObject.has("uli")) config.setLogUploadInterval(jsonObject.getInt("uli"));

            // These PrefsStore writes persist at once, even if a later key makes the method throw.
            if (jsonObject.has("cpp")) PrefsStore.getInstance().setPingBackPenetrate(jsonObject.getString("cpp"));

            if (jsonObject.has("edp")) PrefsStore.getInstance().setUploadPenetrate(jsonObject.getString("edp"));

            if (jsonObject.has("cpc")) PrefsStore.getInstance().setCloudConfPenetrate(jsonObject.getString("cpc"));

            // The nested "u" object carries the endpoint URLs, and each one is applied only when
            // its key exists.
            if (jsonObject.has("u")) {
                JSONObject u = jsonObject.getJSONObject("u");
                if (u.has("cc")) {
                    config.setCloudConfUrl(u.getString("cc"));
                }
                if (u.has("ul")) {
                    config.setUploadUrl(u.getString("ul"));
                }
                if (u.has("pb")) {
                    config.setPingBackUrl(u.getString("pb"));
                }
                if (u.has("lu")) {
                    config.setLogUploadUrl(u.getString("lu"));
                }
            }
        }
    }

}
