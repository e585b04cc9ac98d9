/*
 * Uploads the SDK's log file in the background as a multipart/form-data POST. doInBackground first
 * picks the target: a URL set in SdkConfig, else a host read from the encrypted cloud config, else
 * the built-in default. It then renames the log file to carry the app and session ids, streams it
 * as one form part, and reads the status code. On success the listener is told and the file is
 * deleted. On failure the listener gets the path, which is usually shortened by renaming first.
 * One boundary per task links the header set in openConnection to the body.
 */
package com.iqiyi.qilin.trans.upload;

import android.os.AsyncTask;
import android.os.Build;

import com.iqiyi.qilin.trans.common.Logger;
import com.iqiyi.qilin.trans.common.SdkConfig;
import com.iqiyi.qilin.trans.common.UrlConstants;
import com.iqiyi.qilin.trans.storage.PrefsStore;
import com.iqiyi.qilin.trans.crypto.Signer;
import com.iqiyi.qilin.trans.pingback.RequestConfig;
import com.iqiyi.qilin.trans.util.TransUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class LogUploadTask extends AsyncTask<Void, Void, Void> {

    /**
     * Supplies the doOutput flag applied in openConnection.
     */
    private final RequestConfig config;

    /**
     * Must match in the Content-type header and in every delimiter of the body. A random UUID
     * makes it unlikely to occur inside the log bytes.
     */
    private final String boundary;

    /**
     * May be null, in which case notifyResult does nothing.
     */
    private UploadListener listener;


    public LogUploadTask(UploadListener listener) {
        this.config = new RequestConfig();
        this.boundary = UUID.randomUUID().toString(); // 随机的boundary, 保证数据中不出现
        this.listener = listener;
    }


    /**
     * Returns null if building the TLS context or the HTTPS connection throws; the error is only
     * logged.
     */
    private HttpURLConnection openConnection(URL url, String method, File file)
            throws IOException {
        HttpURLConnection conn = null;
        Logger.debug("post log url.getProtocol: " + url.getProtocol());
        if ("https".equals(url.getProtocol())) {
            try {
                SSLContext sc = SSLContext.getInstance("TLS");
                // null selects the platform's default trust managers
                sc.init(new KeyManager[0], null, new SecureRandom());

                HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
                httpsConn.setSSLSocketFactory(sc.getSocketFactory());

                conn = httpsConn;
            } catch (Exception e) {
                Logger.errorWithCause("getConnect error: ", e);
            }
        } else {
            conn = (HttpURLConnection) url.openConnection();
        }

        if (conn != null) {
            conn.setRequestMethod(method);
            conn.setDoOutput(config.isDoOutput());
            conn.setDoInput(true);
            conn.setUseCaches(false);

            // The device model is sent as the user agent.
            conn.setRequestProperty("User-Agent", Build.MODEL);

            conn.setRequestProperty("Content-type", "multipart/form-data; boundary=" + boundary);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("Charset", "UTF-8");
            // The current file name is also sent as a header, so the file must already carry its
            // final name when the connection is opened.
            conn.setRequestProperty("fileName", file.getName());
        }
        return conn;
    }


    private void notifyResult(String path, boolean success) {
        if (listener == null) {
            return;
        }

        listener.onUploadResult(path, success);
    }


    /**
     * Keeps the first 5 and last 18 characters of the file name and renames the file to that. A
     * 40-character name becomes 23 characters. The name must be at least 18 characters long or
     * substring throws. If the rename fails, the original path is returned; an empty path gives
     * "".
     */
    private String shortenFileName(String filePath) {
        if (TransUtils.isNotEmpty(filePath)) {
            File file = new File(filePath);
            String parent = file.getParent();
            String name = file.getName();
            name = name.substring(0, 5) + name.substring(name.length() - 18);
            String newName = parent + File.separator + name;
            if (!file.renameTo(new File(newName))) {
                newName = filePath;
            }
            return newName;
        }
        return "";
    }


    /**
     * Always returns null; the outcome reaches the caller only through the listener.
     */
    @Override
    protected Void doInBackground(Void... params) {
        String uploadUrl = UrlConstants.LOG_UPLOAD_URL;
        String logHost = null;
        try {
            // Any failure while reading, decrypting or parsing the cloud config is logged and
            // leaves logHost null, so the default URL is used.
            String cloudConf = PrefsStore.getInstance().getCloudConf();
            if (TransUtils.isNotEmpty(cloudConf)) {
                String jsonStr = Signer.decrypt(cloudConf, SdkConfig.getAppId());
                JSONObject cloudJson = new JSONObject(jsonStr);
                if (cloudJson.has("u")) {
                    JSONObject uJson = cloudJson.getJSONObject("u");
                    if (uJson.has("lu")) {
                        logHost = uJson.getString("lu");
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("get Log upload domain error");
        }
        if (!TransUtils.isNotEmpty(logHost)) {
            logHost = uploadUrl;
        }
        // a URL set in SdkConfig takes priority over the cloud-configured host
        uploadUrl = SdkConfig.getLogUploadUrl();
        if (!TransUtils.isNotEmpty(uploadUrl)) {
            uploadUrl = logHost;
        }

        if (TransUtils.isNotEmpty(uploadUrl)) {
            String filePath = Logger.getLogPath();
            if (TransUtils.isNotEmpty(filePath)) {
                File file = new File(filePath);
                String parent = file.getParent();
                String name = file.getName();
                // For example, "abcdeXYZ.log" with app id A and session S becomes
                // "abcde_A_S_XYZ.log". The name needs at least 5 characters. If the rename fails,
                // the original path is kept.
                String newName = parent + File.separator + name.substring(0, 5) + "_" +
                        SdkConfig.getAppId() + "_" + SdkConfig.getSessionId() + "_" + name.substring(5);
                if (file.renameTo(new File(newName))) {
                    filePath = newName;
                }
            } else {
                filePath = "";
            }
            if (TransUtils.isNotEmpty(filePath)) {
                int trialCount = 0;
                // With a maximum of 0 the loop body runs once. The 20000 ms timeout and a second
                // pass after continue happen only if this limit is raised.
                int maxTrialCount = 0;
                while (trialCount <= maxTrialCount) {
                    HttpURLConnection conn = null;
                    try {
                        URL url = new URL(uploadUrl);
                        config.getContentType();

                        File file = new File(filePath);
                        conn = openConnection(url, "POST", file);

                        if (trialCount == 0) {
                            conn.setConnectTimeout(10000);
                        } else {
                            conn.setConnectTimeout(20000);
                        }
                        // The counter is raised before any I/O, so the failure handlers below see
                        // trialCount > 0. Only if new URL or openConnection throws first is no
                        // failure reported for that pass.
                        trialCount += 1;

                        // getOutputStream opens the connection. Because the existence check comes
                        // after it, a missing file ends the task without any listener call.
                        DataOutputStream dataOutputStream = new DataOutputStream(conn.getOutputStream());

                        if (!file.exists()) {
                            return null;
                        }

                        // Builds the part header: the boundary line, a Content-Disposition
                        // carrying the current file name, the Content-Type, and a blank line
                        // before the raw bytes.
                        StringBuilder sb = new StringBuilder();
                        // set boundary
                        sb.append("--").append(boundary).append("\r\n");
                        // set Content-Disposition
                        sb.append("Content-Disposition: form-data; name=\"uploadFile\";")
                                .append(" filename=\"").append(file.getName()).append(
                                "\"").append("\r\n");
                        // set Content-Type
                        sb.append("Content-Type: application/octet-stream; charset=UTF-8")
                                .append("\r\n");
                        // set a empty line
                        sb.append("\r\n");

                        dataOutputStream.write(sb.toString().getBytes());

                        // set data
                        DataInputStream input = new DataInputStream(new FileInputStream(file));
                        int byteSize = 0;
                        int byteBufferSize = 1024;
                        byte[] buffer = new byte[byteBufferSize];
                        // Copies the file in 1 KB chunks and writes only the byteSize bytes read
                        // each time.
                        while ((byteSize = input.read(buffer)) != -1) {
                            dataOutputStream.write(buffer, 0, byteSize);
                        }
                        input.close();

                        dataOutputStream.write("\r\n".getBytes()); // 多个文件时, 二个文件之间加入这个
                        // The trailing "--" after the boundary marks the end of the multipart
                        // body.
                        dataOutputStream.write(("--" + boundary + "--" + "\r\n").getBytes());

                        dataOutputStream.flush();
                        dataOutputStream.close();

                        // getResponseCode completes the request if needed and waits for the
                        // server's status.
                        int statusCode = conn.getResponseCode();
                        // Any 4xx or 5xx status counts as a failure. With a single pass, continue
                        // leaves the loop and the method returns null.
                        if (statusCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                            if (trialCount > 0) {
                                filePath = shortenFileName(filePath);
                                notifyResult(filePath, false);
                            }
                            conn.disconnect();
                            continue;
                        }

                        Logger.debug("send log success");
                        notifyResult(filePath, true);
                        // The log file is removed only after a successful status.
                        file.delete();
                        return null;

                    } catch (ConnectException e) {
                        if (trialCount > 0) {
                            filePath = shortenFileName(filePath);
                            notifyResult(filePath, false);
                        }
                        Logger.errorWithCause("post log ConnectException error: ", e);
                    } catch (SocketException e) {
                        if (trialCount > 0) {
                            filePath = shortenFileName(filePath);
                            notifyResult(filePath, false);
                        }
                        Logger.errorWithCause("post log SocketException error: ", e);
                    } catch (Exception e) {
                        if (trialCount > 0) {
                            notifyResult(filePath, false);
                        }
                        Logger.errorWithCause("post log Exception error: ", e);
                        // Here the listener is told before the rename, so it receives the path the
                        // file had before shortening.
                        shortenFileName(filePath);
                        return null;
                    }
                }
            }
        }
        return null;
    }

}
