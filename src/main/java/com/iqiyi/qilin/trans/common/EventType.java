package com.iqiyi.qilin.trans.common;

/**
 * Kind of result a pingback reports. PingBackReporter switches on the ordinal, so the order stays.
 */
public enum EventType {
    TRANS_TYPE_NONE,
    TRANS_TYPE_CLOUD_CONF,
    TRANS_TYPE_EVENT
}
