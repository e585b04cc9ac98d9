/*
 * Checks the cloud debug switch. With "d" 1 and "mls" 1 in app7's config, repeated events must
 * make the SDK upload a log file to the log endpoint. The file's name is built from the app id,
 * the control request's sid and fourteen digits, and its content must hold debug lines. The test
 * then calls setDebug with a mirror path and expects lines logged afterwards, such as those for
 * the "share" event, to land in that file.
 */
package com.iqiyi.qilin.trans;

import static com.iqiyi.qilin.trans.TestBackEnd.await;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.iqiyi.qilin.trans.backend.BackEndStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {

    /**
     * Returns the first log-upload request or null, so the await below can poll until one arrives.
     */
    private static BackEndStandIn.Received firstLog(TestBackEnd backEnd) {
        for (BackEndStandIn.Received r : backEnd.server.received()) {
            if (BackEndStandIn.LOG.equals(r.endpoint)) {
                return r;
            }
        }
        return null;
    }

    @Test
    public void cloudDebugWritesTheLogFileAndUploadsItPastTheLimitAndSetDebugMirrors() throws Exception {
        TestBackEnd backEnd = new TestBackEnd();
        backEnd.server.setConfig("app7", new JSONObject().put("d", 1).put("mls", 1));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        QiLinTrans.init(app, "app7", "token7", "oaid-7");
        await("control request", () -> !backEnd.recorded(BackEndStandIn.CONTROL).isEmpty());
        // This sid is the one the uploaded log file's name must carry below.
        String sid = backEnd.recorded(BackEndStandIn.CONTROL).get(0).getString("sid");
        // each event logs some lines: the file passes 1 KB after a few
        await("log upload", () -> QiLinTrans.uploadTrans("login") && firstLog(backEnd) != null);
        BackEndStandIn.Received log = firstLog(backEnd);
        assertTrue(log.fileName, log.fileName.matches("qllog_app7_" + sid + "_\\d{14}\\.log"));
        // Checks the uploaded bytes as well as the name: they must contain " D ".
        assertTrue(new String(log.bytes, StandardCharsets.UTF_8).contains(" D "));

        File mirror = new File(app.getFilesDir(), "mirror.log");
        // Mirroring is switched on after the upload above. Finding "share", logged only after this
        // call, shows the mirror follows the switch.
        QiLinTrans.setDebug(TransParam.LogLevel.LOG_DEBUG, true, mirror.getPath());
        QiLinTrans.uploadTrans("share");
        await("mirrored lines", () -> mirror.exists()
                && new String(Files.readAllBytes(mirror.toPath()), StandardCharsets.UTF_8).contains("share"));
    }
}
