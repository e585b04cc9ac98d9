/*
 * Builds the SDK's endpoint addresses once, at class load, from a lowercased brand label and a
 * shared internal host.
 */
package com.iqiyi.qilin.trans.common;

import com.iqiyi.qilin.trans.util.TransUtils;

public class UrlConstants {
    private static final String brand = "adsvendor";
    private static final String brandDomain = TransUtils.isNotEmpty(brand) ? brand.toLowerCase() : "";
    private static final String innerDomain = "t7z.ads." + brandDomain + ".example";
    /**
     * These fields are public and not final, so other code can replace the addresses at run time.
     */
    public static String controlUrl = "http://" + innerDomain + "/qilin_control?";
    public static String conversionUrl = "http://tc.ads." + brandDomain + ".example/dsp_conversion_cb/sdk";
    public static String pixelUrl = "http://msga.ads." + brandDomain + ".example/scp2.gif";
    public static String LOG_UPLOAD_URL = "http://" + innerDomain + "/qilin_log";

    public static String emptySuffix = "";
}
