/*
 * Checks the foreground and background cycle with "mbi" 1. After more than a second in front,
 * backgrounding must send one duration event with interval and total times of at least 1000. An
 * onResume from the background must then bring start_app to three: one with u_cold_start "1", one
 * with "0" and one with uu "1". An onResume while in front must add none.
 */
package com.iqiyi.qilin.trans;

import static com.iqiyi.qilin.trans.TestBackEnd.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;

import com.iqiyi.qilin.trans.storage.PrefsStore;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UsageTimeTest {

    /**
     * Replaces the shadow ActivityManager's task list with one task whose top activity belongs to
     * packageName.
     */
    private static void putOnTop(Application app, String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, packageName + ".Main");
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    /**
     * Counts events whose key has the given string value. A missing key gives "", so it matches no
     * non-empty value.
     */
    private static int count(List<JSONObject> events, String key, String value) {
        int n = 0;
        for (JSONObject event : events) {
            if (value.equals(event.optString(key))) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void backgroundSendsDurationAndOnResumeReportsTheReturn() throws Exception {
        TestBackEnd backEnd = new TestBackEnd();
        backEnd.server.setConfig("app6", new JSONObject().put("mbi", 1));
        Application app = RuntimeEnvironment.getApplication();
        QiLinTrans.init(app, "app6", "token6", "oaid-6");
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        await("cached config", () -> !PrefsStore.getInstance().getCloudConf().isEmpty());
        Thread.sleep(1100); // over the one second of foreground time that "mbi" asks for

        assertTrue(QiLinTrans.onResume()); // in the foreground: sends nothing
        // The other package goes on top before the stop, so the app is out of front when the
        // Activity stops.
        putOnTop(app, "com.example.other");
        activity.pause().stop();
        await("duration", () -> backEnd.events("duration").size() == 1);
        JSONObject duration = backEnd.events("duration").get(0);
        // The 1100 ms sleep above is what lets both values reach 1000.
        assertTrue(Long.parseLong(duration.getString("u_interval_time")) >= 1000);
        assertTrue(Long.parseLong(duration.getString("u_total_time")) >= 1000);

        assertTrue(QiLinTrans.onResume());
        // Init's cold start plus two from this return make three.
        await("the return's start_app", () -> backEnd.events("start_app").size() == 3);
        List<JSONObject> starts = backEnd.events("start_app");
        assertEquals(1, count(starts, "u_cold_start", "1"));
        assertEquals(1, count(starts, "u_cold_start", "0"));
        assertEquals(1, count(starts, "uu", "1"));

        // With its own package on top and the Activity started, the app is in front. This onResume
        // must add no start_app, which is checked once all three pingbacks have arrived.
        putOnTop(app, app.getPackageName());
        activity.start();
        assertTrue(QiLinTrans.onResume());
        await("pingbacks", () -> backEnd.pingbacks("start_app").size() == 3);
        assertEquals(3, backEnd.events("start_app").size());
    }
}
