/*
 * Fetches a remote configuration with an HTTP GET on a background thread, parses the body into the
 * supplied PingBackConfig and passes the raw body to the callback. doInBackground opens the
 * connection through openConnection and reads the whole response as UTF-8 lines. It hands the text
 * to ConfigParser, then picks an error code and reason from the parse result, the HTTP status and
 * the elapsed time, and reports them through PingBackReporter. RequestConfig supplies the read
 * timeout and doInput flag, while the connect timeout is chosen per attempt inside the loop.
 * PingBackConfig is filled in place, so callers read the parsed values from the object they passed
 * in.
 */
package com.iqiyi.qilin.trans.pingback;

import android.os.AsyncTask;

import com.iqiyi.qilin.trans.common.EventType;
import com.iqiyi.qilin.trans.common.Logger;
import com.iqiyi.qilin.trans.common.SdkConfig;
import com.iqiyi.qilin.trans.core.PingBackReporter;
import com.iqiyi.qilin.trans.pingback.config.ConfigParser;
import com.iqiyi.qilin.trans.pingback.config.PingBackConfig;
import com.iqiyi.qilin.trans.util.TransUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ConnectTimeoutException;

public class CloudConfTask extends AsyncTask<Void, Void, Void> {

    /**
     * Receives the raw response body, or null when the request failed before any body was read.
     */
    public interface ResultCallback {
        void onResult(String result);
    }

    private final RequestConfig config;
    private final String url;
    private final PingBackConfig pingBackConfig;
    private ResultCallback callback;

    public CloudConfTask(RequestConfig config, String url, PingBackConfig pingBackConfig, ResultCallback callback) {
        this.config = config;
        this.url = url;
        this.pingBackConfig = pingBackConfig;
        this.callback = callback;
    }

