package com.iqiyi.qilin.trans.pingback;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Host name check of a pingback's HTTPS connection: the platform's default check decides.
 */
class PingBackHostnameVerifier implements HostnameVerifier {
    PingBackHostnameVerifier(PingBackTask task) {
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
