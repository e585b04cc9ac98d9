/*
 * Keeps one shared pair of thread pools. execute runs a task right away on a cached pool that adds
 * threads as needed, and executeDelayed runs a task once after a delay given in milliseconds, on a
 * scheduler with one thread.
 */
package com.iqiyi.qilin.trans.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AppExecutor {
    public interface Dispatcher {
    }

    public static class ThreadExecutor implements Dispatcher {
        private ExecutorService cachedPool = Executors.newCachedThreadPool();
        private ScheduledExecutorService scheduledPool = Executors.newScheduledThreadPool(1);

        public void execute(Runnable command) {
            cachedPool.execute(command);
        }

        public void executeDelayed(Runnable command, long delay) {
            scheduledPool.schedule(command, delay, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Created when the class loads, so every caller that goes through instance shares the same two
     * pools.
     */
    public static ThreadExecutor instance = new ThreadExecutor();
}
