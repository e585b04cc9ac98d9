/*
 * Constant event names that callers pass as the event name to the tracking calls. The lifecycle
 * classes send QL_DURATION for their foreground-time reports. Each value is the literal string
 * that gets reported.
 */
package com.iqiyi.qilin.trans;

/**
 * Holds only public static final String fields. Adding an event type means adding a constant, and
 * changing a value changes what is reported. QL_RETAIN maps to "retained", not to the constant's
 * suffix.
 */
public class TransType {
    /**
     * 注册
     */
    public static final String QL_REGISTER = "register";
    /**
     * 登录
     */
    public static final String QL_LOGIN = "login";
    /**
     * 登出
     */
    public static final String QL_LOGOUT = "logout";
    /**
     * 使用时长
     */
    public static final String QL_DURATION = "duration";
    /**
     * 咨询
     */
    public static final String QL_CONSULT = "consult";
    /**
     * 分享
     */
    public static final String QL_SHARE = "share";
    /**
     * 搜索
     */
    public static final String QL_SEARCH = "search";
    /**
     * 收藏
     */
    public static final String QL_COLLECT = "collect";
    /**
     * 评分
     */
    public static final String QL_SCORE = "score";
    /**
     * 创建角色
     */
    public static final String QL_CREATE_ROLE = "create_role";
    /**
     * 升级
     */
    public static final String QL_UPGRADE = "upgrade";
    /**
     * 充值
     */
    public static final String QL_PURCHASE = "purchase";
    /**
     * 加入购物车
     */
    public static final String QL_SHOPPING_CART = "shopping_cart";
    /**
     * 下单
     */
    public static final String QL_PLACE_ORDER = "place_order";
    /**
     * 申请进件
     */
    public static final String QL_APPLY = "apply";
    /**
     * 授信
     */
    public static final String QL_GRANT = "grant";
    /**
     * 点击
     */
    public static final String QL_CLICK = "click";
    /**
     * 留存查询
     */
    public static final String QL_RETAIN = "retained";
}
