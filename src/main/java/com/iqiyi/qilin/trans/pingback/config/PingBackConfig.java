/*
 * Mutable holder for values parsed from the server reply. Ints default to -1 and strings to ""
 * until set. Most setters are package-private, so only code in this package, such as ConfigParser,
 * can fill them. setUploadUrl and setRequestId are public, and getBlockList returns the stored
 * array itself.
 */
package com.iqiyi.qilin.trans.pingback.config;

import org.json.JSONArray;

/**
 * 服务端回包配置实体
 */
public class PingBackConfig {

    /**
     * -1 means no reply has been parsed into this instance.
     */
    private int code = -1;
    private String message = "";
    private String cloudConfUrl = "";
    private String uploadUrl = "";
    private String pingBackUrl = "";
    private int maxLogSize = -1;
    private int uploadSwitch = -1;
    private int pingSwitch = -1;
    /**
     * Starts empty and is replaced by the parser's array reference when "ebl" is present.
     */
    private JSONArray blockList = new JSONArray();
    private int heartbeatInterval = -1;
    private int backgroundInterval = -1;
    private int logUploadInterval = -1;
    private String requestId = "";

    void setCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }

    void setCloudConfUrl(String cloudConfUrl) {
        this.cloudConfUrl = cloudConfUrl;
    }

    public String getCloudConfUrl() {
        return this.cloudConfUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public String getUploadUrl() {
        return this.uploadUrl;
    }

    void setPingBackUrl(String pingBackUrl) {
        this.pingBackUrl = pingBackUrl;
    }

    public String getPingBackUrl() {
        return this.pingBackUrl;
    }

    void setLogUploadUrl(String logUploadUrl) {
    }

    void setMaxLogSize(int maxLogSize) {
        this.maxLogSize = maxLogSize;
    }

    public int getMaxLogSize() {
        return this.maxLogSize;
    }

    void setUploadSwitch(int uploadSwitch) {
        this.uploadSwitch = uploadSwitch;
    }

    public int getUploadSwitch() {
        return this.uploadSwitch;
    }

    void setPingSwitch(int pingSwitch) {
        this.pingSwitch = pingSwitch;
    }

    public int getPingSwitch() {
        return this.pingSwitch;
    }

    void setBlockList(JSONArray blockList) {
        this.blockList = blockList;
    }

    public JSONArray getBlockList() {
        return this.blockList;
    }

    void setHeartbeatInterval(int heartbeatInterval) {
        this.heartbeatInterval = heartbeatInterval;
    }

    public int getHeartbeatInterval() {
        return this.heartbeatInterval;
    }

    void setBackgroundInterval(int backgroundInterval) {
        this.backgroundInterval = backgroundInterval;
    }

    public int getBackgroundInterval() {
        return this.backgroundInterval;
    }

    void setLogUploadInterval(int logUploadInterval) {
        this.logUploadInterval = logUploadInterval;
    }

    public int getLogUploadInterval() {
        return this.logUploadInterval;
    }

    /**
     * Public, and ConfigParser never sets it, so it stays "" unless outside code assigns it.
     */
    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getRequestId() {
        return this.requestId;
    }
}
