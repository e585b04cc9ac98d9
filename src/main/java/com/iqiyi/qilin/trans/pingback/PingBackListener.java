/*
 * Receives a pingback's address and its result as string pairs.
 */
package com.iqiyi.qilin.trans.pingback;

import java.util.Map;

public interface PingBackListener {
    void onPingBackResult(String pingBackUrl, Map<String, String> result);
}
