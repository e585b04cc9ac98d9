/*
 * Starts a BackEndStandIn for one test and redirects the four UrlConstants addresses to it. It
 * then filters the decoded requests by endpoint, conversions by their "e" event name, and
 * pingbacks by the "ev" of their first "trans" entry. await checks its condition every 50 ms.
 */
package com.iqiyi.qilin.trans;

import static org.junit.Assert.fail;

import com.iqiyi.qilin.trans.backend.BackEndStandIn;
import com.iqiyi.qilin.trans.common.UrlConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/** Starts the back-end stand-in, points the SDK at it, and reads what it recorded. */
final class TestBackEnd {
    final BackEndStandIn server;

    /**
     * The addresses are static fields, so this must run before QiLinTrans.init for init's first
     * requests to reach this server.
     */
    TestBackEnd() throws Exception {
        server = new BackEndStandIn();
        UrlConstants.controlUrl = server.url(BackEndStandIn.CONTROL);
        UrlConstants.conversionUrl = server.url(BackEndStandIn.CONVERSION);
        UrlConstants.pixelUrl = server.url(BackEndStandIn.PIXEL);
        UrlConstants.LOG_UPLOAD_URL = server.url(BackEndStandIn.LOG);
    }

    List<JSONObject> recorded(String endpoint) {
        List<JSONObject> found = new ArrayList<>();
        for (BackEndStandIn.Received r : server.received()) {
            if (r.endpoint.equals(endpoint)) {
                found.add(r.data);
            }
        }
        return found;
    }

    /** Conversion events of one name. */
    List<JSONObject> events(String name) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : recorded(BackEndStandIn.CONVERSION)) {
            // optString gives "" for a missing "e", so events("") would also match conversions
            // without a name.
            if (name.equals(event.optString("e"))) {
                found.add(event);
            }
        }
        return found;
    }

    /** Pingbacks of one event name ("" for the cloud config's). */
    List<JSONObject> pingbacks(String eventName) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject pingback : recorded(BackEndStandIn.PIXEL)) {
            // Only the first "trans" entry is read. A pingback without "trans" makes getJSONArray
            // throw, which fails the caller.
            JSONObject trans = pingback.getJSONArray("trans").getJSONObject(0);
            if (eventName.equals(trans.optString("ev"))) {
                found.add(trans);
            }
        }
        return found;
    }

    /** Polls until the condition holds, for at most 20 seconds. */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                // fail throws AssertionError, ending the loop. An exception from the condition
                // also ends the wait, with that exception.
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
