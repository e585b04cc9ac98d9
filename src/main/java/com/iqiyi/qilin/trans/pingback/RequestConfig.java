/*
 * Holds fixed request settings for the pingback tasks: 10 s connect and read timeouts, input and
 * output enabled, and a form-urlencoded UTF-8 content type; with no setters, these defaults are
 * all an instance ever carries.
 */
package com.iqiyi.qilin.trans.pingback;

import java.util.concurrent.TimeUnit;

public class RequestConfig {

    private int connectTimeout = (int) TimeUnit.SECONDS.toMillis(10);
    private int readTimeout = (int) TimeUnit.SECONDS.toMillis(10);
    private boolean doInput = true;
    private boolean doOutput = true;
    private String contentType = "application/x-www-form-urlencoded;charset=UTF-8";

    int getConnectTimeout() {
        return connectTimeout;
    }

    int getReadTimeout() {
        return readTimeout;
    }

    boolean isDoInput() {
        return doInput;
    }

    public boolean isDoOutput() {
        return doOutput;
    }

    public String getContentType() {
        return contentType;
    }
}
