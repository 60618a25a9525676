/*
 * Keeps one shared pool of two daemon threads named rat-executor for starting jobs and timing them
 * out. initlize must run before execute or schedule, because both use the static field, which
 * stays null until then. Daemon threads don't keep the process alive.
 */
package com.evnelor.app.blemulti;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The threads the BLE jobs run on: job starts and their timeouts.
 */
public class RatExecutor {
    private static ScheduledExecutorService executor;

    public static synchronized void initlize() {
        // Later calls keep the first pool, so calling it again is harmless.
        if (executor == null) {
            executor = Executors.newScheduledThreadPool(2, r -> {
                Thread t = new Thread(r, "rat-executor");
                t.setDaemon(true);
                return t;
            });
        }
    }

    static void execute(Runnable r) {
        executor.execute(r);
    }

    static ScheduledFuture<?> schedule(Runnable r, long delayMs) {
        return executor.schedule(r, delayMs, TimeUnit.MILLISECONDS);
    }
}
