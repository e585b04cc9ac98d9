/*
 * Checks the app's own manifest for a fixed set of four permissions and reports whether every one
 * is requested.
 */
package com.iqiyi.qilin.trans.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.iqiyi.qilin.trans.util.TransUtils;

import java.util.Arrays;
import java.util.List;

public class PermissionChecker {
    private static String[] REQUIRED_PERMISSIONS = new String[]{
            "android.permission.INTERNET",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.ACCESS_WIFI_STATE",
            "android.permission.READ_PHONE_STATE"
    };


    /**
     * Returns false in three cases: the package requests no permissions, any required entry is
     * absent, or the package lookup throws (its message is logged as a warning). Extra requested
     * permissions do not affect the result.
     */
    public static boolean hasRequiredPermissions(Context context) {
        try {
            String pkgName = context.getPackageName();
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
            String[] permissions = (pkgInfo != null ? pkgInfo.requestedPermissions : null);
            if (!TransUtils.isArrayNotEmpty(permissions)) {
                return false;
            }
            List<String> requiredList = Arrays.asList(REQUIRED_PERMISSIONS);
            List<String> requestedList = Arrays.asList(permissions);
            return requestedList.containsAll(requiredList);
        } catch (Exception ex) {
            Logger.warn(ex.getMessage());
        }
        return false;
    }
}
