package com.iqiyi.qilin.trans;

/**
 * Names of the event params the SDK knows: ParamEncoder sends them as "u_" + key, the rest in
 * "u_extra". LogLevel is the level QiLinTrans.setDebug takes.
 */
public class TransParam {
    /**
     * 冷启动
     */
    public static final String QL_COLD_START = "cold_start";
    /**
     * 本次使用时长
     */
    public static final String QL_INTERVAL_TIME = "interval_time";
    /**
     * 累计使用时长
     */
    public static final String QL_TOTAL_TIME = "total_time";

    /**
     * Ordinal 0 turns logging off; the others pass value() to Logger.setLogLevel.
     */
    public enum LogLevel {
        LOG_NONE(0),
        LOG_DEBUG(1),
        LOG_WARN(2),
        LOG_ERROR(3);

        private final int value;

        LogLevel(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }
}
