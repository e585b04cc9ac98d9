/*
 * Sends a POST to a pingback URL on an AsyncTask background thread and reports the outcome to a
 * PingBackListener. doInBackground reads the stored cloud config, decrypts it with the app ID and
 * takes its "ps" value; if that value or SdkConfig.getPingSwitch() is 0, nothing is sent.
 * createConnection opens the connection, using TLS for https, then applies the RequestConfig flags
 * and the Host and User-Agent headers. reportResult turns each outcome into a string map, with
 * status 0 for success, 1 for connect or socket failures, and 2 for HTTP 404/500 or any other
 * exception.
 */
package com.iqiyi.qilin.trans.pingback;

import android.os.AsyncTask;
import android.os.Build;

import com.iqiyi.qilin.trans.common.Logger;
import com.iqiyi.qilin.trans.common.SdkConfig;
import com.iqiyi.qilin.trans.crypto.Signer;
import com.iqiyi.qilin.trans.storage.PrefsStore;
import com.iqiyi.qilin.trans.util.TransUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * 发送 pingback 请求
 */
public class PingBackTask extends AsyncTask<String, Void, Void> {

    /**
     * May be null, in which case reportResult drops every result.
     */
    private PingBackListener listener;
    private final RequestConfig config;

    public PingBackTask(PingBackListener pingBackListener, RequestConfig configParam) {
        this.config = configParam;
        this.listener = pingBackListener;
    }

    /**
     * 创建http链接。
     */
    private HttpURLConnection createConnection(URL url, String method) throws IOException {
        // If https setup throws, the error is logged and null is returned. In doInBackground,
        // calling setConnectTimeout on that null throws, and the generic catch reports status 2.
        HttpURLConnection conn = null;

        Logger.debug("get async url.getProtocol: " + url.getProtocol());
        if ("https".equals(url.getProtocol())) {
            try {
                SSLContext sc = SSLContext.getInstance("TLS");
                // 使用系统默认的证书校验
                sc.init(new KeyManager[0], null, new SecureRandom());
                HttpsURLConnection connHttps = (HttpsURLConnection) url.openConnection();
                connHttps.setSSLSocketFactory(sc.getSocketFactory());

                connHttps.setHostnameVerifier(new PingBackHostnameVerifier(this));
                conn = connHttps;
            } catch (Exception e) {
                Logger.errorWithCause("getConnect error: ", e);
            }

        } else {
            conn = (HttpURLConnection) url.openConnection();
        }
        if (null != conn) {

            // In doInBackground, getOutputStream throws a ProtocolException when RequestConfig
            // leaves doOutput false, and that path ends as status 2.
            conn.setRequestMethod(method);

            conn.setDoInput(config.isDoInput());
            conn.setDoOutput(config.isDoOutput());

            HeaderBuilder headers = new HeaderBuilder();
            headers.addHeader("Host", url.getHost());
            // The User-Agent value is the device model, not a browser-style string.
            headers.addHeader("User-Agent", Build.MODEL);
            for (Map.Entry<String, String> params : headers.getHeaders().entrySet()) {
                conn.setRequestProperty(params.getKey(), params.getValue());
            }
        }
        return conn;
    }

    /**
     * The caller supplies the count and duration, and passes -1 as requestCount on every failure
     * path.
     */
    private void reportResult(String pingBackUrl, String content, int pingBackStatus, int requestCount, int requestDuration) {
        if (null == listener) return;
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("pingBackUrl", pingBackUrl);
        result.put("pingBackContent", content);
        result.put("pingBackStatus", String.valueOf(pingBackStatus));
        result.put("requestCount", String.valueOf(requestCount));
        result.put("requestDuration", String.valueOf(requestDuration));
        listener.onPingBackResult(pingBackUrl, result);
    }

