/*
 * Checks that with "us" 0 in app3's cloud config, uploadTrans still returns true, but neither the
 * event nor its pingback reaches the server.
 */
package com.iqiyi.qilin.trans;

import static com.iqiyi.qilin.trans.TestBackEnd.await;
import static org.junit.Assert.assertTrue;

import com.iqiyi.qilin.trans.storage.PrefsStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UploadSwitchTest {

    @Test
    public void cloudUploadSwitchOffSendsNoEvent() throws Exception {
        TestBackEnd backEnd = new TestBackEnd();
        backEnd.server.setConfig("app3", new JSONObject().put("us", 0));
        QiLinTrans.init(RuntimeEnvironment.getApplication(), "app3", "token3", "oaid-3");
        // The config must be cached before the upload, so the switch is already in force.
        await("cached config", () -> !PrefsStore.getInstance().getCloudConf().isEmpty());

        assertTrue(QiLinTrans.uploadTrans("purchase"));
        // An upload to the stand-in lands within milliseconds; wait well past that.
        Thread.sleep(3000);
        assertTrue(backEnd.events("purchase").isEmpty());
        assertTrue(backEnd.pingbacks("purchase").isEmpty());
    }
}
