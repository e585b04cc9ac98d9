package com.iqiyi.qilin.trans.pingback;

/**
 * Result of one event upload: error code, reason, response, event name, request id, session id.
 */
public interface EventListener {
    void onTransResult(String errorCode, String errorReason, String response, String event,
                       String requestId, String sessionId);
}
