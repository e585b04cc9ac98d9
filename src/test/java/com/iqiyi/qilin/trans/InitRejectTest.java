/*
 * Checks that init with a null context, or with an empty app id, leaves uploadTrans returning
 * false. Also checks that getSdkVersion and onDestroy answer without any init.
 */
package com.iqiyi.qilin.trans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InitRejectTest {

    @Test
    public void initWithoutContextOrAppIdLeavesTheSdkUninitialised() {
        QiLinTrans.init(null, "app1", "token", "oaid-1");
        assertFalse(QiLinTrans.uploadTrans("login"));

        QiLinTrans.init(RuntimeEnvironment.getApplication(), "", "token", "oaid-1");
        assertFalse(QiLinTrans.uploadTrans("login"));
    }

    @Test
    public void versionAndDestroyAnswerWithoutInit() {
        assertEquals("1.0.11", QiLinTrans.getSdkVersion());
        assertTrue(QiLinTrans.onDestroy());
    }
}
