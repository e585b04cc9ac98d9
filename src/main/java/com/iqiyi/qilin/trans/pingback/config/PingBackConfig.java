package com.iqiyi.qilin.trans.pingback.config;

import org.json.JSONArray;

/**
 * 服务端回包配置实体
 */
public class PingBackConfig {

    private int code = -1;
    private String message = "";
    private String countryCode = "";
    private String userLabel = "";
    private String pingBackUrl = "";
    private int maxLogSize = -1;
    private int uploadSize = -1;
    private int pingSwitch = -1;
    private JSONArray blockList = new JSONArray();
    private int heartbeatInterval = -1;
    private int mobileBackupInterval = -1;
    private int userLoginInterval = -1;
    private String extraTag = "";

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

    void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return this.countryCode;
    }

    public void setUserLabel(String userLabel) {
        this.userLabel = userLabel;
    }

    public String getUserLabel() {
        return this.userLabel;
    }

    void setPingBackUrl(String pingBackUrl) {
        this.pingBackUrl = pingBackUrl;
    }

    public String getPingBackUrl() {
        return this.pingBackUrl;
    }

    void setLastUrl(String lastUrl) {
    }

    void setMaxLogSize(int maxLogSize) {
        this.maxLogSize = maxLogSize;
    }

    public int getMaxLogSize() {
        return this.maxLogSize;
    }

    void setUploadSize(int uploadSize) {
        this.uploadSize = uploadSize;
    }

    public int getUploadSize() {
        return this.uploadSize;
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

    void setMobileBackupInterval(int mobileBackupInterval) {
        this.mobileBackupInterval = mobileBackupInterval;
    }

    public int getMobileBackupInterval() {
        return this.mobileBackupInterval;
    }

    void setUserLoginInterval(int userLoginInterval) {
        this.userLoginInterval = userLoginInterval;
    }

    public int getUserLoginInterval() {
        return this.userLoginInterval;
    }

    public void setExtraTag(String extraTag) {
        this.extraTag = extraTag;
    }

    public String getExtraTag() {
        return this.extraTag;
    }
}
