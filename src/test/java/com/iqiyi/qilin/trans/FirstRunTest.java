/*
 * Follows a first init of app1. The control request must carry the app id, token and OAID. The
 * answer must be cached encrypted under the app id. An event listed in the config's "ebl" must be
 * refused. Then active_app and a cold start_app must be sent, each with a pingback. A second init
 * must not repeat the control request or the activation, while a new event still goes out.
 */
package com.iqiyi.qilin.trans;

import static com.iqiyi.qilin.trans.TestBackEnd.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.iqiyi.qilin.trans.backend.BackEndStandIn;
import com.iqiyi.qilin.trans.crypto.Signer;
import com.iqiyi.qilin.trans.storage.PrefsStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Test
    public void firstInitFetchesTheConfigReportsActivationAndPingsBack() throws Exception {
        TestBackEnd backEnd = new TestBackEnd();
        backEnd.server.setConfig("app1", new JSONObject().put("ebl", new JSONArray().put("blocked_event")));
        Application app = RuntimeEnvironment.getApplication();

        QiLinTrans.init(app, "app1", "token1", "oaid-1234");
        // Checked right after init returns, so the start id is stored before any server answer.
        assertFalse(PrefsStore.getInstance().getStartId().isEmpty());

        await("control request", () -> !backEnd.recorded(BackEndStandIn.CONTROL).isEmpty());
        JSONObject control = backEnd.recorded(BackEndStandIn.CONTROL).get(0);
        // The control request names the app id "a", the token "cid" and the OAID "oaid".
        assertEquals("app1", control.getString("a"));
        assertEquals("token1", control.getString("cid"));
        assertEquals("oaid-1234", control.getString("oaid"));

        await("cached config", () -> !PrefsStore.getInstance().getCloudConf().isEmpty());
        // The cached config is stored encrypted; Signer.decrypt with the app id must give back the
        // server's answer, whose "c" 0 the server adds.
        JSONObject cached = new JSONObject(Signer.decrypt(PrefsStore.getInstance().getCloudConf(), "app1"));
        assertEquals(0, cached.getInt("c"));
        // Refused once the config is cached, because blocked_event is in the config's "ebl" list.
        assertFalse(QiLinTrans.uploadTrans("blocked_event"));

        await("active_app and start_app", () -> backEnd.events("active_app").size() == 1
                && backEnd.events("start_app").size() == 1);
        assertEquals("1", backEnd.events("start_app").get(0).getString("u_cold_start"));
        assertEquals("oaid-1234", backEnd.events("active_app").get(0).getString("oaid"));
        // Activation carries the same sid as the control request.
        assertEquals(control.getString("sid"), backEnd.events("active_app").get(0).getString("sid"));

        await("pingbacks", () -> backEnd.pingbacks("active_app").size() == 1
                && backEnd.pingbacks("start_app").size() == 1 && backEnd.pingbacks("").size() == 1);
        assertEquals("0", backEnd.pingbacks("active_app").get(0).getString("ec"));
        // The config's pingback has the event name "" and "cc" first in its "t" array.
        assertEquals("cc", backEnd.pingbacks("").get(0).getJSONArray("t").getString(0));

        // A second init in the same process. The counts below expect no second control request and
        // no second activation, while "login" is still sent.
        QiLinTrans.init(app, "app1", "token1", "oaid-1234");
        assertTrue(QiLinTrans.uploadTrans("login"));
        await("login", () -> backEnd.events("login").size() == 1);
        assertEquals(1, backEnd.events("active_app").size());
        assertEquals(1, backEnd.recorded(BackEndStandIn.CONTROL).size());
        assertTrue(backEnd.events("blocked_event").isEmpty());
    }
}
