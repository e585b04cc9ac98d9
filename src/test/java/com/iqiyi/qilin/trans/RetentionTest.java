/*
 * Stores a first-day value of yesterday in the SDK's preferences, then inits app5 and uploads
 * start_app. The test expects two start_app events with two pingbacks, exactly one retained event,
 * and no active_app.
 */
package com.iqiyi.qilin.trans;

import static com.iqiyi.qilin.trans.TestBackEnd.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.iqiyi.qilin.trans.util.TransUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RetentionTest {

    @Test
    public void theDayAfterTheFirstDayTheFirstStartSendsRetainedOnce() throws Exception {
        TestBackEnd backEnd = new TestBackEnd();
        backEnd.server.setConfig("app5", new JSONObject());
        Application app = RuntimeEnvironment.getApplication();
        // Written with commit before init, so init reads it. TransUtils.getCurrentDay() - 1 makes
        // the stored first day yesterday.
        app.getSharedPreferences("com.iqiyi.qilin.trans.constants", Context.MODE_PRIVATE).edit()
                .putLong("sk_firstInDay", TransUtils.getCurrentDay() - 1).commit();

        QiLinTrans.init(app, "app5", "token5", "oaid-5");
        // This start_app adds to the one from init, giving the two awaited below.
        assertTrue(QiLinTrans.uploadTrans("start_app"));

        await("both start_app", () -> backEnd.events("start_app").size() == 2
                && backEnd.pingbacks("start_app").size() == 2 && backEnd.pingbacks("retained").size() >= 1);
        assertEquals(1, backEnd.events("retained").size());
        assertTrue(backEnd.events("active_app").isEmpty());
    }
}
