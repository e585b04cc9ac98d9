/*
 * Gathers device identifiers and network state: IMEI, Android ID, Wi-Fi MAC address, a URL-encoded
 * model name, a numeric network-type code and the OAID. Most getters cache their first result in a
 * static field and return that cache afterwards. Errors are logged and the cached or default value
 * is returned instead of an exception. The OAID sits in an AtomicReference and is written through
 * to PrefsStore whenever it is set. updateOaid either stores a valid value directly or starts
 * OaidInitTask on the shared executor, whose proxy callback later calls setOaid. Unlike AppInfo,
 * these getters are not synchronized.
 */
package com.iqiyi.qilin.trans.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.iqiyi.qilin.trans.common.Logger;
import com.iqiyi.qilin.trans.storage.PrefsStore;
import com.iqiyi.qilin.trans.executor.AppExecutor;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicReference;

public class DeviceInfo {
    private static String imei = "";
    /**
     * Null until setOaid runs. It is an AtomicReference so that a write from the background OAID
     * callback is visible to getOaid on other threads.
     */
    private static AtomicReference<String> oaid = new AtomicReference<>();
    private static String androidId = "";
    private static boolean androidIdLoaded = false;
    private static String macAddress = "";
    private static boolean macAddressLoaded = false;
    private static boolean writePermission = false;
    /**
     * writePermission can only become true, and only on the first call. After that call the
     * permission is not asked again, so a grant made later is not noticed.
     */
    private static boolean writePermissionChecked = false;

