package com.iqiyi.qilin.trans;

import static com.iqiyi.qilin.trans.TestBackEnd.await;
import static org.junit.Assert.assertEquals;

import com.iqiyi.qilin.trans.common.UrlConstants;
import com.iqiyi.qilin.trans.storage.PrefsStore;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ErrorPathsTest {

    @Test
    public void refusedConfigAndUnreachableConversionArePingedBackAsErrors() throws Exception {
        TestBackEnd backEnd = new TestBackEnd(); // no config set for app8: the control answers c != 0
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        UrlConstants.conversionUrl = "http://127.0.0.1:" + closedPort + "/conversion";

        QiLinTrans.init(RuntimeEnvironment.getApplication(), "app8", "token8", "oaid-8");

        await("pingbacks", () -> backEnd.pingbacks("").size() == 1 && backEnd.pingbacks("active_app").size() == 1);
        assertEquals("1", backEnd.pingbacks("").get(0).getString("ec"));
        assertEquals("1701", backEnd.pingbacks("active_app").get(0).getString("ec"));
        // an activation that did not arrive is not marked done, so the next run reports it again
        assertEquals("", PrefsStore.getInstance().getActivateApp());
    }
}
