/*
 * Checks how uploadTrans encodes params, and which event names, keys and values it refuses at the
 * call. A known param such as "cold_start" must arrive as "u_cold_start". Others must arrive
 * URL-encoded as JSON in "u_extra".
 */
package com.iqiyi.qilin.trans;

import static com.iqiyi.qilin.trans.TestBackEnd.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UploadTransTest {

    @Test
    public void uploadTransSendsKnownParamsAsTheirOwnAndTheRestInExtra() throws Exception {
        TestBackEnd backEnd = new TestBackEnd();
        backEnd.server.setConfig("app2", new JSONObject());
        QiLinTrans.init(RuntimeEnvironment.getApplication(), "app2", "token2", "oaid-2");

        assertTrue(QiLinTrans.uploadTrans("purchase", new JSONObject().put("cold_start", "1").put("sku", "a 1")));
        await("purchase", () -> backEnd.events("purchase").size() == 1);
        JSONObject event = backEnd.events("purchase").get(0);
        assertEquals("1", event.getString("uu"));
        assertEquals("1", event.getString("u_cold_start"));
        // "sku" keeps its space once "u_extra" is URL-decoded and parsed.
        assertEquals("a 1", new JSONObject(URLDecoder.decode(event.getString("u_extra"), "UTF-8")).getString("sku"));
        assertFalse(event.has("p"));
        await("its pingback", () -> backEnd.pingbacks("purchase").size() == 1);

        // Each of these is refused when called: a name starting with a digit, a name with "-", a
        // key starting with a digit, an array mixing a string and a number, and an array holding
        // an array.
        assertFalse(QiLinTrans.uploadTrans("9purchase"));
        assertFalse(QiLinTrans.uploadTrans("bad-name"));
        assertFalse(QiLinTrans.uploadTrans("share", new JSONObject().put("9key", "v")));
        assertFalse(QiLinTrans.uploadTrans("share", new JSONObject().put("k", new JSONArray().put("a").put(1))));
        assertFalse(QiLinTrans.uploadTrans("share", new JSONObject().put("k", new JSONArray().put(new JSONArray()))));
        // An array of numbers only is accepted, even mixing an integer and a decimal.
        assertTrue(QiLinTrans.uploadTrans("click", new JSONObject().put("k", new JSONArray().put(1).put(2.5))));
        await("click", () -> backEnd.events("click").size() == 1);
        // "click" arriving shows uploads were still flowing, so the refused events' absence is not
        // just a delay.
        assertTrue(backEnd.events("share").isEmpty());
        assertTrue(backEnd.events("9purchase").isEmpty());
    }
}