    /**
     * 获取手机IMEI
     */
    public static String getImei(Context context) {
        try {
            // Tried only while the cache is empty and READ_PHONE_STATE is granted. Without the
            // permission, each call returns "" and asks again next time.
            if ("".equals(imei)) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager == null) {
                        return imei;
                    }
                    // If getDeviceId returns null, imei becomes null, the empty check stops
                    // matching, and null is returned on every later call.
                    imei = telephonyManager.getDeviceId();
                    Logger.debug("get imei success");
                }
            }

        } catch (Exception e) {
            Logger.error("get imei failed");
        }

        return imei;
    }

    public static boolean hasWritePermission(Context context) {
        try {
            if (!writePermission && !writePermissionChecked && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                writePermission = true;
            }
            writePermissionChecked = true;
        } catch (Exception e) {
            Logger.error("get write permission failed");
        }

        return writePermission;
    }

    /**
     * 获取AndroidId
     */
    public static String getAndroidId(Context context) {
        try {
            // The flag is set even when the system returns null or an empty string, so the lookup
            // runs only once. If it throws instead, the flag stays unset and the next call
            // retries.
            if ("".equals(androidId) && !androidIdLoaded) {
                androidId = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                androidIdLoaded = true;
                Logger.debug("get android id success");
            }
        } catch (Exception e) {
            Logger.errorWithCause("get android id error", e);
        }
        return androidId;
    }

    public static String getMacAddress(Context context) {
        try {
            String mac = "";
            if ("".equals(macAddress) && !macAddressLoaded) {
                // On API 23 and above, the address is read from the wlan0 network interface. Older
                // releases ask WifiManager for the address of the current connection.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mac = readWlanMacAddress();
                } else {
                    ClassLoader classLoader = ClassLoader.getSystemClassLoader();
                    try {
                        //try to load the class
                        Class wifiInfoClass = classLoader.loadClass("android.net.wifi.WifiInfo");
                        if (wifiInfoClass == null) {
                            Logger.error("cat not get wifi info class.");
                        } else {
                            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                            if (wifiManager != null) {
                                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                                if (wifiInfo != null) {
                                    mac = wifiInfo.getMacAddress();
                                }
                            }
                        }
                    } catch (Exception e) {
                        Logger.errorWithCause("get mac address error", e);
                    }
                }
                // Stored and marked loaded even when empty, including after a caught error on
                // older releases, so the lookup happens once. Only an exception from
                // readWlanMacAddress skips this step and allows a retry.
                macAddress = mac;
                Logger.debug("get mac address success");
                macAddressLoaded = true;
            }
        } catch (Exception e) {
            Logger.errorWithCause("get mac error: " + Build.VERSION.SDK_INT, e);
        }
        return macAddress;
    }

    /**
     * Finds the interface named exactly wlan0 and formats its hardware address as uppercase hex
     * pairs joined by colons. For example, the bytes 0x0A, 0x1B, 0xFF build "0A:1B:FF:", which
     * becomes "0A:1B:FF".
     */
    private static String readWlanMacAddress() throws SocketException {
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
            NetworkInterface iF = interfaces.nextElement();
            String name = iF.getName();
            if (name == null || !name.equals("wlan0")) {
                continue;
            }
            byte[] addr = iF.getHardwareAddress();
            // A wlan0 interface with no address ends the scan with "" and does not look at other
            // interfaces.
            if (addr == null || addr.length == 0) {
                return "";
            }
            StringBuilder buf = new StringBuilder();
            for (byte b : addr) {
                buf.append(String.format("%02X:", b));
            }
            // Removes the colon left after the last byte.
            if (buf.length() > 0) {
                buf.deleteCharAt(buf.length() - 1);
            }
            return buf.toString();
        }
        return "";
    }

    public static String getDeviceModel() {
        String deviceModel = "";
        try {
            // URL encoding turns spaces into "+", so "Model X 2" becomes "Model+X+2". If encoding
            // fails, "" is returned.
            deviceModel = URLEncoder.encode(Build.MODEL, "utf-8");
        } catch (Exception ex) {
            Logger.error("get machine model error");
        }
        return deviceModel;
    }

    /*
     * 网络类型（0:unknown 1:wifi，移动网络按制式编号）
     */
    public static String getNetworkType(Context context) {
        // "0" is returned when there is no connectivity service, no active network, a connection
        // type other than Wi-Fi, mobile, Bluetooth or VPN, or a mobile network without a telephony
        // service.
        String net_type = "0";
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity == null) {
                return net_type;
            }
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info == null) {
                return net_type;
            }
            int nType = info.getType();
            // Wi-Fi gives "1". Mobile networks are looked up by their subtype below, and Bluetooth
            // and VPN get "25" and "26".
            if (nType == ConnectivityManager.TYPE_WIFI) {
                net_type = "1";
            } else if (nType == ConnectivityManager.TYPE_MOBILE) {
                TelephonyManager telephonyManager = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    // Mobile subtypes map to fixed codes from "2" to "20" that do not follow
                    // TelephonyManager's own constant values. A subtype not listed gives "-1",
                    // which differs from the "0" returned when there is no telephony service.
                    switch (telephonyManager.getNetworkType()) {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                            // gprs
                            net_type = "2";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                            // EDGE
                            net_type = "3";
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                            net_type = "4";
                            break;
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                            // cdma
                            net_type = "8";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            // evdo_0
                            net_type = "9";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            // evdo_a
                            net_type = "10";
                            break;
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                            net_type = "11";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                            net_type = "5";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                            net_type = "6";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                            net_type = "7";
                            break;
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            net_type = "16";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            // evdo_b
                            net_type = "13";
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            net_type = "14";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                            net_type = "15";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            net_type = "12";
                            break;
                        case TelephonyManager.NETWORK_TYPE_GSM:
                            net_type = "17";
                            break;
                        case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                            net_type = "18";
                            break;
                        case TelephonyManager.NETWORK_TYPE_IWLAN:
                            net_type = "19";
                            break;
                        case TelephonyManager.NETWORK_TYPE_NR:
                            net_type = "20";
                            break;
                        default:
                            net_type = "-1";
                            break;
                    }
                }
            } else if (info.getType() == ConnectivityManager.TYPE_BLUETOOTH) {
                net_type = "25";
            } else if (info.getType() == ConnectivityManager.TYPE_VPN) {
                net_type = "26";
            }
            Logger.debug("get network type success");
        } catch (Exception e) {
            Logger.errorWithCause("get APN Type error. ", e);
        }
        return net_type;
    }

    public static String getOaid() {
        return oaid.get();
    }

    /**
     * Updates the in-memory value and writes it through to PrefsStore exactly as given. Nothing
     * here checks the value.
     */
    public static void setOaid(String oaidValue) {
        oaid.set(oaidValue);
        PrefsStore.getInstance().setOaid(oaidValue);
    }

    /**
     * A value that passes isValidDeviceId is stored at once; the context is not used. Otherwise
     * OaidInitTask runs on the shared cached pool, so right after this returns, getOaid may still
     * give the old value or null.
     */
    public static void updateOaid(String oaidValue, Context context) {
        if (TransUtils.isValidDeviceId(oaidValue)) {
            setOaid(oaidValue);
        } else {
            AppExecutor.instance.execute(new OaidInitTask());
        }
    }

    public static void init() {

    }
}
