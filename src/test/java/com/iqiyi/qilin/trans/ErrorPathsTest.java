/*
 * Covers failure paths. A control answer with c != 0 must be pinged back with an error code. So
 * must a conversion sent to an address nobody listens on. A config fetch from an address without a
 * scheme must end with a null result. A log upload answered with 503 must report false and leave
 * the log file as it was.
 */
package com.iqiyi.qilin.trans;

import static com.iqiyi.qilin.trans.TestBackEnd.await;
import static org.junit.Assert.assertEquals;

import android.os.AsyncTask;

import com.iqiyi.qilin.trans.common.Logger;
import com.iqiyi.qilin.trans.common.UrlConstants;
import com.iqiyi.qilin.trans.pingback.CloudConfTask;
import com.iqiyi.qilin.trans.pingback.RequestConfig;
import com.iqiyi.qilin.trans.pingback.config.PingBackConfig;
import com.iqiyi.qilin.trans.storage.PrefsStore;
import com.iqiyi.qilin.trans.upload.LogUploadTask;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
        // Port 0 picks a free port. Closing the socket right away leaves that port with no
        // listener, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Only conversion points at the closed port. Control and pixel still reach the server, so
        // both errors can be pinged back there.
        UrlConstants.conversionUrl = "http://127.0.0.1:" + closedPort + "/conversion";

        QiLinTrans.init(RuntimeEnvironment.getApplication(), "app8", "token8", "oaid-8");

        // One pingback for the config, whose event name is "", and one for active_app.
        await("pingbacks", () -> backEnd.pingbacks("").size() == 1 && backEnd.pingbacks("active_app").size() == 1);
        assertEquals("1", backEnd.pingbacks("").get(0).getString("ec"));
        assertEquals("1701", backEnd.pingbacks("active_app").get(0).getString("ec"));
        // an activation that did not arrive is not marked done, so the next run reports it again
        assertEquals("", PrefsStore.getInstance().getActivateApp());
    }

    @Test
    public void aBadConfigAddressEndsTheFetchAndARefusedLogUploadKeepsTheLog() throws Exception {
        List<String> results = new CopyOnWriteArrayList<>();
        // Run directly rather than through init. The address has no scheme, and the test expects
        // the listener to be called with null.
        new CloudConfTask(new RequestConfig(), "no scheme?sid=1", new PingBackConfig(), result -> results.add("conf " + result))
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        await("the fetch to end", () -> results.contains("conf null"));

        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Reads the whole request before answering, so the client finishes sending. It then
        // answers 503 with -1, which HttpServer takes as no response body.
        refusing.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        refusing.start();
        UrlConstants.LOG_UPLOAD_URL = "http://127.0.0.1:" + refusing.getAddress().getPort() + "/log";
        // A log file with known content; Logger.setLogPath makes it the file LogUploadTask sends.
        File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "qllog20261217000000.log");
        Files.write(log.toPath(), "a line\n".getBytes(StandardCharsets.UTF_8));
        Logger.setLogPath(log.getPath());
        new LogUploadTask((fileName, success) -> results.add(fileName + " " + success))
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // "conf null" is already the first entry of results, so the upload's result is the second.
        await("the upload's result", () -> results.size() == 2);
        refusing.stop(0);
        // The callback receives the full path of the file and false for the 503.
        assertEquals(log.getPath() + " false", results.get(1));
        assertEquals("a line\n", new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
    }
}
