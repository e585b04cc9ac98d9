/*
 * Starts the OAID lookup through reflection alone. It builds a proxy of the listener interface
 * backed by IdSupplierHandler, then passes that proxy, SdkConfig.appContext and true to the
 * helper's static InitSdk method. If the library is absent, Class.forName throws and the empty
 * catch ends the task quietly.
 */
package com.iqiyi.qilin.trans.util;

import android.content.Context;

import com.iqiyi.qilin.trans.common.SdkConfig;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

final class OaidInitTask implements Runnable {
    OaidInitTask() {
    }

    @Override
    public void run() {
        try {
            Method method;
            Class<?> listenerClass = Class.forName("com.bun.miitmdid.interfaces.IIdentifierListener");
            Object listener = Proxy.newProxyInstance(listenerClass.getClassLoader(),
                    new Class<?>[] { listenerClass }, new IdSupplierHandler());
            Class<?> helperClass = Class.forName("com.bun.miitmdid.core.MdidSdkHelper");
            method = helperClass.getDeclaredMethod("InitSdk", Context.class, boolean.class,
                    listenerClass);
            // The target is null because InitSdk is static. The OAID arrives later through the
            // proxy's callback, not as the return value here.
            method.invoke(null, SdkConfig.appContext, true, listener);
        } catch (Exception e) {
        }
    }
}
