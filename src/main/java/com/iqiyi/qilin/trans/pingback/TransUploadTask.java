/*
 * Uploads one tracking event on a background thread and reports the outcome to an EventListener.
 * doInBackground merges the event and device JSON with values stored in PrefsStore, stamps a fresh
 * request id and timestamp, and calls postRequest. postRequest XOR-encodes the JSON into the form
 * body and sends it through openConnection and readResponse. It records the HTTP status in
 * responseCode, and doInBackground reads that field and requestId after the loop to pick an error
 * code. The sdp value returned by the server is stored and sent back with the next upload.
 */
package com.iqiyi.qilin.trans.pingback;

import android.os.AsyncTask;
import android.os.Build;

import com.iqiyi.qilin.trans.common.Logger;
import com.iqiyi.qilin.trans.common.SdkConfig;
import com.iqiyi.qilin.trans.pingback.config.ParamEncoder;
import com.iqiyi.qilin.trans.pingback.config.XorEncoder;
import com.iqiyi.qilin.trans.crypto.RsaCipher;
import com.iqiyi.qilin.trans.storage.PrefsStore;
import com.iqiyi.qilin.trans.util.TransUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class TransUploadTask extends AsyncTask<String, Void, Void> {

    /**
     * Stays 0 until an attempt reaches getResponseCode; doInBackground treats 0 like an HTTP
     * error.
     */
    private int responseCode = 0;
    private final RequestConfig config;
    /**
     * Regenerated on every attempt; postRequest derives its XOR key from it, and the callback
     * receives the last one.
     */
    private String requestId = "";
    private EventListener callback;

    public TransUploadTask(EventListener callback) {
        config = new RequestConfig();
        this.callback = callback;
    }

    /**
     * Returns the response body, or throws IOException when the connection cannot be opened, the
     * write fails or the server sends an error body.
     */
    private String postRequest(String url, JSONObject jsonObject, String charset, int timeout, int readTimeout, long ts) throws IOException {

        StringBuilder queryBuilder = new StringBuilder();
        // The query carries session id, request id and ts as plain fields; the same rid and ts
        // also sit inside the encoded JSON built in doInBackground.
        queryBuilder.append("sid").append('=').append(SdkConfig.getSessionId());
        queryBuilder.append(TransUtils.buildQueryPair("rid", this.requestId));
        queryBuilder.append(TransUtils.buildQueryPair("ost", "a"));
        queryBuilder.append(TransUtils.buildQueryPair("sv", "1.0.11"));
        queryBuilder.append(TransUtils.buildQueryPair("ts", String.valueOf(ts)));
        queryBuilder.append(TransUtils.buildQueryPair("ecv", "1"));
        String query;
        if (TransUtils.isJsonObjectNotEmpty(jsonObject)) {
            try {
                // The XOR key is the last 20 characters of the request id, so if the id is shorter
                // than that the substring throws and the body is left empty.
                String encryptedParams = XorEncoder.xorEncode(jsonObject.toString(), this.requestId.substring(this.requestId.length() - 20));
                query = queryBuilder.toString() + TransUtils.buildQueryPair("e", encryptedParams);
            } catch (Exception e) {
                Logger.error("post data encrypt error");
                query = null;
            }
        } else {
            query = null;
        }

        OutputStream outputStream = null;
        // With no query the POST still goes out, with an empty body.
        byte[] outputBytes = new byte[0];

        if (query != null) {

            outputBytes = query.getBytes(charset);
            RsaCipher.encrypt(RsaCipher.publicKey, query);

        }

        HttpURLConnection connection;
        try {
            try {
                connection = openConnection(new URL(url), "POST", config.getContentType());
                // Timeouts are applied here because openConnection sets none itself.
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(readTimeout);
            } catch (IOException e) {
                Logger.errorWithCause("upload trans error", e);
                throw e;
            }
            outputStream = connection.getOutputStream();
            outputStream.write(outputBytes);
            outputStream.flush();

            // responseCode is stored before the body is read, so an error status is kept even when
            // readResponse throws.
            responseCode = connection.getResponseCode();

            return readResponse(connection);
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    /**
     * Builds a connection with input and output enabled; a failure setting up the SSLContext
     * surfaces as an IOException.
     */
    private HttpURLConnection openConnection(URL url, String method, String contentType) throws IOException {
        HttpURLConnection urlConnection;
        if ("https".equals(url.getProtocol())) {
            SSLContext ctx;
            try {
                ctx = SSLContext.getInstance("TLS");
                // no trust managers given: the platform's default certificate checks apply
                ctx.init(new KeyManager[0], null, new SecureRandom());
            } catch (Exception e) {
                throw new IOException(e);
            }

            HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
            urlConnection = https;
            https.setSSLSocketFactory(ctx.getSocketFactory());
        } else {
            //Open a standard HTTP URLConnection.
            urlConnection = (HttpURLConnection) url.openConnection();
        }

        // Setup the connection.
        urlConnection.setRequestMethod(method);
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
        urlConnection.setRequestProperty("Accept", "text/xml,text/javascript,text/html");
        // The User-Agent is the device model string from Build.MODEL.
        urlConnection.setRequestProperty("User-Agent", Build.MODEL);
        urlConnection.setRequestProperty("Content-Type", contentType);
        return urlConnection;
    }

    /**
     * Decodes the body with the charset named in Content-Type, e.g. "text/html; charset=GBK" gives
     * GBK, while a missing charset or an empty value after "charset=" keeps UTF-8.
     */
    private String readResponse(HttpURLConnection conn) throws IOException {
        String charset = "UTF-8";
        String contentType = conn.getContentType();
        if (TransUtils.isNotEmpty(contentType)) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.startsWith("charset")) {
                    charset = part.split("=", 2).length == 2 && TransUtils.isNotEmpty(part.split("=", 2)[1]) ? part.split("=", 2)[1].trim() : charset;
                    break;
                }
            }
        }
        // A non-null error stream means the server answered with an error; its text, or
        // "code:message" when that text is empty, becomes the IOException message, so the caller
        // counts the attempt as failed.
        InputStream es = conn.getErrorStream();
        if (es == null) {
            return readStream(conn.getInputStream(), charset);
        } else {
            String msg = readStream(es, charset);
            if (TransUtils.isNotEmpty(msg)) {
                throw new IOException(msg);
            }
            throw new IOException(conn.getResponseCode() + ":" + conn.getResponseMessage());
        }
    }

    /**
     * Copies the stream in 256-char chunks until read returns no more characters, and closes the
     * stream even when reading throws.
     */
    private static String readStream(InputStream stream, String charset) throws IOException {
        Reader reader = null;
        String s;
        try {
            reader = new BufferedReader(new InputStreamReader(stream, charset));
            StringWriter writer = new StringWriter();
            char[] buffer = new char[256];
            int i = 0;
            while ((i = reader.read(buffer)) > 0) {
                writer.write(buffer, 0, i);
            }
            s = writer.toString();
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
        return s;
    }


    @Override
    protected Void doInBackground(String... params) {
        if (params.length < 4) {
            return null;
        }
        // params holds, in order, a flag stored as uu, the URL, the event type, the event JSON and
        // the device JSON.
        String forceFlag = params[0];
        if (!TransUtils.isNotEmpty(forceFlag)) {
            return null;
        }
        String url = params[1];
        String type = params[2];
        JSONObject jsonParams;
        JSONObject deviceParams;
        try {
            jsonParams = TransUtils.toJsonObject(params[3]);
            deviceParams = TransUtils.toJsonObject(params[4]);
        } catch (Exception e) {
            Logger.error("string to json object error");
            return null;
        }
        if (!TransUtils.isNotEmpty(url)) {
            return null;
        }
        String response = "";
        int loopCount = 0;

        long startTime = System.currentTimeMillis();
        // a second attempt is made only when the first one brings no response
        do {
            Logger.debug("trans upload, type: " + type + ", param : " + jsonParams.toString());
            try {

                // Each attempt rewrites the same keys on deviceParams, re-reading sdp (saved from
                // the previous upload's response) and edp from PrefsStore.
                deviceParams.put("uu", forceFlag);
                String sdp = PrefsStore.getInstance().getSdp();
                if (TransUtils.isNotEmpty(sdp)) {
                    deviceParams.put("sdp", sdp);
                }
                if (TransUtils.isJsonObjectNotEmpty(jsonParams)) {
                    deviceParams.put("p", jsonParams);
                }
                String edp = PrefsStore.getInstance().getUploadPenetrate();
                if (TransUtils.isNotEmpty(edp)) {
                    deviceParams.put("edp", edp);
                }

                JSONObject data = ParamEncoder.appendEncodedParams(type, jsonParams, deviceParams);
                long ts = TransUtils.getNowMillis();
                int rand = new Random().nextInt(10000);
                // The request id is the md5 of session id, timestamp and a random number below
                // 10000, so each attempt gets its own id and XOR key.
                this.requestId = TransUtils.md5(SdkConfig.getSessionId() + ts + rand);
                data.put("rid", this.requestId);
                data.put("ts", String.valueOf(ts));
                response = postRequest(url, data, "UTF-8", config.getConnectTimeout(), config.getReadTimeout(), ts);
            } catch (Exception e) {
                Logger.errorWithCause("post request error: ", e);
                response = "";
            }
            loopCount++;
        } while (!TransUtils.isNotEmpty(response) && loopCount <= 1);
        // Elapsed time spans all attempts, e.g. a 6000 ms failure followed by a 5000 ms success
        // totals 11000 ms and is reported as 1702 even though a response arrived.
        long endTime = System.currentTimeMillis();

        try {
            String errorCode;
            String errorReason;
            // responseCode comes from the last attempt that reached getResponseCode; 0 means none
            // did.
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST || responseCode == 0) {
                errorCode = "1701";
                errorReason = "network error";
                Logger.debug("upload transType " + type + " failed with network error");
            } else if (endTime - startTime > 10000L) {
                errorCode = "1702";
                errorReason = "timeout";
                Logger.debug("upload transType " + type + " failed with timeout error, time = " + (endTime - startTime));
            } else {
                try {
                    // The server's own status field decides the result: "200" becomes 0 with
                    // "success", a missing status or an unparsable body gives 1703, and any other
                    // status is passed on as is.
                    errorCode = XorEncoder.getJsonValue(response, "status");
                    errorReason = XorEncoder.getJsonValue(response, "message");
                    if (!TransUtils.isNotEmpty(errorCode)) {
                        errorCode = "1703";
                        errorReason = "parse error";
                        Logger.debug("upload transType " + type + " failed with parse params error");
                    }
                } catch (Exception e) {
                    errorCode = "1703";
                    errorReason = "parse error";
                    Logger.debug("upload transType " + type + " failed with parse params error");
                }
                if ("200".equals(errorCode)) {
                    errorCode = "0";
                    errorReason = "success";
                    Logger.debug("upload transType " + type + " success");
                }
                Logger.debug("upload transType = " + type + ", get response from upload engine " + response);
            }
            // Network and timeout outcomes pass an empty response; every other outcome, parse
            // errors included, passes the body and, for active_app, marks the app as activated in
            // PrefsStore.
            if ("1701".equals(errorCode) || "1702".equals(errorCode)) {
                this.callback.onTransResult(errorCode, errorReason, "", type, this.requestId, SdkConfig.getSessionId());
            } else {
                if ("active_app".equals(type)) {
                    PrefsStore.getInstance().setActivateApp("1");
                }
                this.callback.onTransResult(errorCode, errorReason, response, type, this.requestId, SdkConfig.getSessionId());
            }

            // The stored sdp is replaced by the response's value, or cleared when the response has
            // none, including after a failed upload with an empty response.
            try {
                String sdpValue = XorEncoder.getJsonValue(response, "sdp");
                if (TransUtils.isNotEmpty(sdpValue)) {
                    PrefsStore.getInstance().setSdp(sdpValue);
                } else {
                    PrefsStore.getInstance().setSdp("");
                }
            } catch (Exception e) {
                PrefsStore.getInstance().setSdp("");
            }

        } catch (Exception e) {
            // If anything above throws, the callback still gets a result, chosen by elapsed time
            // alone.
            Logger.error("upload transType " + type + " failed");
            if (endTime - startTime > 10000L) {
                this.callback.onTransResult("1702", "timeout", "", type, this.requestId, SdkConfig.getSessionId());
            } else {
                this.callback.onTransResult("1701", "network error", "", type, this.requestId, SdkConfig.getSessionId());
            }
        }
        return null;
    }

    public static class TrustAllUploadManager implements X509TrustManager {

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
