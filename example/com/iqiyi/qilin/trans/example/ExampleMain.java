/*
 * Runs ExampleApp end to end under Robolectric and prints every decoded request the local
 * BackEndStandIn received. startTheServerBeforeTheApp redirects the four UrlConstants addresses to
 * that server, stores a cloud config for APP_ID and gives MdidSdkHelper a device OAID. run then
 * grants permissions and opens an Activity. It uploads three events, leaves the app in front past
 * "mbi", moves it to the background and calls onResume. Finally it polls the server's record until
 * the expected counts arrive or 30 seconds pass.
 */
package com.iqiyi.qilin.trans.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.iqiyi.qilin.trans.QiLinTrans;
import com.iqiyi.qilin.trans.backend.BackEndStandIn;
import com.iqiyi.qilin.trans.common.UrlConstants;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Runs ExampleApp with Robolectric playing Android's part and the back-end stand-in playing the
 * server's, then prints what the server received. Not a test: it asserts nothing.
 * Run it with: mvn -q test -Dtest=ExampleMain
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleMain {
    /**
     * Shared by both methods: set once before the test, read by count and the printing loop,
     * stopped at the end of run.
     */
    private static BackEndStandIn backEnd;

    /**
     * Static and run once before the test method. Robolectric creates ExampleApp, whose onCreate
     * calls QiLinTrans.init, only when the test starts. So the addresses, config and OAID set here
     * are already in place for init's first requests.
     */
    @BeforeClass
    public static void startTheServerBeforeTheApp() throws Exception {
        backEnd = new BackEndStandIn();
        UrlConstants.controlUrl = backEnd.url(BackEndStandIn.CONTROL);
        UrlConstants.conversionUrl = backEnd.url(BackEndStandIn.CONVERSION);
        UrlConstants.pixelUrl = backEnd.url(BackEndStandIn.PIXEL);
        UrlConstants.LOG_UPLOAD_URL = backEnd.url(BackEndStandIn.LOG);
        backEnd.setConfig(ExampleApp.APP_ID, new JSONObject().put("mbi", 1));
        // Set before init so the helper has an OAID to hand back when the SDK asks it during
        // ExampleApp's init.
        MdidSdkHelper.setDeviceOaid("example-device-oaid");
    }

    /**
     * Counts recorded requests for one endpoint. received() returns a copy, so requests arriving
     * during the loop are counted on the next poll.
     */
    private static int count(String endpoint) {
        int n = 0;
        for (BackEndStandIn.Received r : backEnd.received()) {
            n += r.endpoint.equals(endpoint) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void run() throws Exception {
        ExampleApp app = (ExampleApp) RuntimeEnvironment.getApplication();
        // Granted on the shadow application, so permission checks made against this app answer
        // granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE);
        // setup() takes the Activity through create, start and resume, so the app begins in the
        // foreground.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();

        QiLinTrans.uploadTrans("login");
        QiLinTrans.uploadTrans("purchase", new JSONObject().put("cold_start", "0").put("sku", "gold_pack"));
        // UploadTransTest asserts false for names that begin with a digit, so this line is
        // expected to print false and send nothing.
        System.out.println("uploadTrans(\"9 bad name\") returned " + QiLinTrans.uploadTrans("9 bad name"));

        Thread.sleep(1500); // the user stays a while, past the cloud's "mbi" of one second
        // Putting another package's task on top makes the app look backgrounded when the Activity
        // is paused and stopped next; the duration event counted below relies on that.
        ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
        other.topActivity = new ComponentName("com.example.other", "com.example.other.Main");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(other));
        screen.pause().stop();
        QiLinTrans.onResume();

        // control, active_app, start_app, login, purchase, duration and the return's two start_app
        long end = System.currentTimeMillis() + 30000;
        // Seven conversions are the listed events without control. Eight pixels are one pingback
        // per conversion plus the cloud config's. The deadline stops a short count from hanging
        // the run, which then prints whatever did arrive.
        while ((count(BackEndStandIn.CONVERSION) < 7 || count(BackEndStandIn.PIXEL) < 8)
                && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        for (BackEndStandIn.Received r : backEnd.received()) {
            System.out.println(r);
        }
        backEnd.stop();
    }
}
