/*
 * Reads the app's display name, package name, version name and version code from a Context and
 * caches each one in a static field, so later calls skip the lookup. Each getter is synchronized
 * on the class and pairs its cached value with a loaded flag. The flag is set only after a lookup
 * succeeds, so a failed lookup leaves the default ("" or -1) in place and is tried again on the
 * next call. Every call logs the value it returns.
 */
package com.iqiyi.qilin.trans.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.iqiyi.qilin.trans.common.Logger;

public class AppInfo {

    private static String appName = "";
    /**
     * Set only after a successful lookup. Together with the empty-string check, it lets a failed
     * lookup be retried, while a successful lookup that gave "" is not repeated.
     */
    private static boolean appNameLoaded = false;
    private static String packageName = "";
    private static boolean packageNameLoaded = false;
    private static String versionName = "";
    private static boolean versionNameLoaded = false;
    private static int versionCode = -1;
    private static boolean versionCodeLoaded = false;

    /**
     * 获取应用名称
     */
    public synchronized static String getAppName(Context context) {
        if ("".equals(appName) && !appNameLoaded) {
            try {
                PackageManager packageManager = context.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                // The name comes from the label's resource id. If getString throws for that id,
                // the catch leaves appName at "" and the flag unset, so the next call tries again.
                int labelRes = packageInfo.applicationInfo.labelRes;
                appName = context.getResources().getString(labelRes);
                appNameLoaded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Logger.debug("app name: " + appName);

        return appName;
    }

    /**
     * 获取App包名
     */
    public synchronized static String getPackageName(Context context) {
        if ("".equals(packageName) && !packageNameLoaded) {
            try {
                packageName = context.getApplicationContext().getPackageName();
                packageNameLoaded = true;
            } catch (Exception e) {
            }
        }
        Logger.debug("app package name = " + packageName);
        return packageName;
    }

    /**
     * 获取版本名称
     */
    public synchronized static String getVersionName(Context context) {
        if ("".equals(versionName) && !versionNameLoaded) {
            try {
                PackageManager packageManager = context.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                versionName = packageInfo.versionName;
                versionNameLoaded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Logger.debug("app version name: " + versionName);
        return versionName;
    }

    /**
     * 获取版本号
     */
    public synchronized static int getVersionCode(Context context) {
        // -1 means "not read yet". A failed lookup leaves -1 and the flag unset, so the next call
        // reads again.
        if (versionCode == -1 && !versionCodeLoaded) {
            try {
                PackageManager packageManager = context.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                versionCode = packageInfo.versionCode;
                versionCodeLoaded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Logger.debug("app version code: " + versionCode);
        return versionCode;
    }

}
