package com.iqiyi.qilin.trans.example;

import android.app.Application;

import com.iqiyi.qilin.trans.QiLinTrans;

/** An app that links in the SDK: it starts it when the process starts. */
public class ExampleApp extends Application {
    public static final String APP_ID = "example-app";

    @Override
    public void onCreate() {
        super.onCreate();
        // no OAID known yet: the SDK asks the OAID helper library
        QiLinTrans.init(this, APP_ID, "example-token", "");
    }
}
