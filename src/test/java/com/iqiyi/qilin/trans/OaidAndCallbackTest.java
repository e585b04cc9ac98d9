/*
 * Inits with ZERO_OAID and a callback as fifth argument. The callback must get the init message.
 * Activation must wait for and report the OAID that MdidSdkHelper supplies. ZERO_OAID must appear
 * in no recorded request.
 */
package com.iqiyi.qilin.trans;

import static com.iqiyi.qilin.trans.TestBackEnd.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.iqiyi.qilin.trans.backend.BackEndStandIn;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OaidAndCallbackTest {
    private static final String ZERO_OAID = "00000000-0000-0000-0000-000000000000";

    @Test
    public void anAllZeroOaidIsRefusedAndTheHelpersOaidIsReportedToo() throws Exception {
        TestBackEnd backEnd = new TestBackEnd();
        backEnd.server.setConfig("app4", new JSONObject());
        // The helper's OAID, set before init, is the one the activation must report.
        MdidSdkHelper.setDeviceOaid("A1B2C3-oaid_4");
        List<String> messages = new CopyOnWriteArrayList<>();
        QiLinTrans.setDebug(TransParam.LogLevel.LOG_DEBUG, false, null);

        QiLinTrans.init(RuntimeEnvironment.getApplication(), "app4", "token4", ZERO_OAID, messages::add);

        // Checked as soon as init returns, so the callback must be called before init returns.
        assertTrue(messages.contains("QiLinTrans SDK 初始化成功"));
        // without a valid OAID at init, activation waits for the helper
        await("active_app", () -> backEnd.events("active_app").size() == 1);
        assertEquals("A1B2C3-oaid_4", backEnd.events("active_app").get(0).getString("oaid"));
        // Every recorded request is checked, control and pingbacks included, not just the
        // activation.
        for (BackEndStandIn.Received r : backEnd.server.received()) {
            assertFalse(r.toString(), r.toString().contains(ZERO_OAID));
        }
    }
}
