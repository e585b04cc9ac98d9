package com.iqiyi.qilin.trans.pingback;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request headers, kept in the order they were added.
 */
class HeaderBuilder {
    private final Map<String, String> headers = new LinkedHashMap<>();

    void addHeader(String name, String value) {
        headers.put(name, value);
    }

    Map<String, String> getHeaders() {
        return headers;
    }
}
