/*
 * Sends periodic duration events on its own single-thread scheduler until it is stopped.
 */
package com.iqiyi.qilin.trans.lifecycle;

import com.iqiyi.qilin.trans.TransType;
import com.iqiyi.qilin.trans.common.Logger;
import com.iqiyi.qilin.trans.core.EventReporter;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

class UsageTimer {
    private ScheduledExecutorService executor;

    private int intervalMs;
    private long startTimestamp;

    /**
     * Volatile because it is set on the caller's thread and read on the scheduler thread. Stopping
     * takes effect at the next tick, which shuts the executor down instead of reporting.
     */
    private volatile boolean stopped = false;
    private long totalMs = 0;
    private long initialTotalMs = 0;

    UsageTimer(int intervalMilli, long timestamp, long initTotal) {
        this.executor = Executors.newScheduledThreadPool(1);
        this.startTimestamp = timestamp;
        this.intervalMs = intervalMilli;
        this.initialTotalMs = initTotal;
    }

    void setStopped(boolean status) {
        this.stopped = status;
    }

    /**
     * The first run comes after 30 seconds, then one every intervalMs. Each tick reports the
     * configured period as interval_time, and as total_time the time since start plus
     * initialTotalMs. Example: a period of 180000 and an initial total of 60000 give totals of
     * 90000 at 30 seconds and 270000 at 210 seconds.
     */
    void start() {
        executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (stopped) {
                    executor.shutdown();
                } else {
                    try {
                        totalMs = System.currentTimeMillis() - startTimestamp + initialTotalMs;
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("interval_time", String.valueOf(intervalMs));
                        jsonObject.put("total_time", String.valueOf((int) totalMs));
                        EventReporter.getInstance().track(TransType.QL_DURATION, jsonObject, false);
                    } catch (Exception ex) {
                        Logger.error("count use app time with json parsing error");
                    }
                }
            }
        }, 30 * 1000, intervalMs, TimeUnit.MILLISECONDS);
    }

    long getTotalMs() {
        return this.totalMs;
    }

    void setTotalMs(long totalMs) {
        this.totalMs = totalMs;
    }
}