    /**
     * Returns a connection prepared for the given method, or null when HTTPS setup throws;
     * doInBackground then fails on its first use of it, and its generic catch reports that as a
     * network error.
     */
    private HttpURLConnection openConnection(URL url, String method) throws IOException {
        HttpURLConnection connection = null;
        Logger.debug("get url.getProtocol: " + url.getProtocol());
        if ("https".equals(url.getProtocol())) {
            try {
                SSLContext ctx = SSLContext.getInstance("TLS");
                // no trust managers given: the platform's default certificate checks apply
                ctx.init(new KeyManager[0], null, new SecureRandom());
                HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                connection = https;
                https.setSSLSocketFactory(ctx.getSocketFactory());
            } catch (Exception e) {
                Logger.errorWithCause("getConnect error: ", e);
                connection = null;
            }
        } else {
            connection = (HttpURLConnection) url.openConnection();
        }
        if (connection != null) {
            connection.setRequestMethod(method);
            connection.setDoInput(config.isDoInput());
            // GET requests carry no body, so output stays off whatever the config's doOutput flag
            // says.
            connection.setDoOutput(false);
            connection.setReadTimeout(config.getReadTimeout());
            // Only Host is added here, and every header the builder returns is copied onto the
            // request.
            HeaderBuilder headerBuilder = new HeaderBuilder();
            headerBuilder.addHeader("Host", url.getHost());
            for (Map.Entry<String, String> entry : headerBuilder.getHeaders().entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        return connection;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Without a URL or a config object to fill there is nothing to do, and the callback is not
        // invoked in that case.
        if (!TransUtils.isNotEmpty(url) || pingBackConfig == null) {
            return null;
        }
        String curUrl = url;
        String results = null;
        StringBuffer response = new StringBuffer();
        int i = 0;
        boolean shouldRetry = true;
        // i advances once per attempt, whether or not a connection could be opened
        while (i <= 0 && shouldRetry) {
            String result = results;
            int curTimeOut = 0;
            long curTime = 0;
            try {
                URL requestUrl = new URL(curUrl);
                config.getContentType();
                HttpURLConnection connection = openConnection(requestUrl, "GET");
                // The first attempt allows 10 s to connect and any later one 20 s; the same value
                // is the limit for the elapsed-time check below.
                if (i == 0) {
                    curTimeOut = 10 * 1000;
                } else {
                    curTimeOut = 20 * 1000;
                }
                connection.setConnectTimeout(curTimeOut);
                // Elapsed time runs from just before connect to the moment the input stream is
                // obtained, so reading the body is not counted.
                curTime = System.currentTimeMillis();
                connection.connect();
                // For a 4xx or 5xx status HttpURLConnection normally throws here, which sends the
                // attempt to the generic catch and a 1801 report.
                InputStream inputStream = connection.getInputStream();
                long endTime = System.currentTimeMillis();
                BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String line;
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                    response.append("\n");
                }
                rd.close();
                // result is local to the attempt and copied to results only at the end of the loop
                // body, so an attempt that throws before this line leaves results at its previous
                // value.
                result = response.toString();
                inputStream.close();
                ConfigParser confParser = new ConfigParser();
                int errorCode;
                String errorReason;
                try {
                    // parseConfig writes into pingBackConfig; its code and message become the
                    // reported outcome unless a later check overrides them.
                    confParser.parseConfig(result, pingBackConfig);
                    errorCode = pingBackConfig.getCode();
                    errorReason = pingBackConfig.getMessage();
                } catch (Exception e) {
                    errorCode = 1803;
                    errorReason = "parse error";
                }
                // A code of -1 after parsing is treated the same as a parse exception, giving 1803
                // with "parse error".
                if (errorCode == -1) {
                    errorCode = 1803;
                    errorReason = "parse error";
                }
                // Status and timing checks override the parsed code: a status of 400 or above wins
                // first, then elapsed time beyond curTimeOut, e.g. 12000 ms against 10000 ms gives
                // 1802; only when both pass does shouldRetry become false, with the parsed code
                // reported as is.
                if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    //请求错误，包括4XX 5XX请求错误
                    errorCode = 1801;
                    errorReason = "network error";
                } else if (endTime - curTime > curTimeOut) {
                    errorCode = 1802;
                    errorReason = "timeout";
                    Logger.debug("seed cloud conf " + curUrl + " failed with timeout error, time = " + (endTime - curTime));
                } else {
                    shouldRetry = false;
                    Logger.debug("seed cloud conf " + curUrl + " success");
                }
                // One report goes out per attempt, carrying the request id the parser stored in
                // pingBackConfig.
                PingBackReporter.getInstance().uploadTrans(EventType.TRANS_TYPE_CLOUD_CONF, String.valueOf(errorCode), errorReason, "", "", pingBackConfig.getRequestId(), SdkConfig.getSessionId());
                connection.disconnect();
            } catch (SocketTimeoutException e) {
                PingBackReporter.getInstance().uploadTrans(EventType.TRANS_TYPE_CLOUD_CONF, String.valueOf(1802), "timeout", "", "", pingBackConfig.getRequestId(), SdkConfig.getSessionId());
            } catch (ConnectTimeoutException e) {
                PingBackReporter.getInstance().uploadTrans(EventType.TRANS_TYPE_CLOUD_CONF, String.valueOf(1802), "timeout", "", "", pingBackConfig.getRequestId(), SdkConfig.getSessionId());
            } catch (Exception e) {
                Logger.errorWithCause("get cloud conf request error: ", e);
                PingBackReporter.getInstance().uploadTrans(EventType.TRANS_TYPE_CLOUD_CONF, String.valueOf(1801), "network error", "", "", pingBackConfig.getRequestId(), SdkConfig.getSessionId());
            }
            i++;
            if (TransUtils.isNotEmpty(result)) {
                Logger.debug("cloud conf " + result);
            }
            results = result;
        }
        // The callback runs on the background thread inside doInBackground, not on the UI thread.
        if (callback != null) {
            callback.onResult(results);
        }
        return null;
    }

    public class TrustAllCloudManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }
}
