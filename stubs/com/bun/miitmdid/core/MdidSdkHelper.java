/*
 * Stand-in for the OAID helper library, which can't be had here: InitSdk hands the listener the
 * device's OAID, a value its caller sets (none by default: the device has none).
 */
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

public class MdidSdkHelper {
    private static volatile String deviceOaid = null;

    public static void setDeviceOaid(String oaid) {
        deviceOaid = oaid;
    }

    public static int InitSdk(Context context, boolean logging, IIdentifierListener listener) {
        final String oaid = deviceOaid;
        listener.onSupport(new IdSupplier() {
            @Override
            public String getOAID() {
                return oaid;
            }
        });
        return 0;
    }
}
