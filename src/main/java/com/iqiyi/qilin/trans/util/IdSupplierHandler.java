/*
 * Handles every call made on the listener proxy that OaidInitTask builds, whatever method is
 * called. It scans the arguments for an object implementing the IdSupplier interface and calls
 * that object's getOAID through reflection. If the result passes both validity checks, it is
 * stored through DeviceInfo.setOaid. Each argument has its own try, so one failure is logged and
 * the remaining arguments are still checked.
 */
package com.iqiyi.qilin.trans.util;

import com.iqiyi.qilin.trans.common.Logger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class IdSupplierHandler implements InvocationHandler {

    @Override
    public Object invoke(Object proxy, Method calledMethod, Object[] args) throws Throwable {

        for(Object argItem : args) {
            try {
                Class<?> idSupplierClass = Class.forName("com.bun.miitmdid.interfaces.IdSupplier");
                //判断是否实现该接口
                if (idSupplierClass.isInstance(argItem)) {

                    // 调用getOAID方法
                    Method method = idSupplierClass.getDeclaredMethod("getOAID");
                    // A null OAID makes toString throw. The catch logs the error and no value is
                    // stored.
                    String result =method.invoke(argItem).toString();
                    Logger.error("OAGET: " + result);
                    // 对OAID进行有效性验证
                    if(TransUtils.isValidDeviceId(result) && TransUtils.isValidIdentifier(result)) {
                        DeviceInfo.setOaid(result);
                    }
                }
            } catch(Exception ex) {
                Logger.error(ex.toString());
            }
        }
        return null;
    }
}
