/*
 * Sends a JSON payload to a given URL in the background through one lazily created shared
 * instance. report URL-encodes the JSON text as UTF-8 and passes the URL and the encoded body to a
 * PingBackTask on AsyncTask's shared thread pool. The result callback does nothing, and an empty
 * URL or any exception drops the report without a trace.
 */
package com.iqiyi.qilin.trans.upload2;

import android.os.AsyncTask;

import com.iqiyi.qilin.trans.pingback.PingBackListener;
import com.iqiyi.qilin.trans.pingback.PingBackTask;
import com.iqiyi.qilin.trans.pingback.RequestConfig;
import com.iqiyi.qilin.trans.util.TransUtils;

import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

public class EventReporter {
    private static volatile EventReporter instance = null;

    public static EventReporter getInstance() {
        if (instance == null) {
            // Double-checked creation: because the field is volatile, a thread that finds it
            // non-null sees a fully constructed object.
            synchronized (TransUploader.class) {
                if (instance == null)
                    instance = new EventReporter();
            }
        }
        return instance;
    }

    public synchronized void report(String url, JSONObject json) {
        if (TransUtils.isNotEmpty(url)) {
            PingBackTask asyncTask = new PingBackTask(new PingBackListener() {
                @Override
                public void onPingBackResult(String s, Map<String, String> map) {

                }
            }, new RequestConfig());
            try {
                // A null json throws here and the empty catch swallows it, so nothing is sent.
                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, URLEncoder.encode(json.toString(), "UTF-8"));
            } catch (Exception e) {
            }
        }
    }
}