    @Override
    protected Void doInBackground(String[] paramArgs) {
        // paramArgs[0] is the URL and paramArgs[1] is the body. A null or empty URL returns
        // without reporting anything.
        if (!TransUtils.isNotEmpty(paramArgs[0]) || paramArgs.length < 2) return null;

        String pingBackUrl = paramArgs[0];
        String requestContent = paramArgs[1];

        int sendSwitch = 1;
        int pingSwitch = -1;
        // If reading, decrypting or parsing the cloud config fails, pingSwitch stays -1, so only
        // SdkConfig's switch can stop the send.
        try {
            String cloudConfRaw = PrefsStore.getInstance().getCloudConf();
            if (TransUtils.isNotEmpty(cloudConfRaw)) {
                String cloudConf = Signer.decrypt(cloudConfRaw, SdkConfig.getAppId());
                JSONObject jsonCloudConf = new JSONObject(cloudConf);
                if (jsonCloudConf.has("ps")) pingSwitch = jsonCloudConf.getInt("ps");
            }
        } catch (Exception e) {
            Logger.error("get ping back switch error");
        }

        // Either switch at 0 disables sending. For example, cloud ps=1 with SdkConfig 0 means no
        // request and no report.
        if (pingSwitch == 0) sendSwitch = 0;
        if (SdkConfig.getPingSwitch() == 0) sendSwitch = 0;

        if (TransUtils.isNotEmpty(pingBackUrl) && sendSwitch != 0) {

            int requestDuration = 0;
            int retryCount = 0;
            // The body runs while retryCount is 0. It is incremented before the write, so after
            // one pass the condition ends the loop.
            while (retryCount <= 0) {

                try {
                    long requestStartTime = new Date().getTime();

                    URL urlObj = new URL(pingBackUrl);

                    // A null body sends zero bytes.
                    byte[] bytes = new byte[0];
                    if (requestContent != null) {
                        bytes = requestContent.getBytes("UTF-8");
                    }

                    config.getContentType();

                    HttpURLConnection httpUrlConnection = createConnection(urlObj, "POST");

                    if (retryCount == 0) {
                        httpUrlConnection.setConnectTimeout(10000);
                    } else {
                        httpUrlConnection.setConnectTimeout(20000);
                    }

                    // Incrementing before any I/O lets the catch blocks see retryCount > 0 and
                    // report. A MalformedURLException thrown earlier reaches the generic catch
                    // with retryCount 0, so it is only logged.
                    retryCount++;
                    // getOutputStream opens the connection, and the connect timeout set above
                    // applies here.
                    OutputStream outstr = httpUrlConnection.getOutputStream();
                    outstr.write(bytes);
                    outstr.flush();
                    long requestEndTime = new Date().getTime();
                    // The duration covers connect and write only, because it is measured before
                    // getResponseCode, so server processing time is excluded.
                    requestDuration = (int) (requestEndTime - requestStartTime);
                    int responseStatus = httpUrlConnection.getResponseCode();
                    int requestCount = retryCount;
                    // Only 404 and 500 count as failure. A 503 or 403 is reported as status 0 with
                    // requestCount 1.
                    if (responseStatus != HttpURLConnection.HTTP_NOT_FOUND && responseStatus != HttpURLConnection.HTTP_INTERNAL_ERROR) {
                        // 非500等错误，视为请求成功。
                        Logger.debug("send ping back success");
                        reportResult(pingBackUrl, requestContent, 0, requestCount, requestDuration);
                        return null;
                    } else {
                        // Reports status 2 with count -1 and then disconnects. The loop condition
                        // then ends the task.
                        if (retryCount > 0)
                            reportResult(pingBackUrl, requestContent, 2, -1, requestDuration);
                    }
                    httpUrlConnection.disconnect();
                } catch (ConnectException e) {
                    // ConnectException is a subclass of SocketException, so it must be caught
                    // first. Both report status 1 and leave through the loop condition rather than
                    // a return.
                    if (retryCount > 0) reportResult(pingBackUrl, requestContent, 1, -1, requestDuration);
                    Logger.errorWithCause("async get request ConnectException error: ", e);
                } catch (SocketException e) {
                    if (retryCount > 0) reportResult(pingBackUrl, requestContent, 1, -1, requestDuration);
                    Logger.errorWithCause("async get request SocketException error: ", e);
                } catch (Exception e) {
                    // Any other failure, including a null connection or a ProtocolException,
                    // reports status 2 and returns immediately.
                    if (retryCount > 0) reportResult(pingBackUrl, requestContent, 2, -1, requestDuration);
                    Logger.errorWithCause("async get request Exception error: ", e);
                    return null;
                }
            }
        }
        return null;
    }

}
